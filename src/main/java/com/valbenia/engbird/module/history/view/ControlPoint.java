package com.valbenia.engbird.module.history.view;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of the trend curve with its two Bezier control points. HistoryTrendView joins point i
 * to point i + 1 with cubicTo(conPoint2 of i, conPoint1 of i + 1, data point of i + 1), so
 * conPoint1 steers the segment arriving at a point and conPoint2 the one leaving it.
 */
public class ControlPoint {

    private PointF dataPoint;
    private PointF conPoint1;
    private PointF conPoint2;

    public ControlPoint(PointF dataPoint, PointF conPoint1, PointF conPoint2) {
        this.dataPoint = dataPoint;
        this.conPoint1 = conPoint1;
        this.conPoint2 = conPoint2;
    }

    public PointF getDataPoint() {
        return dataPoint;
    }

    public PointF getConPoint1() {
        return conPoint1;
    }

    public PointF getConPoint2() {
        return conPoint2;
    }

    /**
     * One ControlPoint per data point, in the same order. Both control points of a point lie on
     * one line whose slope is that of the line between its neighbours, so the joined segments meet
     * without a corner; each sits a third of the way towards its neighbour in x, so a segment
     * never runs backwards in x. The first and last points use themselves as the missing
     * neighbour.
     */
    public static List<ControlPoint> getControlPointList(List<PointF> points) {
        List<ControlPoint> list = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            PointF prev = points.get(Math.max(i - 1, 0));
            PointF next = points.get(Math.min(i + 1, points.size() - 1));

            float distPrev = point.x - prev.x;
            float distNext = next.x - point.x;
            float slope = 0f;
            if (distPrev + distNext > 0) {
                slope = (next.y - prev.y) / (distPrev + distNext);
            }

            PointF con1 = new PointF(point.x - distPrev / 3f, point.y - slope * distPrev / 3f);
            PointF con2 = new PointF(point.x + distNext / 3f, point.y + slope * distNext / 3f);
            list.add(new ControlPoint(point, con1, con2));
        }
        return list;
    }
}
