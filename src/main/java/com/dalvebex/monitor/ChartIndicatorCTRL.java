/*
 * Draws a fixed-size square showing one trace's current value, its label on up to two lines, and
 * its scale per division, all in the trace's chart colour. setTrace binds the trace and hides the
 * view when it is null. Each tap release flips the trace's enabled flag, which redraws this
 * indicator at half opacity and makes ChartView skip that trace.
 */
package com.dalvebex.monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.TraceStructure;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

/**
 * Shows the value, label and scale of a trace; a tap toggles the trace.
 */

public class ChartIndicatorCTRL extends View {

    private TraceStructure ts;
    /**
     * Shared by every instance, so each onDraw sets colour, alpha, typeface and size before
     * drawing rather than relying on earlier values.
     */
    private static final Paint paint = new Paint();
    private int sizeWin;

    public ChartIndicatorCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrace(TraceStructure ts) {
        this.ts = ts;
        if (ts == null) setVisibility(GONE);
        else setVisibility(VISIBLE);
        postInvalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always 100 dp square whatever the parent offers; sizeWin is kept in pixels
        // for centring each line.
        sizeWin = (int) (100 * App.dp);
        setMeasuredDimension(sizeWin, sizeWin);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (ts != null) ts.isEnabled = !ts.isEnabled;
            invalidate();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int y;
        if (ts != null) {
            paint.setColor(MonitorChartFragment.getTraceColor(ts.mapIndex));
            // Disabled traces draw at alpha 0x80, about half opacity.
            paint.setAlpha(ts.isEnabled ? 0xff : 0x80);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            float textSize = getResources().getDimension(R.dimen.chart_indicator_text_val);
            paint.setTextSize(textSize);
            // Baselines are in dp and scaled in drawTextLine: value at 25, label lines at 45 and
            // 65, scale at 85; with a one-line label the scale moves up to 65.
            y = 25;
            drawTextLine(canvas, y, "" + ts.getValueWithUnits());

            paint.setTextSize(textSize * 0.8f);
            // The label is wrapped by UI.splitStr and upper-cased; only the first two resulting
            // lines are drawn.
            String[] s = UI.splitStr(14, ts.getLabel()).toUpperCase().split("\n");
            y += 20;
            drawTextLine(canvas, y, "" + s[0]);

            if (s.length > 1) {
                y += 20;
                drawTextLine(canvas, y, "" + s[1]);
            }
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            y += 20;
            drawTextLine(canvas, y, ts.scale + "/Divs");
        }
    }

    private void drawTextLine(Canvas canvas, int y, String text) {
        // Centres the text: with App.dp at 2 the view is 200 px wide, so a 60 px string starts at
        // 100 - 30 = 70.
        float x = sizeWin / 2 - paint.measureText(text) / 2;
        canvas.drawText(text, x, y * App.dp, paint);
    }
}
