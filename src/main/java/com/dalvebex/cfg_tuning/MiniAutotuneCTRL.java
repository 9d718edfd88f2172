package com.dalvebex.cfg_tuning;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Square button that starts or cancels autotune and shows its progress. It is dimmed while not
 * logged on.
 */
public class MiniAutotuneCTRL extends View {
    protected static final String START = "START";
    protected static final float BOX_SZ = 37;
    protected static final Paint paint = new Paint();

    protected int widthWin, heightWin;
    protected Point centerWin = new Point();
    private String btnText; // Shows as 'START' or 'nn%'
    private boolean cancelTimer = false;

    public MiniAutotuneCTRL(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Intercept touch screen events
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP)
            if (S.globals().isLoggedOn()) {
                // The label doubles as the state. START means idle, and any percentage means a run
                // is in progress, so a tap cancels it.
                if (btnText.equals(START)) {
                    S.comms().startOrStopAutotune(true);
                    // Each start clears cancelTimer, which hiding the view may have left set with
                    // no poller running, and creates a new poller.
                    cancelTimer = false;
                    new WaitThread().start();   // Gets the %age from the comms thread
                } else {
                    S.comms().startOrStopAutotune(false);
                    // The running WaitThread leaves its loop after its current 500 ms sleep.
                    cancelTimer = true;
                    btnText = START;
                }
            }
        // Redraws on every touch action, not only ACTION_UP, and always consumes the event.
        postInvalidate();
        return true;
    }

    /**
     * Intercept change in visibility
     */
    @Override
    public void onWindowVisibilityChanged(int v) {
        if (v == View.VISIBLE) btnText = START;
        if (v == View.GONE) {
            // Hiding the view stops autotune and the progress poller.
            S.comms().startOrStopAutotune(false);
            cancelTimer = true;
        }
    }

    /**
     * Get the drawing size from the XML layout rather than the actual paint size (which is defined
     * if the view scales to fill its container).
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text allowance lifts the button centre above the middle. For example, with dp 2 the
        // centre sits 20 px above half height.
        final int TXT_HEIGHT = Math.round(10 * App.dp);
        this.widthWin = (int) getResources().getDimension(R.dimen.mini_ctrl_width);
        this.heightWin = (int) getResources().getDimension(R.dimen.mini_ctrl_height);
        centerWin.x = widthWin / 2;
        centerWin.y = (heightWin / 2) - TXT_HEIGHT;
        setMeasuredDimension(widthWin, heightWin);
    }

    /**
     * Draw the autotune button
     */
    @Override
    public void onDraw(Canvas g) {
        // Draw the button outline
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The box spans BOX_SZ dp either side of the centre, e.g. a 74 dp square.
        float x1 = centerWin.x - BOX_SZ * App.dp;
        float y1 = centerWin.y - BOX_SZ * App.dp;
        float x2 = centerWin.x + BOX_SZ * App.dp;
        float y2 = centerWin.y + BOX_SZ * App.dp;
        g.drawRect(x1, y1, x2, y2, paint);

        // Draw the button text
        drawTextCentered(g, btnText);

        // Draw a filled inactive panel if not logged in
        if(!S.globals().isLoggedOn()) {
            // Half-transparent black over the whole view. Touches are already ignored while logged
            // off.
            paint.setARGB(128, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            g.drawRect(0, 0, widthWin, heightWin, paint);
        }
    }

    /**
     * Draw text centered around the center of the control
     */
    protected void drawTextCentered(Canvas g, String msg) {
        paint.setColor(this.getResources().getColor(R.color.appCyan));
        paint.setTextSize(this.getResources().getDimension(R.dimen.mini_knob_text_name));
        Rect bounds = new Rect();
        paint.getTextBounds(msg, 0, msg.length(), bounds);
        float textX = centerWin.x - (bounds.width() / 2);
        float textY = centerWin.y + (bounds.height() / 2);
        g.drawText(msg, textX, textY, paint);
    }

    /**
     * This thread runs whilst autotune is active, and updates the button with the progress.
     */
    private class WaitThread extends Thread {
        public void run() {
            // Polls every 500 ms. The label is the raw float, e.g. 3 of 8 shows "37.5%".
            while (!cancelTimer) {
                if (S.globals().slfProgressMax > 0) {   // Max value could be zero at first call
                    float pc = (((float) S.globals().slfProgress / (float) S.globals().slfProgressMax) * 100f);
                    btnText = (pc + "%");
                }
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                }
                // Reset the button at the end of autotuning
                if (S.globals().slfOperation == 0) {
                    btnText = START;
                    cancelTimer = true;
                }
                postInvalidate();
            }
            // Reset so the next WaitThread is not stopped at once.
            cancelTimer = false;
        }
    }
}
