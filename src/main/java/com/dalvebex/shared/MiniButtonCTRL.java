/*
 * Draws a mini button as a cyan-outlined square around its centre, with the title and key text
 * inside, and dims it with a half-transparent black layer when it is disabled. Its layout fields,
 * text helpers and touch handling come from MiniSelectCTRL.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

public class MiniButtonCTRL extends MiniSelectCTRL {
    public MiniButtonCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.appCyan));
        paint.setStyle(Paint.Style.STROKE);
        // Each side lies 37 dp from the centre, which makes a 74 dp square.
        canvas.drawRect(
                centerWin.x-App.dp*37,
                centerWin.y-App.dp*37,
                centerWin.x+App.dp*37,
                centerWin.y+App.dp*37,
                paint);
        drawTitleText(canvas);
        drawTextCentered(canvas,key,false);
        if(!enabled) {
            // Alpha 128 over the whole view dims everything drawn before it, so this must come
            // last.
            paint.setARGB(128, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, widthWin, heightWin, paint);
        }
    }
/**
 * This override does nothing and does not call super, so no visibility handling from
 * MiniSelectCTRL or View runs for buttons.
 */
@Override
public void onWindowVisibilityChanged (int visibility) {
}
// ----------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Touches go to the parent's superOnTouchEvent, bypassing MiniSelectCTRL's own
        // onTouchEvent.
        return super.superOnTouchEvent(event);
    }
 }
