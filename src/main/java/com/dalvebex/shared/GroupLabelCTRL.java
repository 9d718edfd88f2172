package com.dalvebex.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

/**
 * Label which draws a group title with a bracket line spanning mini controls
 */
public class GroupLabelCTRL extends View {
    /**
     * DROP is in dp. It sets both the length of the bracket's end ticks and the gap left between
     * the line and the title.
     */
    private static final int DROP=10;
    private static final float V_ALIGN=1.5f;
    private static final Paint paint = new Paint();
    // calc
    private int leftStop;
    private int rightStop;
    private int centerStop;
    // init
    private String textTitle; // title
    private String align;    // span digit followed by optional LEFT/RIGHT alignment
    private Point centerWin=new Point();
    // ----------------------------------------------------------------------
    public GroupLabelCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        textTitle  = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        align = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
    }
    // ----------------------------------------------------------------------
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthWin= MeasureSpec.getSize(widthMeasureSpec);
        int heightWin =(int) getResources().getDimension(R.dimen.group_label_height);

        setMeasuredDimension(widthWin,heightWin);

        // The size is set before this early return, so a label without text or tag still takes its
        // space. onDraw checks the same condition and draws nothing.
        if(textTitle==null||align==null)return;

        centerWin.x=widthWin/2;
        // Dividing by 1.5 puts the bracket line below the middle. For example, a height of 60
        // gives y = 40.
        centerWin.y=Math.round((float)heightWin/V_ALIGN);
        // The first character of the tag must be a digit, or this throws NumberFormatException.
        // The stops are (span-1) control widths apart, so they land on the centres of the outer
        // mini controls. For example, span 3, width 100 and centre 150 give stops at 50 and 250.
        int span=Integer.valueOf(align.substring(0,1));
        // check that minicontrols and span start and stop at the same places
        int miniCtrlWidth = (int) getResources().getDimension(R.dimen.mini_ctrl_width);
        leftStop=centerWin.x-(span-1)*miniCtrlWidth/2;
        rightStop=centerWin.x+(span-1)*miniCtrlWidth/2;
        // align left or right
        if(align.toUpperCase().contains("RIGHT")) {
            leftStop+=(miniCtrlWidth/2);
            rightStop+=(miniCtrlWidth/2);
        }
        if(align.toUpperCase().contains("LEFT")) {
            leftStop-=(miniCtrlWidth/2);
            rightStop-=(miniCtrlWidth/2);
        }
        centerStop=leftStop+(rightStop-leftStop)/2;
    }
    // ----------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        if(textTitle==null||align==null)return;

        paint.setColor(Color.GRAY);
        // TEXT_OS is half the widest title line plus the DROP gap. Each line stops that far from
        // centerStop, so neither runs through the text.
        int TEXT_OS = drawTitleText(canvas)/2+Math.round(App.dp * DROP);
        int drop   =centerWin.y+Math.round(App.dp *DROP);
        // draw right line with drop
        canvas.drawLine(centerStop+TEXT_OS,centerWin.y,rightStop,centerWin.y,paint);
        canvas.drawLine(rightStop,centerWin.y,rightStop,drop,paint);
        // draw left line with drop
        canvas.drawLine(leftStop,centerWin.y,centerStop-TEXT_OS,centerWin.y,paint);
        canvas.drawLine(leftStop,centerWin.y,leftStop,drop,paint);
    }
    // ----------------------------------------------------------------------
    private int drawTitleText(Canvas canvas) {
        // Only the first two lines are drawn. Any further lines are ignored.
        String[] txtLines = textTitle.split("\n");

        paint.setTextSize(getResources().getDimension(R.dimen.group_label_text));
        Rect bounds = new Rect();
        // "Xy" has both an ascender and a descender, so the line height does not depend on the
        // title's letters.
        paint.getTextBounds("Xy", 0, "Xy".length(), bounds);
        float y1, y2=0;
        // With two lines, the first sits just above the bracket and the second one text height
        // below it. A single line is centred vertically on the bracket.
        if(txtLines.length>1) {
            y1 = centerWin.y -Math.round(App.dp *2);
            y2 = centerWin.y +bounds.height()+Math.round(App.dp *2);
        }else {
            y1 = centerWin.y +bounds.height()/2;
        }
        paint.getTextBounds(txtLines[0], 0, txtLines[0].length(), bounds);
        float x1 = centerStop -bounds.width()/2;
        int ret = bounds.width();
        canvas.drawText(txtLines[0], x1, y1, paint);
        if(txtLines.length>1) {
            paint.getTextBounds(txtLines[1], 0, txtLines[1].length(), bounds);
            float x2 = centerStop -bounds.width()/2;
            canvas.drawText(txtLines[1], x2, y2, paint);
            if(ret<bounds.width())ret = bounds.width();
        }
        // Returns the width of the widest drawn line.
        return ret;
    }
}
