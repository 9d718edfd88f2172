/*
 * Square custom view, 150 dp per side, that draws a white frame. Once update has supplied a
 * parameter and its chart parameter, it also draws UI.drawGraph for the chart value and two
 * centered text lines: the parameter's value in cyan, and below it the chart value with its units.
 * update stores both and invalidates, so every call schedules a redraw.
 */
package com.dalvebex.cfg_dual_op;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

public class MappingJogCTRL extends View {
	/**
	 * Static, so every instance shares this Paint and Rect; onDraw sets color, style and text size
	 * before each use.
	 */
	private static final Paint paint = new Paint();
	private static final Rect bounds = new Rect();
	private ParameterStructure ps, psC;
	private int centerWin;

	public MappingJogCTRL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void update(ParameterStructure ps, ParameterStructure psC) {
		this.ps = ps;
		this.psC = psC;
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Half the side length is 75 dp, e.g. 150 px at a density of 2, so the view measures 300 x
		// 300 px whatever the parent's specs.
		centerWin = (int) (75 * App.dp);
		setMeasuredDimension(centerWin*2, centerWin*2);
	}

	@Override
	public void onDraw(Canvas g) {
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		g.drawRect(0, 0, centerWin*2, centerWin*2, paint);
		
		// Until update runs, only the frame is drawn. update assigns both fields at once, and
		// showVal calls it only with both non-null, so psC is used below without a check of its
		// own.
		if(ps == null)
			return;

		UI.drawGraph(g, (float) psC.getValue(), paint, new Point(centerWin, centerWin), centerWin/App.dp, ps.key);

		paint.setColor(this.getResources().getColor(R.color.appCyan));
		float sizeText = this.getResources().getDimension(R.dimen.big_knob_text_val);
		paint.setTextSize(sizeText);
		// A formatted "-0.0" is shown as "0.0".
		drawText(ps.getFormattedValue().replace("-0", "0"), 0, g);

		paint.setColor(Color.WHITE);
		paint.setTextSize(this.getResources().getDimension(R.dimen.big_knob_text_units));
		// The second line sits 1.05 value-text heights below the first.
		drawText(psC.getFormattedValue() + psC.units, sizeText*1.05f, g);		
	}

	private void drawText(String text, float vOffset, Canvas g) {
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Centers the text's bounding box on the view center before the vertical offset is added.
		float x = centerWin - bounds.width()/2;
		float y = centerWin + bounds.height()/2;
		g.drawText(text, x, y + vOffset, paint);
	}
}
