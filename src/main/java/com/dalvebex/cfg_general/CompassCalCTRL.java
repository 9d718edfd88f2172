/*
 * Row of MAX (6) dots showing calibration progress. setProgress stores the step and invalidates.
 * onDraw fills the dots whose index is below progress - 1 in cyan, then outlines every dot in
 * white.
 */
package com.dalvebex.cfg_general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;

public class CompassCalCTRL extends View {
	private static final Paint paint = new Paint();
	private static final int RADIUS = 7;
	private int progress, heightWin;
	private float mul;
	private static final int MAX = 6;

	public CompassCalCTRL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int p) {
		this.progress = p;
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthWin = (int) (150 * App.dp);
		heightWin = (int) (80 * App.dp);

		// Width given to each dot. At a density of 2 the view is 300 x 160 px, mul is 50, and the
		// dot centers lie at x = 25, 75, ..., 275 and y = 80.
		mul = widthWin / MAX;

		setMeasuredDimension(widthWin, heightWin);
	}

	@Override
	public void onDraw(Canvas g) {
		paint.setAntiAlias(true);

		// Progress 4 fills indices 0 to 2, progress 1 or below fills none, and 7 or more fills all
		// six.
		for (int i = 0; i < MAX; i++) {
			if (i < progress - 1) { // while running, each dot up to the current progress will have filled fill
				paint.setColor(this.getResources().getColor(R.color.appCyan));
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				g.drawCircle(mul * i + (mul / 2), heightWin / 2, RADIUS * App.dp, paint);
			}

			// The outline is drawn after any fill, so every dot keeps its white ring.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			g.drawCircle(mul * i + (mul / 2), heightWin / 2, RADIUS * App.dp, paint);
		}
	}
}
