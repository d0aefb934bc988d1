/*
 * Draws a rounded horizontal bar across the view and, once drawDATA has supplied numbers, a
 * coloured band over low..high and a dot at the value. drawDATA stores the five floats, sets
 * hasData and calls invalidate so onDraw runs again. onDraw maps each number to an x position
 * through xOf, which clamps to the bar ends. The dot's colour comes from isValueInside.
 */
package com.valbenia.engbird.module.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valbenia.engbird.R;

/**
 * Horizontal scale from min to max with the suitable band low..high marked and a dot at the
 * value, green inside the band and red outside.
 */
public class ViewRangeLine extends View {

    private float min = 0;
    private float max = 100;
    private float low = 0;
    private float high = 100;
    private float value = 0;
    /**
     * Stays false until the first drawDATA call, so onDraw stops after the plain bar; no shown
     * code sets it back to false.
     */
    private boolean hasData = false;

    /**
     * One paint serves all three draw steps, so each step sets its colour just before drawing; the
     * stroke width set in onDraw carries over to the band.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewRangeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps reach h/6 past each line end (half of the h/3 stroke), which stays inside the
        // radius inset taken in onDraw.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * No ordering is checked; low may exceed high and value may lie outside min..max, since xOf
     * clamps every position.
     */
    public void drawDATA(float min, float max, float low, float high, float value) {
        this.min = min;
        this.max = max;
        this.low = low;
        this.high = high;
        this.value = value;
        hasData = true;
        invalidate();
    }

    public boolean isValueInside() {
        // Inclusive at both ends, e.g. low 18, high 28, value 28 counts as inside; with low > high
        // nothing is inside.
        return value >= low && value <= high;
    }

    /** x position of v on the scale, kept inside the bar. */
    private float xOf(float v, float left, float right) {
        // A zero or inverted span would divide by zero or flip the scale, so every mark goes to
        // the left end.
        if (max <= min) return left;
        // Example: min 0, max 100, left 10, right 210; v 25 gives ratio 0.25 and x 60, while v 150
        // clamps to 1 and gives x 210.
        float ratio = (v - min) / (max - min);
        if (ratio < 0) ratio = 0;
        if (ratio > 1) ratio = 1;
        return left + ratio * (right - left);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float radius = h / 2;
        // Insetting both ends by the dot radius h/2 keeps a dot at either extreme fully inside the
        // view.
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float cy = h / 2;
        // A view narrower than its height plus padding draws nothing at all.
        if (right <= left) return;

        // whole scale
        paint.setStrokeWidth(h / 3);
        paint.setColor(getResources().getColor(R.color.home_range_bar));
        canvas.drawLine(left, cy, right, cy, paint);
        if (!hasData) return;

        // suitable band
        paint.setColor(getResources().getColor(R.color.home_range_band));
        // A reversed band (low > high) still draws the same segment, because the line simply runs
        // right to left.
        canvas.drawLine(xOf(low, left, right), cy, xOf(high, left, right), cy, paint);

        // value marker
        paint.setColor(getResources().getColor(isValueInside() ? R.color.home_range_inside : R.color.home_range_outside));
        // The paint's default fill style makes this a solid dot whose diameter equals the view
        // height.
        canvas.drawCircle(xOf(value, left, right), cy, radius, paint);
    }
}
