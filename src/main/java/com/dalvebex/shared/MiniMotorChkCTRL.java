/*
 * A two-state motor switch built on the select control: it reuses the parent's receivers, sizing
 * and title drawing, but keeps its own speed and draws ON/OFF with two dots instead of a value and
 * dot row. The constructor sends speed 0 for key, each released tap flips between 0 and ON_SPEED,
 * and the drawn state follows mSpeed rather than the parameter's stored value.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class MiniMotorChkCTRL extends MiniSelectCTRL{

    /**
     * Toggled here between 0 and ON_SPEED; it starts at 0, matching the value the constructor
     * sends.
     */
    int mSpeed = 0;
    static final int ON_SPEED = 9;

    public MiniMotorChkCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Turn off motor on startup.
        S.comms().changeValueAbsolute(0, key);
    }


    @Override
    public void onDraw(final Canvas canvas) {

        //Draw large box.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(centerWin.x-BOX_SZ*App.dp, centerWin.y-BOX_SZ*App.dp, centerWin.x+BOX_SZ*App.dp, centerWin.y+BOX_SZ*App.dp, paint);

        //Text name.
        drawTitleText(canvas);

        //Draw On Off.
        String sOnOff = "OFF";
        if(mSpeed != 0){
            sOnOff = "ON";
        }
        drawTextCentered(canvas, sOnOff, false);

        //Draw two dots.
        drawCircle(canvas, 1, 0, mSpeed == 0);
        drawCircle(canvas, 1, 1, mSpeed != 0);

    }

    void drawCircle(Canvas canvas, int numOfDots, int dotNum, boolean fill){
        if(fill){
            paint.setColor(getResources().getColor(R.color.appCyan));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }else{
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
        }
        // Centers numOfDots+1 dots on centerWin.x: with numOfDots 1, dp 1 and center 50, leftDot
        // is 46 and the dots sit at 46 and 54.
        float leftDot = centerWin.x - numOfDots*DOT_SP*App.dp/2;
        canvas.drawCircle(leftDot + dotNum*DOT_SP*App.dp, DOT_Y*App.dp, Math.round(3*App.dp), paint);
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        //During release of touch.
        if(event.getAction() == MotionEvent.ACTION_UP) {

            ParameterStructure ps = S.globals().getParameter(key);
            if ( ps != null && enabled ) {

                // There is no invalidate here; the redraw relies on the parent's receiver for
                // broadcasts named by key.
                mSpeed = mSpeed == 0 ? ON_SPEED : 0;

                S.comms().changeValueAbsolute(mSpeed, key);
            }

        }

        return true;
    }
}
