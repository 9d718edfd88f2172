/*
 * A fixed-size control that shows one parameter, looked up by key from S.globals(), as its
 * formatted value inside an outlined box, and opens BigListActivity for that key when a touch is
 * released.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class WideSelectCTRL extends MiniSelectCTRL {

    public WideSelectCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs from the parent are ignored: the size always comes from the
        // wide_select dimensions, and the centre is kept in centerWin.
        widthWin = (int)getResources().getDimension(R.dimen.wide_select_width);
        heightWin = (int)getResources().getDimension(R.dimen.wide_select_height);
        centerWin.x = widthWin / 2;
        centerWin.y = heightWin / 2;
        setMeasuredDimension(widthWin, heightWin);
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        //draw graph for param

        ParameterStructure ps = S.globals().getParameter(key);

        // An unknown key draws "---" and no outline.
        if (ps==null) {
            drawTextCentered(canvas, "---", false);
        } else {

            // The outline and value are drawn only when the parameter has both a minimum and a
            // maximum.
            if(ps.minVal()== null || ps.maxVal() == null) {
                drawTextCentered(canvas, "noMinMax", false);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(1, 1, widthWin, heightWin, paint);
                drawTextCentered(canvas, ""+ ps.getFormattedValue().toUpperCase(), false);
            }
        }
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        // Only ACTION_UP opens the list, but returning true for every event, including
        // ACTION_DOWN, is what makes Android deliver the later UP to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Intent i = new Intent(getContext(), BigListActivity.class);
            i.putExtra("key", key);
            getContext().startActivity(i);
        }
        return true;
    }


}
