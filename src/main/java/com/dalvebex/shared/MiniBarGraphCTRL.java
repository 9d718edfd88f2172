/*
 * Draws a row of red blocks for a value clamped to 0..100. A dark red full row is drawn as the
 * background, then bright red blocks up to the value's cutoff go on top. setValue stores the value
 * and schedules a redraw. onMeasure fixes the size to the mini control dimensions that onDraw uses
 * for its geometry.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

/**
 * Mini control which shows a value as a series of bars
 */
public class MiniBarGraphCTRL extends View {
    private static final int BAR_COUNT=8;
    /**
     * BORDER trims this fraction of the width from each side; TOP_BORDER places the row's top as a
     * fraction of the height.
     */
    private static final float BORDER     =0.3f;
    private static final float TOP_BORDER =0.3f;
    private static final float BAR_HEIGHT   =0.15f;

    // calc
    private int heightWin;
    private int widthWin;

    private static final Paint paint = new Paint();
    // init
    private double val;   // value to show
    // ----------------------------------------------------------------------
    public MiniBarGraphCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        App.ensureDpIsSet(context);
    }
    // ----------------------------------------------------------------------
    public void setValue(double v) {
        if( v<0)v=0;
        // Out-of-range input is clamped: -5 becomes 0 and 250 becomes 100.
        val=v>100?100:v;
        // postInvalidate may be called from any thread, not only the UI thread.
        postInvalidate();
    }
    // ----------------------------------------------------------------------
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthWin  = (int) getResources().getDimension(R.dimen.mini_ctrl_width);
        heightWin = (int) getResources().getDimension(R.dimen.mini_ctrl_height);
        setMeasuredDimension(widthWin,heightWin);
    }
    // ----------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        // For a width of 100 the row runs from x = 30 to x1 = 70.
        float x = BORDER*widthWin;          // from
        float x1= widthWin-BORDER*widthWin; // to
        float y=TOP_BORDER*heightWin;
        float y1=y+BAR_HEIGHT*widthWin;

        paint.setColor(Color.rgb(75,0,0));
        drawBarSeries(canvas,x,y,x1,y1, UI.map(100, 0, 100, x, x1));

        paint.setColor(Color.rgb(250,0,0));
        // Both series use the same geometry and differ only in the cutoff, so the bright blocks
        // sit exactly over the dark ones.
        drawBarSeries(canvas,x,y,x1,y1, UI.map(val, 10, 100, x, x1));
    }
    // ----------------------------------------------------------------------
    private void drawBarSeries(Canvas canvas, float x, float y, float x1, float y1,double barVal) {
        // With a width of 100: step = 40/8 = 5 and each block is 4 wide, which leaves a 1 px gap.
        float step=(x1-x)/BAR_COUNT;
        float blockWidth=step*0.8f;
        // n walks the blocks' left edges from x while n < x1+step, and a block is drawn only where
        // barVal is beyond its left edge. For example, a cutoff of 52 draws the blocks starting at
        // 30, 35, 40, 45 and 50.
        for(float n=x;n<x1+step;n+=step) {
            if(barVal>n) {
                canvas.drawRect(n, y, n + blockWidth, y1, paint);
            }
        }
    }
}
