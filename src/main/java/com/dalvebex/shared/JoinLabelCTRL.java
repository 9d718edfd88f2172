/*
 * Draws a short gray line in a view the size of one mini control, shaded towards a darker gray at
 * one end or both. In the vertical layout a title can sit above the line. The tag attribute
 * chooses the layout: a leading H makes the line horizontal, and START, END or CENTER in the tag
 * decides where the dark colour sits. onMeasure computes the centre, the radius and the
 * orientation, and onDraw uses them, so drawing depends on a measure pass having run first.
 */
package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.R;

/**
 * Label which joins 2 mini controls
 */
public class JoinLabelCTRL extends View {
    /**
     * The line's half-length is this fraction of half the height, so a control 100 px high gives
     * 30 px.
     */
    private static final float RADIUS_MUL=0.6f;
    /**
     * Every instance shares this one Paint, so each draw sets its colour and clears any shader it
     * installs.
     */
    private static final Paint paint = new Paint();
    // orientation
    private boolean isHorizontal = false;
    // init
    private String textTitle; // title
    private String align;
    private Point centerWin=new Point();
    // calc
    private float radius;
    private int heightWin;
    private int widthWin;
    // ----------------------------------------------------------------------
    public JoinLabelCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get values
        textTitle  = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        align = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
    }
    // ----------------------------------------------------------------------
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        heightWin =(int) getResources().getDimension(R.dimen.mini_ctrl_height);
        widthWin = (int) getResources().getDimension(R.dimen.mini_ctrl_width);
        setMeasuredDimension(widthWin,heightWin);

        if(textTitle==null||align==null)return;

        centerWin.x=widthWin/2;
        // The centre sits above the middle: a height of 100 gives round(43.48) = 43.
        centerWin.y=Math.round((float)heightWin/2.3f);
        radius=(heightWin/2)*RADIUS_MUL;
        // Any tag that starts with H, in either case, draws horizontally; any other tag gives a
        // vertical line.
        if((align.toUpperCase().startsWith("H"))) isHorizontal=true;
    }
    // ----------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        if(align==null)return;

        paint.setColor(Color.GRAY);
        if(isHorizontal) {
            // The horizontal line is 2*radius long and centred on the window.
            drawLineWithGradient(canvas, (int) (centerWin.x - radius), centerWin.y, (int) (centerWin.x + radius),centerWin.y,align);
        }else {
                if(textTitle==null||textTitle.equals("")) {
                // With no title, the vertical line runs from radius above the centre to radius
                // below it.
                drawLineWithGradient(canvas,centerWin.x, (int) (centerWin.y-radius), centerWin.x,(int)(centerWin.y+radius),align);
            }else {
                // The title's baseline becomes the top of the line, which then runs down to radius
                // below the centre.
                int ty = drawHorizontalText(canvas);
                drawLineWithGradient(canvas,centerWin.x, ty, centerWin.x,(int)(centerWin.y+radius),align);
            }
        }
    }
    // ----------------------------------------------------------------------
    private void drawLineWithGradient(Canvas canvas,int x,int y,int x1,int y1,String align) {
        Shader shader=null;
        // draw gradiented line
        if(align.toUpperCase().contains("START")){
            shader= new LinearGradient(x, y, x1, y1, Color.rgb(50, 50, 50), Color.GRAY, Shader.TileMode.CLAMP);
        }else if(align.toUpperCase().contains("END")) {
            // END swaps the gradient's endpoints, so the dark colour sits at (x1,y1).
            shader = new LinearGradient(x1, y1, x, y, Color.rgb(50, 50, 50), Color.GRAY, Shader.TileMode.CLAMP);
        }else if(align.toUpperCase().contains("CENTER")){
            int cx=(int)UI.map(50,0,100,x,x1);
            int cy=(int)UI.map(50,0,100,y,y1);
            // CENTER grades from the start to (cx,cy), and MIRROR reflects the gradient beyond
            // that point instead of holding its last colour.
            shader= new LinearGradient(x, y, cx, cy, Color.rgb(50, 50, 50), Color.GRAY, Shader.TileMode.MIRROR);
        }
        // A tag containing none of the three words leaves shader null, so no line is drawn at all.
        if(shader!=null) {
            paint.setShader(shader);
            canvas.drawLine(x, y, x1, y1, paint);
            // Clearing the shader keeps it from tinting text drawn later with the shared paint.
            paint.setShader(null);
        }
    }
    // ----------------------------------------------------------------------
    private int drawHorizontalText(Canvas canvas) {
        paint.setTextSize(getResources().getDimension(R.dimen.group_label_text));
        Rect bounds = new Rect();
        paint.getTextBounds("Xy", 0, "Xy".length(), bounds);
        // The baseline is the centre plus half the height of "Xy", which centres the text roughly;
        // the caller uses this same baseline as the top of the line.
        float y1 = centerWin.y +bounds.height()/2;
        paint.getTextBounds(textTitle, 0, textTitle.length(), bounds);
        float x1 = centerWin.x -bounds.width()/2;
        canvas.drawText(textTitle, x1, y1, paint);
        return (int)y1;
    }
}
