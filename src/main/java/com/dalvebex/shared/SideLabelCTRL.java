/*
 * A narrow label draws its android:text a quarter turn counter-clockwise, so it reads bottom to
 * top beside a group of controls. onMeasure fixes the size from resources and picks the rotation
 * point; onDraw rotates the canvas around that point and centers the text on it.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.R;

//This displays the text for the control groups.
public class SideLabelCTRL extends View {
    private int widthWin, heightWin;
    private Point centerWin = new Point();
    private String textTitle;
    private final static Paint paint = new Paint();
    private static final float RADIUS_MUL = 0.6f;

    public SideLabelCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        textTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    }

    @Override
    public void onMeasure(int w, int h) {
        heightWin = (int)getResources().getDimension(R.dimen.mini_ctrl_height);
        widthWin = (int)getResources().getDimension(R.dimen.side_label_width);
        setMeasuredDimension(widthWin, heightWin);

        // The pivot sits right of center (width/1.7) and above center (height/2.6); after rotation
        // the text's width runs upward, centered on this y.
        centerWin.x = Math.round(widthWin/1.7f);
        centerWin.y = Math.round(heightWin/2.6f);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if(textTitle != null) {
            paint.setColor(Color.GRAY);
            drawVerticalText(canvas);
        }
    }

    //Returns the starting x of the text.
    private int drawVerticalText(Canvas canvas){
        // save and restore confine the rotation to this text, so later drawing on the canvas is
        // not turned.
        canvas.save();
        canvas.rotate(-90, centerWin.x, centerWin.y);

        paint.setTextSize(getResources().getDimension(R.dimen.group_label_text));

        Rect bounds = new Rect();

        //Center Text X.
        paint.getTextBounds(textTitle, 0, textTitle.length(), bounds);
        float x = centerWin.x - (bounds.width()/2);

        canvas.drawText(textTitle, x, centerWin.y, paint);

        canvas.restore();
        return (int)x;
    }

}
