/*
 * A fixed-size tile shows one parameter, looked up by key, as a boxed value with a row of dots
 * marking its step position, and advances that value by one step on each released tap. While the
 * window is visible it keeps receivers on the application context: broadcasts named by key, and
 * "onAddValues" when keyChart is set, only invalidate the tile, and "onConnectionStatusChanged"
 * re-requests the value. saveType chooses between requesting the value on show and reconnect
 * ("default") and persisting settings after each tap. One static Paint serves every instance, so
 * drawing routines set their colors before drawing.
 */
package com.dalvebex.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

//This mini control cycles through all possible values. Pass in the status led key and chart key.
public class MiniSelectCTRL extends View {

    //Globals
    protected ParameterChangeReceiver receiver;
    /**
     * Receivers are created on each VISIBLE, replacing any still registered, and unregistered on
     * GONE.
     */
    protected ChartChangeReceiver chartReceiver;
    /**
     * Read from android:tag; it is both the parameter lookup key and the broadcast action the
     * value receiver listens for.
     */
    protected String key;
    /**
     * Read from android:text; a "\n" in it splits the title into the two lines drawTitleText
     * places under the box.
     */
    protected String textTitle;
    protected int widthWin, heightWin;
    /**
     * Set in onMeasure to the horizontal middle and to the vertical middle raised by 10dp, leaving
     * room for the title; the box, value text and dots are placed around it.
     */
    protected Point centerWin = new Point();
    /**
     * Mirrors setEnabled; when false, taps are ignored and onDraw covers a tile that has both
     * bounds with a half-transparent black overlay.
     */
    protected boolean enabled = true;
    /**
     * When set, the chart parameter of that name is drawn as a graph inside the box, and
     * "onAddValues" broadcasts also trigger redraws.
     */
    protected String keyChart = null;
    /**
     * A missing attribute becomes "default", so the equals calls in onTouchEvent and
     * requestParameter never see null.
     */
    private String saveType;
    private NewConReceiver receiverCon;

    //Globals static.
    protected static final Paint paint = new Paint();
    /**
     * These are in dp and are multiplied by App.dp where drawn: the height of the dot row, the
     * spacing between dot centers and half the box side.
     */
    protected static final float DOT_Y = 70;
    protected static final float DOT_SP = 8;
    protected static final float BOX_SZ = 37;

