package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * Distribution of a list of values as bars: the range from the smallest to the largest value is
 * cut into equal bins, each bar shows the share of the values in its bin (percent above the bar,
 * bin centre below). The tallest bar fills the height. An empty list draws nothing.
 */
public class ViewHistogram extends View {
    private static final int BIN_COUNT = 10;

    private final ArrayList<Float> values = new ArrayList<>();
    private Paint barPaint;
    private Paint axisPaint;
    private Paint textPaint;

    public ViewHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(0xff3366ff);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStrokeWidth(dpToPx(1));
        axisPaint.setColor(0xffe6e6e6);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xff9e9e9f);
    }

    /**
     * Replaces the values (a copy is kept) and redraws.
     */
    public void setOrResetDataAndRender(ArrayList<Float> data) {
        values.clear();
        if (data != null) {
            for (Float value : data) {
                if (value != null) values.add(value);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.isEmpty()) return;

        float min = values.get(0);
        float max = values.get(0);
        for (float value : values) {
            if (value < min) min = value;
            if (value > max) max = value;
        }

        // All values equal: one bar holding all of them.
        int bins = max > min ? BIN_COUNT : 1;
        float binWidth = (max - min) / bins;
        int[] counts = new int[bins];
        for (float value : values) {
            int index = bins == 1 ? 0 : (int) ((value - min) / (max - min) * bins);
            // The maximum itself falls into the last bin.
            counts[Math.min(index, bins - 1)]++;
        }
        int largest = 0;
        for (int count : counts) {
            if (count > largest) largest = count;
        }

        float textHeight = textPaint.getTextSize();
        float left = getPaddingLeft() + dpToPx(4);
        float right = getWidth() - getPaddingRight() - dpToPx(4);
        float top = getPaddingTop() + textHeight + dpToPx(4);
        float bottom = getHeight() - getPaddingBottom() - textHeight - dpToPx(6);
        if (right <= left || bottom <= top) return;

        float slot = (right - left) / bins;
        float barWidth = Math.min(slot * 0.7f, dpToPx(48));
        canvas.drawLine(left, bottom, right, bottom, axisPaint);

        for (int i = 0; i < bins; i++) {
            float centerX = left + slot * (i + 0.5f);
            float barHeight = (bottom - top) * counts[i] / largest;
            canvas.drawRect(centerX - barWidth / 2, bottom - barHeight, centerX + barWidth / 2, bottom, barPaint);

            String share = String.format("%.0f%%", counts[i] * 100f / values.size());
            canvas.drawText(share, centerX, bottom - barHeight - dpToPx(3), textPaint);

            String label = String.format("%.1f", min + binWidth * (i + 0.5f));
            canvas.drawText(label, centerX, bottom + textHeight + dpToPx(2), textPaint);
        }
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
