/*
 * Draws a scrollable line chart of timestamped readings over a day, week or month time axis.
 * setValue loads the data: it builds the x labels and y ticks, converts the readings into a
 * TreeMap keyed by millisecond time, and copies the sorted keys. onLayout derives the plot origin
 * (xOri, yOri) from label sizes. onDraw draws the grid, then the curve inside a clipped layer,
 * then two slider bars. xInit and yInit hold the pixel positions of the first column and the first
 * tick; scrolling, flinging and slider drags move them within clamped bounds, and every draw maps
 * the data to pixels from them again. Value mapping reads yValue.get(1), so at least two y ticks
 * must exist before drawing.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HistoryTrendView extends View {
    /**
     * Range tags compared against datelineRangeType; the code only tests them for equality.
     */
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;


    /**
     * Whole-unit y tick spacing set by setValue in temperature mode; the y slider never lets its
     * step s exceed it.
     */
    private double step;
    private Paint bgPaint;
    private Paint linePaint;
    private Paint xyPaint;
    private Paint xyTextPaint;
    private Paint selectPaint;
    private Paint slidePaint;
    private Paint slideTextPaint;
    private Paint selectTextPaint;
    private Paint maxPaint;
    private Paint minPaint;
    private Rect xValueRect;
    private int height, width;
    /**
     * Pixel origin of the plot area: xOri is the left edge after the y labels and the y slider,
     * yOri is the baseline above the x labels and the x slider.
     */
    private int xOri, yOri;
    /**
     * xInit is the pixel x of column 0 (time begin) and is clamped to minXInit..maxXInit; yInit is
     * the pixel y of yValue[0] and is clamped to maxYInit..height-minYInit.
     */
    private float xInit, yInit, minXInit, maxXInit, minYInit, maxYInit;
    private float clickStartX, clickStartY;

    private int orientation;
    private int bgcolor = 0xfff7f7f7;
    private int xylinecolor = 0xffe6e6e6;
    private int xylinewidth = dpToPx(1);
    private int xytextcolor = 0xff9e9e9f;
    private int xytextsize = spToPx(10);
    private int maxlinecolor = 0xffffded1;
    private int maxlinewidth = dpToPx(1);
    private int minlinecolor = 0xffd1eaff;
    private int minlinewidth = dpToPx(1);
    private int selectlinewidth = dpToPx(2);
    private int datalinewidth = dpToPx(2);
    private int slideInterval = dpToPx(10);
    private int slideWidth;
    private int slideHeight = dpToPx(10);
    private int slideBarSize = dpToPx(25);
    /**
     * Thumb offsets of the two slider bars, in pixels from the start of each track.
     */
    private float xSlideLength = 0, ySlideLength = 0;
    private int yOverLength = dpToPx(20);  //Y轴超出，默认20dp
    private int yOffTextLength = dpToPx(4); //Y字母与轴线的距离，默认4dp
    private int xOffTextLength = dpToPx(10); //X字母与轴线的距离，默认10dp
    private int xInterval = dpToPx(60); //X轴间距，默认60dp
    private int yInterval = dpToPx(80); //Y轴间距，默认80dp
    /**
     * In day mode a sample is plotted only if it falls at least timeInterval/disZoom ms after the
     * last plotted one; e.g. 5-minute columns (300000 ms) with disZoom 5 give 60000 ms.
     */
    private double disZoom;//数据点值密度比

    private List<String> xValue = new ArrayList<>();
    private List<Double> yValue = new ArrayList<>();
    /**
     * The TreeMap keeps timestamps ascending, so iterating i over values.size() lines up with
     * keys.get(i).
     */
    private TreeMap<Long, Double> values = new TreeMap<>();
    /**
     * Ascending copy of values' keys; selectIndex and the point loops index into it.
     */
    private List<Long> keys = new ArrayList<>();
    /**
     * Milliseconds covered by one column of xInterval pixels; a sample at time t sits at xInit +
     * (t - begin) * xInterval / timeInterval.
     */
    private long timeInterval;
    /**
     * Pixel gap between neighbouring points above which drawBrokenLine breaks the curve.
     */
    private long disInterval;
    private long begin;
    private int datelineRangeType;
    private String unit = "";
    /**
     * high and low end up as the top and bottom y tick values; highTemp and lowTemp are values
     * marked by the two reference lines.
     */
    private int high, low, highTemp, lowTemp;
    private long hourMs = 3600000;
    /**
     * Minutes per column, picked by the x slider; index 0 is the start of the track.
     */
    private int[] intervalMins = new int[]{5, 10, 15, 20, 30, 60, 120, 180, 240};
    /**
     * Y step choices for non-temperature data, picked by the y slider from the bottom of its
     * track.
     */
    private int[] intervalHumi = new int[]{20, 10, 5, 4, 2, 1};
    private boolean isTemp;
    private Bitmap selectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_bg),
            leftSelectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_left_bg);
    private List<PointF> dataPoints = new ArrayList<>();
    private List<ControlPoint> controlPoints = new ArrayList<>();
    private GradientDrawable slideBar;

    /**
     * Timestamp anchored on the first move of an x slider drag, so the rescale keeps it at the
     * same screen spot. Other moves reset it to 0.
     */
    private long time = 0;
    private OverScroller scroller;
    private GestureDetector gestureDetector;
    boolean isFirst;
    /**
     * s is the y step last chosen with the y slider. yOffset is the value kept 3.5 ticks above the
     * baseline when the ticks are rebuilt.
     */
    private double s = 0, yOffset = 0;
    /**
     * Sample spacing passed to setValue; the code multiplies it by 1000 to get milliseconds.
     */
    private int offInterval;
    private int intervalMin;

    /**
     * Index into keys of the tapped point, or -1; isShow controls whether drawBox paints the
     * bubble.
     */
    private int selectIndex = -1;
    private boolean isShow = false;
    /**
     * Screen size, swapped below so that displayWidth is always the shorter side whatever the
     * current rotation.
     */
    private int displayWidth, displayHeight;

    public HistoryTrendView(Context context) {
        this(context, null);
    }

    public HistoryTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Software rendering handles the saveLayer and the CLEAR xfermode used in drawBrokenLine.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels;
        if (displayHeight < displayWidth) {
            int temp = displayHeight;
            displayHeight = displayWidth;
            displayWidth = temp;
        }
        initPaint();
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new ChartGestureListener());
        // One thumb drawable serves both sliders; drawSlide sets its bounds before each draw.
        slideBar = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_trend_chart_slidebar);

    }


    public HistoryTrendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {

        xyPaint = new Paint();
        xyPaint.setAntiAlias(true);
        xyPaint.setStrokeWidth(xylinewidth);
        xyPaint.setStrokeCap(Paint.Cap.ROUND);
        xyPaint.setColor(xylinecolor);

        xyTextPaint = new Paint();
        xyTextPaint.setAntiAlias(true);
        xyTextPaint.setTextSize(xytextsize);
        xyTextPaint.setStrokeCap(Paint.Cap.ROUND);
        xyTextPaint.setColor(xytextcolor);
        xyTextPaint.setStyle(Paint.Style.FILL);

        maxPaint = new Paint();
        maxPaint.setAntiAlias(true);
        maxPaint.setStrokeWidth(maxlinewidth);
        maxPaint.setStrokeCap(Paint.Cap.ROUND);
        maxPaint.setColor(maxlinecolor);

        minPaint = new Paint();
        minPaint.setAntiAlias(true);
        minPaint.setStrokeWidth(minlinewidth);
        minPaint.setStrokeCap(Paint.Cap.ROUND);
        minPaint.setColor(minlinecolor);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(datalinewidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(selectlinewidth);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(0xffffffff);

        selectTextPaint = new Paint();
        selectTextPaint.setAntiAlias(true);
        selectTextPaint.setTextSize(xytextsize);
        selectTextPaint.setStrokeCap(Paint.Cap.ROUND);
        selectTextPaint.setColor(0xff000000);
        selectTextPaint.setStyle(Paint.Style.FILL);

        slidePaint = new Paint();
        slidePaint.setAntiAlias(true);
        slidePaint.setStrokeWidth(xylinewidth);
        slidePaint.setStrokeCap(Paint.Cap.ROUND);
        slidePaint.setColor(xylinecolor);
        slidePaint.setStyle(Paint.Style.FILL);

        slideTextPaint = new Paint();
        slideTextPaint.setAntiAlias(true);
        slideTextPaint.setTextSize(xytextsize);
        slideTextPaint.setStrokeCap(Paint.Cap.ROUND);
        slideTextPaint.setColor(xytextcolor);
        slideTextPaint.setStyle(Paint.Style.FILL);

        bgPaint = new Paint();
    }


    /**
     * Ignores the parent's specs. Portrait gives a square of the short side minus 30dp; landscape
     * gives long side by short side, each minus 30dp. E.g. 1080x1920 px at density 3 (30dp = 90
     * px): portrait 990x990, landscape 1830x990.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMeasuredDimension(displayHeight - dpToPx(30), displayWidth - dpToPx(30));
        } else {
            setMeasuredDimension(displayWidth - dpToPx(30), displayWidth - dpToPx(30));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The origin is recomputed only on a size or position change. The left margin fits the
        // widest of "00000" and each y label, plus the axis line, the text gap and the slider.
        if (changed) {
            width = getWidth();
            height = getHeight();
            float xRectWidth = getTextBounds("00000", xyTextPaint).width();
            for (int i = 0; i < yValue.size(); i++) {
                float w = getTextBounds(yValue.get(i) + "", xyTextPaint).width();
                if (w > xRectWidth) {
                    xRectWidth = w;
                }
            }
            xOri = (int) (xRectWidth + xylinewidth + yOffTextLength + slideBarSize);
            xValueRect = getTextBounds("000", xyTextPaint);
            int textHeight = xValueRect.height();
            for (int i = 0; i < xValue.size(); i++) {
                Rect rect = getTextBounds(xValue.get(i) + "", xyTextPaint);
                if (rect.height() > textHeight) {
                    textHeight = rect.height();
                }
                if (rect.width() > xValueRect.width()) {
                    xValueRect = rect;
                }
            }
            yOri = height - textHeight - xylinewidth - xOffTextLength - slideBarSize - slideInterval;
            slideWidth = width - slideBarSize / 2 - xOri;
        }
        // Splits the height between yOri and the top overshoot into size-1 gaps; e.g. yOri 800,
        // yOverLength 60 and 8 ticks give 740/7 = 105 px.
        yInterval = (yOri - yOverLength) / (yValue.size() - 1);
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            // Day mode shows six columns across the plot width.
            xInterval = (width - xOri) / 6;
            if (offInterval < 60) {
                // disInterval is the pixel gap above which drawBrokenLine stops joining
                // neighbours: one minute, or one sample interval, at timeInterval ms per column.
                // The +1 keeps a gap of exactly the computed size joined.
                disInterval = (xInterval * 60000L / timeInterval) + 1L;
            } else {
                // E.g. xInterval 150, timeInterval 300000 and offInterval 120 give
                // 120000*150/300000 + 1 = 61 px.
                disInterval = (offInterval * 1000L * xInterval / timeInterval) + 1L;
            }
        }
        xInit = xOri;
        maxXInit = xInit;
        // Leftmost allowed xInit: it brings the right edge of the last column to the view's right
        // edge.
        minXInit = width - (xInterval * xValue.size());
        yInit = yOri;
        maxYInit = yInit;

        // yInit may grow up to height - minYInit, which lets the top tick scroll down to the top
        // overshoot.
        minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;

        // Makes the next onDraw jump once to the latest sample.
        isFirst = true;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Grid first, then the curve over it, then the sliders on top.
        drawXY(canvas);
        drawBrokenLine(canvas);
        drawSlide(canvas);
        //定位最后数据点
        if (begin != 0 && keys.size() != 0 && isFirst) {
            isFirst = false;
            // Shifts xInit so the last sample sits two columns right of the origin. E.g. 10 h
            // after begin with 5-minute columns of 150 px: 36000000*150/300000 = 18000, so xInit =
            // xOri - 18000 + 300, then clamped. The long division truncates to whole pixels.
            long last = keys.get(keys.size() - 1) - begin;
            xInit -= Float.valueOf("" + (last * xInterval / timeInterval));
            xInit += xInterval * 2;
            if (xInit < minXInit) {
                xInit = minXInit;
            } else if (xInit > maxXInit) {
                xInit = maxXInit;
            }
            // Redraws at the new offset; isFirst is already false, so the jump is not repeated.
            invalidate();
        }
    }

    private void drawSlide(Canvas canvas) {
        //draw x slidebar
        Rect rect = getTextBounds("+", slideTextPaint);
        // The x slider exists only in day mode. Its track runs from xOri to width -
        // slideBarSize/2, with "+" at the start, "—" at the end, and the thumb centred at xOri +
        // xSlideLength.
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            canvas.drawRect(new RectF(xOri, height - slideBarSize / 2 - slideHeight / 2, width - slideBarSize / 2, height - slideBarSize / 2 + slideHeight / 2), slidePaint);
            canvas.drawText("+", 0, "+".length(), xOri + rect.width() / 2, height - slideBarSize / 2 - slideHeight / 2 + rect.height() * 3 / 2, slideTextPaint);
            canvas.drawText("—", 0, "—".length(), width - slideBarSize / 2 - rect.width() * 2, height - slideBarSize / 2 - slideHeight / 2 + rect.height() * 3 / 2, slideTextPaint);
            slideBar.setBounds(new Rect((int) (xOri - slideBarSize / 2 + xSlideLength), height - slideBarSize, (int) (xOri + slideBarSize / 2 + xSlideLength), height));
            slideBar.draw(canvas);
        }
        //draw y slidebar
        canvas.drawRect(new RectF(slideBarSize / 2 - slideHeight / 2, slideBarSize / 2, slideBarSize / 2 + slideHeight / 2, yOri), slidePaint);
        canvas.drawText("+", 0, "+".length(), slideBarSize / 2 - rect.width() / 2, rect.height() * 3 / 2 + slideBarSize / 2, slideTextPaint);
        canvas.drawText("—", 0, "—".length(), slideBarSize / 2 - rect.width() / 2 - dpToPx(1), yOri - rect.height() / 2, slideTextPaint);
        slideBar.setBounds(new Rect(0, (int) (yOri - slideBarSize / 2 - ySlideLength), slideBarSize, (int) (yOri + slideBarSize / 2 - ySlideLength)));
        slideBar.draw(canvas);
    }

    private void drawXY(Canvas canvas) {

        //draw y
        canvas.drawLine(xOri - xylinewidth / 2, yOri,
                xOri - xylinewidth / 2, yInit - (yInterval * (yValue.size() - 1)) - yOverLength,
                xyPaint);
        xyTextPaint.setColor(xytextcolor);
        for (int i = 0; i < yValue.size(); i++) {
            float y = yInit - (yInterval * i);
            // Ticks pushed below the baseline by vertical scrolling are skipped; ticks above the
            // view are drawn and clipped by the canvas.
            if (y <= yOri) {//优化：只绘制Y轴范围内容
                // Horizontal grid lines reach the right edge of the last column, so they scroll
                // with the data.
                canvas.drawLine(xOri + xylinewidth, y + xylinewidth / 2,
                        xInit + xInterval * xValue.size(), y + xylinewidth / 2,
                        xyPaint);
                String text = yValue.get(i) + "";
                Rect rect = getTextBounds(text, xyTextPaint);
                canvas.drawText(text, 0, text.length(),
                        xOri - xylinewidth - yOffTextLength - rect.width(),
                        y + rect.height() / 2,
                        xyTextPaint);
            }
        }

        //draw x
        canvas.drawLine(xOri, yOri + xylinewidth / 2,
                xInit + xInterval * xValue.size(), yOri + xylinewidth / 2,
                xyPaint);

        for (int i = 0; i < xValue.size(); i++) {
            float x = xInit + xInterval * i;
            // Columns scrolled left of the y axis are skipped; labels are centred on their line.
            if (x >= xOri) {//优化：只绘制X轴范围内容
                canvas.drawLine(x, yOri,
                        x, yInit - (yInterval * (yValue.size() - 1)) - yOverLength,
                        xyPaint);
                String text = xValue.get(i);
                Rect rect = getTextBounds(text, xyTextPaint);
                canvas.drawText(text, 0, text.length(),
                        x - rect.width() / 2,
                        yOri + xylinewidth + xOffTextLength + rect.height(),
                        xyTextPaint);
            }
        }
    }

    private void drawMaxMin(Canvas canvas) {
        if (keys.size() != 0) {
            // Uses the same linear map as the data: y = yInit - yInterval*(v -
            // yValue[0])/(yValue[1] - yValue[0]). E.g. ticks 10 and 15, yInterval 100 and v = 22
            // give yInit - 240. The double goes through a String to become a float.
            float yh = yInit - Float.valueOf(("" + yInterval * (highTemp - yValue.get(0)) / (yValue.get(1) - yValue.get(0))));
            canvas.drawLine(xOri, yh,
                    xInit + xInterval * xValue.size(), yh,
                    maxPaint);
            float yl = yInit - Float.valueOf(("" + yInterval * (lowTemp - yValue.get(0)) / (yValue.get(1) - yValue.get(0))));
            canvas.drawLine(xOri, yl,
                    xInit + xInterval * xValue.size(), yl,
                    minPaint);
        }

    }

    /**
     * Rebuilds the point list on every draw from the current xInit and yInit. A sample is kept
     * only if it is far enough after the last kept one: timeInterval/disZoom in day mode, one hour
     * otherwise. clickAction repeats this filter, so both must change together.
     */
    private void initPoint() {
        dataPoints.clear();
        int i = 0;
        long time = 0;
        for (; i < values.size(); i++) {
            if ((datelineRangeType == DATELINE_RANGE_TYPE_DAY && keys.get(i) - time >= timeInterval / disZoom) || (datelineRangeType != DATELINE_RANGE_TYPE_DAY && keys.get(i) - time >= hourMs)) {
                time = keys.get(i);
                long diff = keys.get(i) - begin;
                float x = xInit + Float.valueOf("" + (diff * xInterval / timeInterval));
                float y = yInit - Float.valueOf(("" + yInterval * (values.get(keys.get(i)) - yValue.get(0)) / (yValue.get(1) - yValue.get(0))));
                PointF point = new PointF(x, y);
                dataPoints.add(point);
            }
        }
        controlPoints.clear();
        // Control points are rebuilt from dataPoints; drawBrokenLine reads getDataPoint,
        // getConPoint1 and getConPoint2 from them.
        controlPoints.addAll(ControlPoint.getControlPointList(dataPoints));
    }

    private void drawBrokenLine(Canvas canvas) {
        // The layer spans only the area above yOri, so the curve, reference lines and bubble
        // cannot cover the x labels.
        int location = canvas.saveLayer(0, 0, width, yOri, null, Canvas.ALL_SAVE_FLAG);
        drawMaxMin(canvas);
        // Resets style and colour because the end of the previous draw left linePaint in fill
        // mode.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#3366FF"));
        initPoint();
        Path path = new Path();
        if (dataPoints.size() > 1) {
            path.moveTo(dataPoints.get(0).x, dataPoints.get(0).y);
            for (int i = 0; i < controlPoints.size() - 1; i++) {
                // A pixel gap above disInterval breaks the curve. If the next point is also cut
                // off from the one after it, or is the last point, it is drawn as a dot. Otherwise
                // a new subpath starts at it. E.g. disInterval 31 and xs 100, 120, 200, 220:
                // 100→120 is curved, 120→200 breaks, and since 200→220 is only 20 the path moves
                // to 200 and curves on.
                if (Math.abs((int) controlPoints.get(i + 1).getDataPoint().x - (int) controlPoints.get(i).getDataPoint().x) > disInterval) {
                    if (i + 1 < controlPoints.size() - 1) {
                        if (Math.abs((int) controlPoints.get(i + 2).getDataPoint().x - (int) controlPoints.get(i + 1).getDataPoint().x) > disInterval) {
                            canvas.drawCircle(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y, dpToPx(1), linePaint);
                        } else {
                            path.moveTo(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y);
                        }
                    } else {
                        canvas.drawCircle(controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y, dpToPx(1), linePaint);
                    }
                } else {
                    // The cubic runs from point i's second control point through point i+1's first
                    // control point.
                    path.cubicTo(controlPoints.get(i).getConPoint2().x, controlPoints.get(i).getConPoint2().y, controlPoints.get(i + 1).getConPoint1().x, controlPoints.get(i + 1).getConPoint1().y, controlPoints.get(i + 1).getDataPoint().x, controlPoints.get(i + 1).getDataPoint().y);
                }
            }
            canvas.drawPath(path, linePaint);
        } else if (dataPoints.size() == 1) {
            // A single point is shown as a dot.
            canvas.drawCircle(controlPoints.get(0).getDataPoint().x, controlPoints.get(0).getDataPoint().y, dpToPx(1), linePaint);
        }
        // The bubble is drawn inside the layer, so it is clipped like the curve.
        drawBox(canvas);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(bgcolor);
        // CLEAR erases everything drawn left of the y axis within the layer, whatever the colour.
        // The xfermode is removed afterwards so later draws with linePaint paint normally.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(new RectF(0, 0, xOri, height), linePaint);
        linePaint.setXfermode(null);
        canvas.restoreToCount(location);
    }

    /**
     * Recomputes the pixel of the selected index with the same mapping as initPoint and formats
     * its time as HH:mm:ss in the default locale.
     */
    private void drawBox(Canvas canvas) {
        if (isShow) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            if (keys.size() != 0) {
                for (int i = 0; i < values.size(); i++) {
                    long diff = keys.get(i) - begin;
                    float x = xInit + Float.valueOf("" + (diff * xInterval / timeInterval));
                    float y = yInit - Float.valueOf(("" + yInterval * (values.get(keys.get(i)) - yValue.get(0)) / (yValue.get(1) - yValue.get(0))));
                    if (selectIndex == i) {
                        drawFloatTextBox(canvas, x, y, simpleDateFormat.format(new Date(keys.get(i))), values.get(keys.get(i)));
                    }
                }
            }
        }
    }

    /**
     * Draws a white vertical line from the baseline to the top tick and a ring marker (white 4dp
     * dot, grey 2dp outline), then a bubble with the value to two decimals plus unit and the time
     * below it.
     */
    private void drawFloatTextBox(Canvas canvas, float x, float y, String date, double value) {
        selectPaint.setColor(0xffffffff);
        selectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x, yOri,
                x, yInit - yInterval * (yValue.size() - 1),
                selectPaint);
        selectPaint.setColor(0xffffffff);
        selectPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, dpToPx(4), selectPaint);
        selectPaint.setColor(xytextcolor);
        selectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, dpToPx(2), selectPaint);
        int bmpHeight = selectBg.getHeight();
        // Values under the second-highest tick get the bubble above the point; higher values get
        // it below, keeping it inside the chart.
        if (value < yValue.get(yValue.size() - 2)) {
            Rect rect = getTextBounds("0", selectTextPaint);
            // Within one column of the right edge the bubble flips to the left; e.g. width 990 and
            // xInterval 150 flip it once x ≥ 840.
            if (x < width - xInterval) {
                canvas.drawBitmap(selectBg, x + dpToPx(5), y - bmpHeight + dpToPx(5), bgPaint);
                selectTextPaint.setColor(0xff000000);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", value) + unit, x + rect.width() * 2 + dpToPx(8), y - bmpHeight / 2, selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(date, x + rect.width() * 2 + dpToPx(8), y - bmpHeight / 2 + rect.height() * 3 / 2, selectTextPaint);
            } else {
                canvas.drawBitmap(leftSelectBg, x - dpToPx(5) - leftSelectBg.getWidth(), y - bmpHeight + dpToPx(5), bgPaint);
                selectTextPaint.setColor(0xff000000);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", value) + unit, x - rect.width() * 2 - dpToPx(8) - leftSelectBg.getWidth() / 2, y - bmpHeight / 2, selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(date, x - rect.width() * 2 - dpToPx(8) - leftSelectBg.getWidth() / 2, y - bmpHeight / 2 + rect.height() * 3 / 2, selectTextPaint);
            }
        } else {
            Rect rect = getTextBounds("0", selectTextPaint);
            if (x < width - xInterval) {
                canvas.drawBitmap(leftSelectBg, x + dpToPx(5), y - dpToPx(5), bgPaint);
                selectTextPaint.setColor(0xff000000);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", value) + " " + unit, x + rect.width() * 2 + dpToPx(8), y + bmpHeight / 2 - dpToPx(10), selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(date, x + rect.width() * 2 + dpToPx(8), y + bmpHeight / 2 + rect.height() * 3 / 2 - dpToPx(10), selectTextPaint);
            } else {
                canvas.drawBitmap(selectBg, x - dpToPx(5) - leftSelectBg.getWidth(), y - dpToPx(5), bgPaint);
                selectTextPaint.setColor(0xff000000);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", value) + " " + unit, x - rect.width() * 2 - dpToPx(8) - leftSelectBg.getWidth() / 2, y + bmpHeight / 2 - dpToPx(10), selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(date, x - rect.width() * 2 - dpToPx(8) - leftSelectBg.getWidth() / 2, y + bmpHeight / 2 + rect.height() * 3 / 2 - dpToPx(10), selectTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The ACTION_DOWN position decides which region owns the whole drag.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickStartX = event.getX();
                clickStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Start on the bottom slider in day mode. xSlideLength is clamped to the track,
                // and the track is split into 8 equal buckets over intervalMins. E.g. slideWidth
                // 800 gives 100 px per bucket, so a thumb at 250 picks index 2, 15 minutes. At the
                // very end it picks index 8.
                if (clickStartX > xOri - slideBarSize / 2 && clickStartX < width && clickStartY > yOri && clickStartY < height && datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
                    xSlideLength = event.getX() - xOri;
                    if (xSlideLength < 0) {
                        xSlideLength = 0;
                    } else if (xSlideLength > slideWidth) {
                        xSlideLength = slideWidth;
                    }
                    float x = slideWidth / (intervalMins.length - 1);
                    intervalMin = intervalMins[(int) ((xSlideLength / x))];
                    initXValueList();
                    // On the first move of the drag, this stores the timestamp at pixel xOri +
                    // 2*xInterval. Each rescale then places that same time back at that pixel.
                    if (time == 0) {
                        time = (long) ((((xOri - xInit) + xInterval * 2) * timeInterval / xInterval)) + begin;
                    }
                    // The column count changed with intervalMin, so the scroll bounds are
                    // recomputed.
                    minXInit = width - (xInterval * xValue.size());
                    xInit = xOri;
                    maxXInit = xInit;
                    xInit -= Float.valueOf("" + ((time - begin) * xInterval / timeInterval));
                    xInit += xInterval * 2;
                    if (xInit < minXInit) {
                        xInit = minXInit;
                    } else if (xInit > maxXInit) {
                        xInit = maxXInit;
                    }
                    invalidate();
                    // Returning early keeps slider drags from also scrolling the chart.
                    return true;
                } else if (clickStartX > 0 && clickStartX < xOri && clickStartY > 0 && clickStartY < yOri + slideBarSize / 2) {
                    ySlideLength = yOri - event.getY();
                    if (ySlideLength < 0) {
                        ySlideLength = 0;
                    } else if (ySlideLength > yOri - slideBarSize / 2) {
                        ySlideLength = yOri - slideBarSize / 2;
                    }
                    if (isTemp) {
                        if (step < 10) {
                            // Temperature steps under 10 move in 0.1 units: the track is split
                            // into step/0.1 bands, and higher positions give smaller steps. E.g.
                            // step 3 and a 700 px track give 30 bands of 23.3 px, so 100 px gives
                            // s = 3 - 0.4 = 2.6.
                            double slideDown = (yOri - slideBarSize / 2) / (step / 0.1);
                            s = step - Math.floor(ySlideLength / slideDown) * 0.1;
                            if (s < 0.1) {
                                s = 0.1;
                            } else if (s > step) {
                                s = step;
                            }
                        } else {
                            // Larger steps move in whole units over step bands, limited to
                            // 1..step.
                            double slideDown = (yOri - slideBarSize / 2) / step;
                            s = step - Math.floor(ySlideLength / slideDown);
                            if (s < 1) {
                                s = 1;
                            } else if (s > step) {
                                s = step;
                            }
                        }
                    } else {
                        // E.g. a 700 px track gives 140 px per choice, so 300 px picks index 2, a
                        // step of 5.
                        float y = (yOri - slideBarSize / 2) / (intervalHumi.length - 1);
                        s = intervalHumi[(int) (ySlideLength / y)];
                    }
                    // Rebuilds the ticks from low in steps of s up to high, rounded to one
                    // decimal. E.g. low 10, high 38, s 2.6: floor(28/2.6) = 10, giving 11 ticks
                    // from 10.0 to 36.0. yInterval stays the same, so extra ticks extend the axis
                    // upward.
                    int count = (int) Math.floor((high - low) / s);
                    yValue.clear();
                    for (int i = 0; i < count + 1; i++) {
                        double val = low + s * i;
                        yValue.add(Double.valueOf(String.format(Locale.ENGLISH, "%.1f", val)));
                    }

                    yInit = yOri;
                    maxYInit = yInit;
                    minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;
                    // Until another move records a value, the midpoint of the range is kept
                    // centred.
                    if (yOffset == 0)
                        yOffset = (high + low) / 2.0;
                    // Places yOffset 3.5 ticks above the baseline: its pixel y is yOri -
                    // 3.5*yInterval before clamping.
                    yInit += Float.valueOf("" + (((yOffset - yValue.get(0)) / s - 3.5) * yInterval));

                    if (yInit < maxYInit) {
                        yInit = maxYInit;
                    } else if (yInit > height - minYInit) {
                        yInit = height - minYInit;
                    }
                    invalidate();
                    return true;
                }
                // On any other move this records the value 3.5 ticks above the baseline (the
                // inverse of the formula above), clears the x anchor, and lets the gesture
                // detector scroll.
                if (s != 0) {
                    yOffset = low + ((((yInit - yOri) / yInterval) + 3.5) * s);
                }
                time = 0;
                break;
            case MotionEvent.ACTION_UP:
                // A release within 5 px horizontally of the start counts as a tap.
                if (Math.abs(event.getX() - clickStartX) < 5) {
                    clickAction(event);
                }
                break;
        }
        // Reaches here for taps, plain drags and flings, but not for slider moves.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Copies the fling position into the offsets. The bounds were given to fling, so no clamp
        // is needed.
        if (scroller.computeScrollOffset()) {
            xInit = scroller.getCurrX();
            yInit = scroller.getCurrY();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    public class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // A new touch stops any running fling.
            scroller.abortAnimation();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting moves content with the finger. The same bounds as the slider code apply.
            xInit -= distanceX;
            yInit -= distanceY;
            if (xInit < minXInit) {
                xInit = minXInit;
            } else if (xInit > maxXInit) {
                xInit = maxXInit;
            }

            if (yInit < maxYInit) {
                yInit = maxYInit;
            } else if (yInit > height - minYInit) {
                yInit = height - minYInit;
            }

            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The scroller gets the current scroll bounds; maxYInit is the lower y limit and
            // height - minYInit the upper one.
            scroller.fling((int) xInit, (int) yInit, (int) velocityX, (int) velocityY, (int) minXInit, (int) maxXInit, (int) maxYInit, (int) (height - minYInit));
            return true;
        }
    }

    /**
     * Read only in onMeasure, so it takes effect on the next measure pass.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Only points that pass the same thinning as initPoint can be picked. The hit test ignores y
     * and accepts ±xInterval/10 around each point (±15 px at 150). The first match in time order
     * wins, and tapping the selected point again hides the bubble.
     */
    private void clickAction(MotionEvent event) {
        float x = event.getX();
        long time = 0;
        for (int i = 0; i < values.size(); i++) {
            if ((datelineRangeType == DATELINE_RANGE_TYPE_DAY && keys.get(i) - time >= timeInterval / disZoom) || (datelineRangeType != DATELINE_RANGE_TYPE_DAY && keys.get(i) - time >= hourMs)) {
                time = keys.get(i);
                long diff = keys.get(i) - begin;
                float cX = xInit + Float.valueOf("" + (diff * xInterval / timeInterval));
                if (x >= cX - xInterval / 10 && x <= cX + xInterval / 10) {
                    if (selectIndex != i) {
                        selectIndex = i;
                        isShow = true;
                        invalidate();
                    } else {
                        isShow = false;
                        selectIndex = -1;
                        invalidate();
                    }
                    break;
                }
            }
        }
    }

    private void initXValueList() {
        // With 5-minute columns and sub-minute sampling, the threshold becomes one sample
        // interval: offInterval 30 gives disZoom 10, and 300000/10 = 30000 ms. Otherwise it is a
        // fifth of a column, e.g. 180000 ms at 15 minutes.
        if (intervalMin == 5 && offInterval < 60) {
            disZoom = 300.0 / offInterval;
        } else {
            disZoom = 5;
        }
        timeInterval = intervalMin * 60 * 1000;
        // One label per column across a 1440-minute day; e.g. 5 minutes gives 288 labels from
        // 00:00 to 23:55, and 240 gives 6.
        int count = 1440 / intervalMin;
        xValue.clear();
        for (int i = 0; i < count; i++) {
            int value = intervalMin * i;
            int minute = value % 60;
            int hour = value / 60;
            String mStr;
            if (minute < 10) {
                mStr = "0" + minute;
            } else {
                mStr = minute + "";
            }
            String hStr;
            if (hour < 10) {
                hStr = "0" + hour;
            } else {
                hStr = hour + "";
            }
            String text = hStr + ":" + mStr;
            xValue.add(text);
        }
    }


    /**
     * Loads a new data set and resets both slider thumbs. Day mode sets its column width and break
     * gap later, in onLayout.
     */
    public void setValue(String unit, int datelineRangeType, long begin, Map<String, Object> valueMap, boolean isTemp, int highTemp, int lowTemp, int offInterval) {
        scroller.abortAnimation();
        this.unit = unit;
        this.datelineRangeType = datelineRangeType;
        this.begin = begin;
        this.isTemp = isTemp;
        this.offInterval = offInterval;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        xSlideLength = 0;
        ySlideLength = 0;
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            intervalMin = 5;
            initXValueList();
        } else if (datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            // Week: 14 half-day columns labelled with the weekday name in the default locale. The
            // break gap is one hour of pixels plus 1.
            xInterval = dpToPx(100);
            timeInterval = 12 * hourMs;
            disInterval = (xInterval / 12) + 1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE");
            xValue.clear();
            for (long i = 0; i < 7; i++) {
                String day = simpleDateFormat.format(begin + i * hourMs * 24);
                String am = day + " 00:00";
                String pm = day + " 12:00";
                xValue.add(am);
                xValue.add(pm);
            }
        } else if (datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            // Month: one column per day, as many as SimpleTools.getMonthLastDay(begin) returns.
            // The break gap is again one hour.
            xInterval = dpToPx(100);
            timeInterval = 24 * hourMs;
            disInterval = (xInterval / 24) + 1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
            xValue.clear();
            for (long i = 0; i < SimpleTools.getMonthLastDay(begin); i++) {
                String date = simpleDateFormat.format(begin + i * hourMs * 24) + " 00:00";
                xValue.add(date);
            }

        }
        yValue.clear();
        // Values arrive as objects and are parsed through their string form. For ℃ they go through
        // (v - 32)/1.8; e.g. max 95.5 gives 35.3, rounded up to 36.
        double max = Double.valueOf(valueMap.get("max") + "");
        double min = Double.valueOf(valueMap.get("min") + "");
        if (unit.equals("℃")) {
            high = (int) Math.ceil((max - 32) / 1.8);
            low = (int) Math.floor((min - 32) / 1.8);
        } else {
            high = (int) Math.ceil(max);
            low = (int) Math.floor(min);
        }
        if (isTemp) {
            // Temperature: step = ceil(range/6), at least 1, and 8 ticks centred on the rounded
            // midpoint. E.g. high 36, low 18: step 3, midpoint 27, base floor(27 - 10.5) = 16,
            // ticks 16..37. Other data gets fixed ticks 0..100 by 20.
            step = (int) Math.ceil(((high - low) / 6.0));
            if (step < 1) {
                step = 1;
            }
            int base = (int) Math.floor(Math.round((high + low) / 2.0) - step * 3.5);
            for (int i = 0; i < 8; i++) {
                double val = base + step * i;
                yValue.add(val);
            }
        } else {
            for (int i = 0; i < 6; i++) {
                yValue.add(Double.valueOf(20 * i));
            }
        }
        // Snaps high and low to the outer ticks; the y slider rebuilds ticks between them.
        high = yValue.get(yValue.size() - 1).intValue();
        low = yValue.get(0).intValue();
        values.clear();
        // "dateline" is in seconds and is scaled to milliseconds. Only samples after begin are
        // kept, and a repeated timestamp keeps the later value.
        List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) valueMap.get("list");
        for (int i = 0; i < list.size(); i++) {
            if ((Long) list.get(i).get("dateline") * 1000L > begin) {
                if (unit.equals("℃")) {
                    values.put((Long) list.get(i).get("dateline") * 1000L, (Double.valueOf(list.get(i).get("value") + "") - 32) / 1.8);
                } else {
                    values.put((Long) list.get(i).get("dateline") * 1000L, Double.valueOf(list.get(i).get("value") + ""));
                }
            }
        }
        // The scroll position is reset only when there was no earlier data; otherwise it stays for
        // the new set.
        if (keys.size() == 0) {
            xInit = xOri;
            maxXInit = xInit;
        }
        minXInit = width - (xInterval * xValue.size());
        keys.clear();
        // keys must be rebuilt after values, because draw loops read keys.get(i) for every i below
        // values.size().
        keys.addAll(new ArrayList<>(values.keySet()));
        invalidate();
    }

    private Rect getTextBounds(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Rounds half away from zero; e.g. 10dp at density 2.75 is 27.5 + 0.5, giving 28 px.
     */
    private int dpToPx(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + (dp >= 0 ? 1 : -1) * 0.5f);
    }

    private int spToPx(int sp) {
        // scaledDensity includes the user's font scale, so text sizes follow that setting.
        float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + (sp >= 0 ? 1 : -1) * 0.5f);
    }


}
