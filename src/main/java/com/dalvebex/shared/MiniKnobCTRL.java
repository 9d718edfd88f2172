/*
 * Draws a fixed-size knob that shows one parameter's value as a cyan arc over a white 270-degree
 * track, with the formatted value in the middle and a title underneath. Tapping it opens
 * BigKnobActivity with the parameter key and save type. The key comes from the tag attribute and
 * the save type from the CTRL_Extras styleable. While the window is visible, two broadcast
 * receivers are registered: one listens for the key and redraws, and one listens for connection
 * changes and either requests a value or redraws. onDraw reads the value from S.globals(), or from
 * the time-lapse settings for that save type.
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
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Mini knob control which shows a parameter value with an arc
 */
public class MiniKnobCTRL extends View {
    /**
     * The radius is this fraction of half the height: a height of 100 gives 30.
     */
    private final static float RADIUS_MUL=0.6f;
    /**
     * All knobs share one Paint, so each draw step sets the colour, size and style it needs first.
     */
    private static final Paint paint = new Paint();
    // parameter used
    private String key;
    private String saveType;
    // receiver
    private ParameterChangeReceiver receiver;
    private NewConReceiver receiverCon;
    // init
    private String textTitle; // title
    private Point centerWin=new Point();
    private Point angleEnd =new Point();
    // calc
    private float angle;
    private float radius;
    private int heightWin;
    private int widthWin;
    // ----------------------------------------------------------------------
    public MiniKnobCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        key       = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        // Without a tag the key is "---", and that string is then used as both the broadcast
        // action and the parameter lookup.
        if(key==null)key="---";
        textTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // get saving type
        TypedArray typedArray= getContext().obtainStyledAttributes(
                attrs, R.styleable.CTRL_Extras);
                saveType=typedArray.getString(0);
        // An unset save type becomes "default", which makes the view ask S.comms() for the value.
        if(saveType==null)saveType="default";
        typedArray.recycle();
    }
    // ----------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A disabled knob still consumes touches but never opens the big knob screen.
        if(!isEnabled())return true;
        // Returning true for every event, ACTION_DOWN included, keeps the gesture with this view
        // so ACTION_UP is delivered.
        if(event.getAction()==MotionEvent.ACTION_UP) {
            Intent i = new Intent(getContext(), BigKnobActivity.class);
            i.putExtra("key",key);            // pass parameter name
            i.putExtra("saveType",saveType);  // pass saving type
            getContext().startActivity(i);
        }
        return true;
    }
    // ----------------------------------------------------------------------
    @Override
    public void onWindowVisibilityChanged (int visibility) {
        if(visibility==View.VISIBLE) {
            // Unregisters any receivers from an earlier show before new ones are made, so repeated
            // visibility changes never stack registrations.
            onWindowVisibilityChanged(View.GONE);
            // register receiver
            receiver = new ParameterChangeReceiver();
            // Both receivers go on the application context, so they must be unregistered through
            // it too. A new pair replaces the old one each time the view becomes visible.
            getContext().getApplicationContext().registerReceiver(receiver, new IntentFilter(key));

            receiverCon = new NewConReceiver();
            getContext().getApplicationContext().registerReceiver(receiverCon, new IntentFilter("onConnectionStatusChanged"));

            // A default knob calls changeValue(0L, key) so that a real value is shown. Other save
            // types read their value directly in onDraw, so a redraw is enough.
            if(saveType.equals("default")) {
                S.comms().changeValue(0L, key); // need this to show a real value
            }else {
                postInvalidate();
            }
        }
        // Only GONE unregisters the receivers; INVISIBLE leaves them in place.
        if(visibility==View.GONE) {
            if (receiver != null)getContext().getApplicationContext().unregisterReceiver(receiver);
            if (receiverCon != null)getContext().getApplicationContext().unregisterReceiver(receiverCon);
            receiver = null;
            receiverCon = null;
        }
    }
    // ----------------------------------------------------------------------
    @Override
    public void setEnabled(boolean en) {
        super.setEnabled(en);
        // Redraws so the dimming layer appears or disappears at once.
        invalidate();
    }
    // ----------------------------------------------------------------------
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int TXT_HEIGHT = Math.round(10 * App.dp);
        widthWin  = (int) getResources().getDimension(R.dimen.mini_ctrl_width);
        heightWin = (int) getResources().getDimension(R.dimen.mini_ctrl_height);

        centerWin.x=widthWin/2;
        // The knob's centre sits 10 dp above the middle to leave room for the title lines at the
        // bottom.
        centerWin.y=heightWin/2-TXT_HEIGHT;
        radius=(heightWin/2)*RADIUS_MUL;
        // The measure specs are ignored; every knob takes the fixed mini control size.
        setMeasuredDimension(widthWin,heightWin);
    }
    // ----------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        // The title is drawn first, so it still shows when the value cannot be.
        drawTitleText(canvas);
        // calc
        ParameterStructure ps=null;
        if(saveType.equals("TimeLapseTargetClipLength")) {
            // get data from TL
            float v=(float)Math.rint(S.comms().tl().getSettings().getTargetClipLength());
            ps= new ParameterStructure(v, 0, 0, 0, 0, false, 1.0f, "%1.0f", "s", 0, 0, 1.0, 120.0, "");
        }else {
            ps = S.globals().getParameter(key);
        }
        // An unknown key or a logged-off state shows "---". This early return also skips the
        // dimming layer.
        if(ps==null||!S.globals().isLoggedOn()) {
            drawTextCentered(canvas,"---");
            return;
        }
        // A parameter without both bounds cannot be placed on the arc.
        if((ps.minVal()==null||ps.maxVal()==null)) {
            drawTextCentered(canvas,"noMinMax");
            return;
        }
        // any parameter
        String formattedVal = ps.calculateFormattedValue(ps.getValue());
        drawTextCentered(canvas,formattedVal);
        // draw Oval
        mapArc(
                (float) ps.getValue(),
                ps.minVal().floatValue(),
                ps.maxVal().floatValue(), 135, 405);
        // The white track runs 270 degrees clockwise from lower left to lower right, leaving the
        // bottom open.
        drawArc(canvas,135,405,Color.WHITE);
        // draw active
        drawArc(canvas,135, angle, getResources().getColor(R.color.appCyan));
        // A filled dot of radius 3 dp marks the end of the active arc.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(angleEnd.x,angleEnd.y,Math.round(3*App.dp),paint);

        // The dimming layer goes last so it covers the title, the value and the arc.
        if(!isEnabled()) {
            paint.setARGB(128, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, widthWin, heightWin, paint);
        }
    }
    // ----------------------------------------------------------------------
    /**
     * draw title text at the bottom of the window
     */
    private void drawTitleText(Canvas canvas) {
        // textTitle must be set, since it is split directly. Only the first two lines are drawn;
        // any further lines are ignored.
        String[] txtLines = textTitle.split("\n");
        paint.setColor(getResources().getColor(R.color.miniCtrlText));
        paint.setTextSize(getResources().getDimension(R.dimen.mini_knob_text_name));
        Rect bounds = new Rect();
        paint.getTextBounds("Xy", 0, "Xy".length(), bounds);
        // The second line's baseline is 3 dp above the bottom, and the first line's is 1.4 heights
        // of "Xy" above the bottom.
        float y2 = heightWin - App.dp*3;
        float y1 = heightWin - bounds.height()*1.4f;
        paint.getTextBounds(txtLines[0], 0, txtLines[0].length(), bounds);
        float x1 = centerWin.x -bounds.width()/2;
        canvas.drawText(txtLines[0], x1, y1, paint);
        if(txtLines.length>1) {
            paint.getTextBounds(txtLines[1], 0, txtLines[1].length(), bounds);
            float x2 = centerWin.x -bounds.width()/2;
            canvas.drawText(txtLines[1], x2, y2, paint);
        }
    }
    // ----------------------------------------------------------------------
    private void drawTextCentered(Canvas canvas,String text) {
        paint.setColor(getResources().getColor(R.color.appCyan));
        paint.setTextSize(getResources().getDimension(R.dimen.mini_knob_text_val));
        Rect bounds = new Rect();
        paint.getTextBounds(text,0,text.length(),bounds);
        float x = centerWin.x -bounds.width() /2;
        // Adding half the text height to the baseline centres the text roughly on the knob's
        // centre.
        float y = centerWin.y +bounds.height()/2;
        canvas.drawText(text,x,y,paint);
    }
    // ----------------------------------------------------------------------
    private void drawArc(Canvas canvas, float startAngle,float endAngle, int color) {
        RectF oval=new RectF();
        oval.set(centerWin.x-radius,centerWin.y-radius,centerWin.x+radius,centerWin.y+radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // The sweep is end minus start, so an active arc from 135 to 270 sweeps 135 degrees.
        canvas.drawArc(oval,startAngle,endAngle-startAngle,false,paint);
    }
    // ----------------------------------------------------------------------
    private void mapArc(float x,float in_min,float in_max, float out_min,float out_max) {
        angle = (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;

        // Screen y grows downward, so adding radius*sin keeps the dot on the clockwise arc; at 270
        // degrees it lands one radius above the centre.
        angleEnd.y=(int)(radius*Math.sin(UI.degreesToRadians(angle)))+centerWin.y;
        angleEnd.x=(int)(radius*Math.cos(UI.degreesToRadians(angle)))+centerWin.x;
    }
    // ----------------------------------------------------------------------
    private class NewConReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a connection change a default knob requests the value again only when logged on.
            // In every other case the knob just redraws, which shows "---" when logged off.
            if(saveType.equals("default") && S.globals().isLoggedOn()) {
                S.comms().changeValue(0L, key); // this will initiate re-draw
            }else {
                postInvalidate();
            }
        }
    }
    // ----------------------------------------------------------------------
    private class ParameterChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // invalidate is called directly because these receivers were registered without a
            // handler, so they run on the main thread.
            invalidate();
        }
    }
}
