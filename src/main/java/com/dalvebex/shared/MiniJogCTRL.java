/*
 * A MiniSelectCTRL that draws no dots and opens MappingJogActivity for its key when a touch ends.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvebex.cfg_dual_op.MappingJogActivity;

public class MiniJogCTRL extends MiniSelectCTRL {
    public MiniJogCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // keyChart is derived from the key as the parent constructor left it.
        keyChart=UI.getChartNameFor(key);
    }
    // ----------------------------------------------------------------------
    @Override protected void drawDots(Canvas canvas) {
    }
    // ----------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every event returns true so the gesture stays with this view and ACTION_UP arrives.
        // Unlike MiniKnobCTRL, there is no enabled check.
        if(event.getAction()==MotionEvent.ACTION_UP) {
            Intent i = new Intent(getContext(), MappingJogActivity.class);
            i.putExtra("key",key);            // pass parameter name
            getContext().startActivity(i);
        }
        return true;
    }
}