    public MiniSelectCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);

        key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        textTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");

        TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.CTRL_Extras);

        saveType = a.getString(0);
        if(saveType == null){
            saveType = "default";
        }

        a.recycle();
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {

        //On release of button.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            //Get the parameter.
            ParameterStructure ps = S.globals().getParameter(key);
            if (ps != null && enabled) {
                // Steps up by mul(ps). Past maxVal it wraps to minVal, or to 0 with no minimum; with
                // no maximum it keeps stepping up. Example: max 100, min 0, step 15 gives
                // 0,15,...,90, then 0.
                double newVal = ps.getValue() + mul(ps);

                // With a minimum, the cycle restarts from it but still steps from the current
                // value: max 31, min 5, step 8 gives 5, 13, 21, 29, then 37 exceeds 31 and the
                // value returns to 5.
                if( ps.maxVal() == null || newVal <= ps.maxVal() ){
                    //Increase parameter.
                    S.comms().changeValueAbsolute(newVal, key);
                }else{
                    double nextVal = 0;
                    if(ps.minVal() != null){
                        nextVal = ps.minVal();
                    }
                    //Reset parameter.
                    S.comms().changeValueAbsolute(nextVal , key);
                }

                Dbg.log(key + " set to" + S.comms().getSafeParameterVal(key));
                // Non-default controls persist settings and keyframes after every change; default
                // ones instead re-request their value on show and on reconnect.
                if(!saveType.equals("default")) {
                    //Don't persist on default.
                    S.comms().tl().persistSettingsAndKeyframes();
                }
            }
        }

        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view, so ACTION_UP is seen.
        return true;
    }

    /**
     * Runs View's own touch handling, bypassing this class's stepping and any subclass override.
     */
    public boolean superOnTouchEvent(@NonNull final MotionEvent event){
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean en){

        super.setEnabled(en);
        enabled = en;

        invalidate();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility){
        // Receivers go on the application context, so they outlive the view unless GONE is seen.
        // INVISIBLE leaves them registered; a later VISIBLE releases them before registering anew.
        if(visibility == VISIBLE) {
            onWindowVisibilityChanged(GONE);
            if (keyChart != null) {
                IntentFilter chartFilter = new IntentFilter("onAddValues");
                chartReceiver = new ChartChangeReceiver();
                getContext().getApplicationContext().registerReceiver(chartReceiver, chartFilter);
            }
            IntentFilter filter = new IntentFilter(key);
            receiver = new ParameterChangeReceiver();
            getContext().getApplicationContext().registerReceiver(receiver, filter);
            receiverCon = new NewConReceiver();
            getContext().getApplicationContext().registerReceiver(receiverCon, new IntentFilter("onConnectionStatusChanged"));
            //On create, get button.
            requestParameter();
        }
        if(visibility == GONE) {
            if(receiver != null)
                getContext().getApplicationContext().unregisterReceiver(receiver);
            if(chartReceiver != null)
                getContext().getApplicationContext().unregisterReceiver(chartReceiver);
            if(receiverCon != null)
                getContext().getApplicationContext().unregisterReceiver(receiverCon);
            // Nulled so that a second GONE, or the GONE issued at the start of VISIBLE, does not
            // unregister them twice.
            receiver = null;
            chartReceiver = null;
            receiverCon = null;
        }
    }

    /**
     * Only "default" controls send a change of 0 on key to ask for the current value; others send
     * nothing.
     */
    private void requestParameter(){
        if(saveType.equals("default")) {
            //Request parameter.
                S.comms().changeValue(0L, key);
        }
    }

    @Override
    public void onMeasure(int w, int h) {
        // The measure spec is ignored: the size always comes from the mini_ctrl dimensions.
        final int TXT_HEIGHT = Math.round(10*App.dp);
        widthWin = (int)getResources().getDimension(R.dimen.mini_ctrl_width);
        heightWin = (int)getResources().getDimension(R.dimen.mini_ctrl_height);

        centerWin.x = widthWin/2;
        centerWin.y = heightWin/2-TXT_HEIGHT;

        setMeasuredDimension(widthWin, heightWin);
    }

    @Override
    public void onDraw(final Canvas canvas) {

        //Draw large box.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(centerWin.x-BOX_SZ*App.dp, centerWin.y-BOX_SZ*App.dp, centerWin.x+BOX_SZ*App.dp, centerWin.y+BOX_SZ*App.dp, paint);

        //Text name.
        drawTitleText(canvas);

        //Text min max.
        ParameterStructure ps = S.globals().getParameter(key);

        // The states are "---" while the parameter is unknown and "noMinMax" when either bound is
        // missing, because drawDots needs both; otherwise the graph, value, dots and overlay are
        // drawn.
        if( ps == null ){
            drawTextCentered(canvas, "---", false);
        }else if(ps.minVal() != null && ps.maxVal() != null) {

            if(keyChart != null) {
                //Get chart value.
                ParameterStructure psC = S.globals().getParameter(keyChart);
                if(psC == null){
                    drawTextCentered(canvas, "chart err", false);
                    Dbg.log("Failed to find chart named " + keyChart);
                }else {
                    //Draw the graph.
                    UI.drawGraph(canvas, (float) psC.getValue(), paint, centerWin, BOX_SZ, key);
                }
            }


            //Draw Formatted Text
            drawTextCentered(canvas, "" + ps.getFormattedValue().toUpperCase(), true);

            //Draw dots.
            drawDots(canvas);

            // The overlay is drawn last so it dims everything under it, and it is reached only
            // when both bounds exist.
            if(!enabled){
                paint.setARGB(128,0,0,0);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, widthWin, heightWin, paint);
            }
        }else{
            drawTextCentered(canvas, "noMinMax", false);
        }
    }

    protected void drawTitleText(Canvas canvas){
        String[] txtLines = textTitle.split("\n"); //Split the two lines from XML resource.

        paint.setColor(getResources().getColor(R.color.miniCtrlText));
        paint.setTextSize(getResources().getDimension(R.dimen.mini_knob_text_name));

        Rect bounds = new Rect();
        paint.getTextBounds("Xy", 0, "Xy".length(), bounds);

        float x,y,y2;

        //Line 2
        y2 = heightWin - 3*App.dp;
        //Line 1
        y = heightWin - bounds.height() *1.4f;
        paint.getTextBounds(txtLines[0], 0, txtLines[0].length(), bounds);
        x = centerWin.x - (bounds.width()/2);
        canvas.drawText(txtLines[0], x, y , paint);

        //Line two.
        if (txtLines.length>1 ) {
            paint.getTextBounds(txtLines[1], 0, txtLines[1].length(), bounds);
            x = centerWin.x - (bounds.width() / 2);
            canvas.drawText(txtLines[1], x, y2, paint);
        }
    }

    protected void drawDots(Canvas canvas){
        //Draw the dots.

        //Get parameter.
        ParameterStructure ps = S.globals().getParameter(key);

        if(ps == null) {
            return;
        }

        //Dots.
        float numOfDots = (float)((ps.maxVal()-ps.minVal())/mul(ps));
        float leftDot = centerWin.x - numOfDots*DOT_SP*App.dp/2;

        for(float x=0; x<= numOfDots; ++x) {

            //Draw select points.
            double valPos = ps.getValue();
            if(ps.minVal() != null) {
                valPos -= ps.minVal();
            }

            // This is an exact float comparison: value 45 with min 0 and step 15 gives 3 and fills
            // dot 3, and a value off the step grid fills no dot.
            if(x == (valPos /mul(ps))) {
                paint.setColor(getResources().getColor(R.color.appCyan));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }else {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawCircle(x * DOT_SP * App.dp + leftDot, DOT_Y * App.dp, Math.round(3 * App.dp), paint);
        }
    }

    protected void drawTextCentered(Canvas canvas, String text, boolean doubleLine){
        float x,y;
        paint.setColor(getResources().getColor(R.color.appCyan));
        paint.setTextSize(getResources().getDimension(R.dimen.mini_knob_text_name));

        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();

        // Splits at the first space only, so "12 MS" shows "12" above "MS"; text without a space
        // falls back to a single line.
        if(doubleLine && text.contains(" ")) {

            int spacePos = text.indexOf(" ");
            String s1 = text.substring(0, spacePos);
            String s2 = text.substring(spacePos + 1);

            paint.getTextBounds(s1, 0, s1.length(), bounds1);
            paint.getTextBounds(s2, 0, s2.length(), bounds2);

            x = centerWin.x - (bounds1.width()/2);
            float x2 = centerWin.x - (bounds2.width()/2);

            float spacing = 2.5f*App.dp;
            // The first baseline sits 2.5dp above the center and the second one line height plus
            // 2.5dp below it, so the pair straddles centerWin.y.
            y = centerWin.y - spacing;
            float y2 = centerWin.y + bounds2.height() + spacing;

            canvas.drawText(s1, x, y, paint);
            canvas.drawText(s2, x2, y2, paint);

        }else{
            paint.getTextBounds(text, 0, text.length(), bounds1);
            x = centerWin.x - (bounds1.width()/2);
            // The baseline is half the measured height below the center, which centers the text
            // vertically.
            y = centerWin.y + (bounds1.height()/2);

            canvas.drawText(text, x, y, paint);
        }
    }

    //This will return the step multiple for the parameter, based on its maximum value.
    private int mul(ParameterStructure ps){
        // Steps by maximum: above 60 gives 15, above 39 gives 10, above 30 gives 8, else (or with
        // no maximum) 1.
        int rVal = 1;

        if(ps == null || ps.maxVal() == null){
            return rVal;
        }

        // The comparisons are strict: max 60 gives 10, max 39 gives 8 and max 30 gives 1.
        if(ps.maxVal() > 60){
            rVal = 15;
        }else if(ps.maxVal() > 39){
            rVal = 10;
        }else if(ps.maxVal() > 30){
            rVal = 8;
        }else{
            rVal = 1;
        }

        return rVal;
    }



    /**
     * Redraws on any broadcast named by key; onDraw looks the value up again.
     */
    private class ParameterChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent in){
            MiniSelectCTRL.this.invalidate();
        }
    }

    /**
     * Redraws when chart values are added; it is registered only while keyChart is set.
     */
    private class ChartChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent in){
            MiniSelectCTRL.this.invalidate();
        }
    }

    /**
     * On a connection status change it re-requests the value, which only default controls do.
     */
    private class NewConReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent in){
            //This will need to ask for data.
            requestParameter();
        }
    }
}
