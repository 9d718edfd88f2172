/*
 * Draws one or two stacked charts of trace data over a grid. Construction switches the shared
 * chart model to split mode; each onDraw fetches the upper and lower trace lists from S.charts(),
 * has it compute scaling for the current size, then draws grids and enabled traces from the bounds
 * each TraceStructure holds. With no upper list nothing is drawn; with no lower list only the
 * upper chart is drawn, otherwise both plus a separator line.
 */
package com.dalvebex.monitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.service_noedit.TraceStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Draws the upper and lower chart traces on a graticule.
 */

@SuppressLint("Instantiatable")
public class ChartView extends View {
    /**
     * When true the view takes the full height offered; otherwise the height follows a 16:9 ratio
     * of the width.
     */
    public boolean stretch = false;
    /**
     * Optional icon placed in the lower-left corner after the traces are drawn.
     */
    public Drawable iconLowerLeft;

    private Paint graticulePaint, paint;
    private Paint spacerPaint;
    private int widthWin, heightWin;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create all required paint
        graticulePaint = MonitorChartFragment.getPaint(Color.rgb(50, 50, 50));
        spacerPaint = MonitorChartFragment.getPaint(Color.GRAY);
        paint = MonitorChartFragment.getPaint(Color.BLACK);

        // Setup charts
        S.charts().setSplit(true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthWin = MeasureSpec.getSize(widthMeasureSpec);
        if (stretch) heightWin = MeasureSpec.getSize(heightMeasureSpec);
        else heightWin = widthWin * 9 / 16;
        setMeasuredDimension(widthWin, heightWin);
    }

    @Override
    public void onDraw(Canvas canvas) {
        TraceStructure[] tsUpper = S.charts().getTraceListSplitUpper();
        TraceStructure[] tsLower = S.charts().getTraceListSplitLower();
        if (tsUpper != null) {
            // Scaling is recomputed on each draw, before any chart bounds are read, so trace
            // positions match the current view size.
            S.charts().setScaling(heightWin, widthWin);
            if (tsLower == null) {
                drawGraticule(canvas, tsUpper[0]);
                drawChart(canvas, tsUpper);
            } else {
                // Each grid uses the first trace of its list for bounds, so the other traces in
                // that list are expected to share them.
                drawGraticule(canvas, tsUpper[0]);
                drawGraticule(canvas, tsLower[0]);
                // The separator sits 8 px below the upper chart and is inset 20 px from each side.
                canvas.drawLine(tsUpper[0].chartLeft + 20, tsUpper[0].chartBottom + 8, tsUpper[0].chartRight - 20, tsUpper[0].chartBottom + 8, spacerPaint);
                drawChart(canvas, tsLower);
                // The upper traces are painted last, after the lower chart.
                drawChart(canvas, tsUpper);
            }
        }
    }

    private void drawGraticule(Canvas canvas, TraceStructure ts) {
        // DIVS + 1 lines are drawn each way, so the outermost lines border the chart area.
        for (int i = 0; i <= TraceStructure.DIVS; i++) {
            canvas.drawLine(ts.chartLeft, ts.getGraticuleY(i), ts.chartRight, ts.getGraticuleY(i), graticulePaint);
            canvas.drawLine(ts.getGraticuleX(i), ts.chartTop, ts.getGraticuleX(i), ts.chartBottom, graticulePaint);
        }
    }

    private void drawChart(Canvas canvas, TraceStructure[] tsList) {

        // Analyse which to draw
        for (TraceStructure ts : tsList) {

            // Only if enabled
            if (ts.isEnabled) {
                paint.setColor(MonitorChartFragment.getTraceColor(ts.mapIndex));
                float xPos = ts.chartRight;
                // Starting at the right edge, maxPoints segments each xStep wide are drawn
                // leftwards, each from getY to getYafterDecrement, after resetForDraw prepares the
                // trace.
                ts.resetForDraw();
                for (int i = 1; i <= S.charts().maxPoints; ++i) {
                    canvas.drawLine(xPos, ts.getY(), xPos - ts.xStep, ts.getYafterDecrement(), paint);
                    xPos -= ts.xStep;
                }
            }
        }
        // The icon spans 10 to 60 dp from the left and from the bottom, a 50 dp square; since this
        // runs per drawChart call, with two charts it is drawn twice in the same place.
        if (iconLowerLeft != null) {
            iconLowerLeft.setBounds((int) (10 * App.dp), (int) (heightWin - 60 * App.dp), (int) (60 * App.dp), (int) (heightWin - 10 * App.dp));
            iconLowerLeft.draw(canvas);
        }
    }
}
