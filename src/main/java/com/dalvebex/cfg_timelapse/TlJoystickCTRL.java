/*
 * Implements a square joystick view: dragging moves a nub, and a background thread turns the nub
 * position into aim commands every 100 ms. Releasing or cancelling the touch ends the sending
 * loop, sends a stop, then halves the position ten times to animate the nub back to centre. joyX
 * and joyY are shared between the touch handler and that thread.
 */
package com.dalvebex.cfg_timelapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.S;

public class TlJoystickCTRL  extends View
{
	private static final int NUB_HIGHLIGHT_RADIUS = 25;
	private static final int NUB_RADIUS = 20;
	/**
	 * All three sizes are in dp and scaled by App.dp. CTRL_SIZE is half the side, so the control
	 * is 170 dp square.
	 */
	private static final int CTRL_SIZE = 85;
	
	private Rect  bounds = new Rect();

	private float centerWin;
	private float sizeWin;

	private JoyThread joyThread;
	private float joyX;
	private float joyY;
	
	public TlJoystickCTRL(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// onMeasure and onDraw both scale by App.dp, so it must be set before the first layout.
		App.ensureDpIsSet(context);
	}
	
	@Override
	public void onWindowVisibilityChanged(int visibility)
	{
		if (visibility == View.GONE && joyThread != null) joyThread.stayAlive = false;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The measure specs are ignored. With App.dp 2, centerWin is 170, sizeWin 340 and the
		// measured side 345 pixels.
		centerWin = CTRL_SIZE * App.dp;
		sizeWin = centerWin * 2;
		setMeasuredDimension((int)sizeWin + 5, (int)sizeWin + 5);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Maps -1..1 across the full width, then clamps so the highlight circle stays inside. With
		// App.dp 2, nubX is limited to 50..290.
		float nubX = constrain(centerWin + joyX * centerWin,
								NUB_HIGHLIGHT_RADIUS * App.dp,
								sizeWin - NUB_HIGHLIGHT_RADIUS * App.dp);
		float nubY = constrain(centerWin + joyY * centerWin,
								NUB_HIGHLIGHT_RADIUS * App.dp,
								sizeWin - NUB_HIGHLIGHT_RADIUS * App.dp);
		canvas.drawCircle(nubX, nubY, NUB_HIGHLIGHT_RADIUS * App.dp, App.cyanPaint);
		canvas.drawCircle(nubX, nubY, NUB_RADIUS * App.dp, App.whitePaint);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent e)
	{
		if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && joyThread != null)
		{
			joyThread.stayAlive = false;
		}
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Returning here only skips starting a thread, so later MOVE events still move the nub
			// but send nothing.
			if (S.comms().tl().isTlRunning()) return true;
			// Stopping the old thread first keeps a single loop sending aim commands.
			if (joyThread != null) joyThread.stayAlive = false;
			joyThread = new JoyThread();
			joyThread.start();
		}

		if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Across the control this yields -1 at the left edge and 1 at the right. The ±1 clamp
			// only bounds drags outside the control.
			joyX = e.getX() / centerWin - 1;
			// For example, with App.dp 2 a touch at y 255 gives 255 / 170 - 1 = 0.5.
			joyY = e.getY() / centerWin - 1;
			joyX = constrain(joyX, -1, 1);
			joyY = constrain(joyY, -1, 1);
			postInvalidate();
		}
		return true;
	}

	private float constrain(float v, float lo, float hi)
	{
		// The low bound is tested first, so if lo exceeded hi the result would be hi.
		if (v < lo) v = lo;
		if (v > hi) v = hi;
		return v;
	}
	
	private class JoyThread extends Thread
	{
		public boolean stayAlive = true;
		@Override
		public void run()
		{
			while (stayAlive)
			{
				// Maps -1..1 onto 1000..2000 around 1500. A joyY of 0.5 gives 1750, and the cast
				// truncates toward zero.
				int y = (int)(1500 + 500 * joyY);
				int x = (int)(1500 + 500 * joyX);
				S.comms().tl().aimMovi(1500, y, x);
				try { sleep(100); }
				catch (InterruptedException e)
				{}
			}
			S.comms().tl().aimMoviStopThread();
			// Bleed off to zero.
			for (int x = 0; x < 10; x++)
			{
				// Ten halvings leave 1/1024 of the last value, so a full deflection ends near
				// 0.001 after about 500 ms rather than exactly zero.
				joyX *= 0.5;
				joyY *= 0.5;
				postInvalidate();
				try { sleep(50); }
				catch (InterruptedException e)
				{}
			}
		}
	}
}
