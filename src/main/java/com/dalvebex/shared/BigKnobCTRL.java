/*
 * Custom view that shows one parameter as a knob whose handle sweeps 270 degrees and turns the
 * value into an angle for drawing. Dragging turns the angle back into a value, and only lifting
 * the finger sends it. setKey must run before the view becomes visible, because key and saveType
 * pick both the broadcast receivers and how values are requested and saved. Broadcasts for the key
 * redraw from the parameter's stored value.
 */
package com.dalvebex.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.ParameterStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Draws a large knob version of a parameter
 */
public class BigKnobCTRL extends View {
	/**
	 * Shared by every instance; each draw sets color, size and style before use.
	 */
	private final static Paint paint = new Paint();
	private final static Rect bounds = new Rect();

	/**
	 * Canvas degrees run clockwise from 3 o'clock, so 135 is lower-left and 405 (45) is
	 * lower-right, which leaves the gap at the bottom.
	 */
	private static final double START_ANGLE = 135;
	private static final double END_ANGLE = 405;

	private ParameterStructure ps;
	private ParameterChangeReceiver receiver;
	private NewConReceiver receiverCon;
	private double angle;
	private double paramVal;
	private String key, saveType;
	private double lastTouchAngle;
	private Point centerWin = new Point();
	private double radius;
	private static final float RADIUS_MUL = 0.8f;

	public BigKnobCTRL(Context context, AttributeSet attrs) {
		super(context, attrs);	
		
		// Calculate dp from the display metrics.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// This sets the app-wide App.dp as a side effect, which onMeasure relies on.
		App.dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		
		setOnTouchListener(new KnobTouchListener());
	}

	public void setKey(String key, String saveType) {
		this.key = key;
		this.saveType = saveType;
		if (saveType.equals("TimeLapseTargetClipLength")) //some parameters are special and don't appear in the globals call
		{
			// Built locally because getParameter has nothing for this save type; requestParameter
			// fills paramVal from the time-lapse settings.
			ps = new ParameterStructure(0,0,0,0,0,false,1,"%1.0f","s",0,0,1,120, "");
			
		}
		else
		{
			ps = S.globals().getParameter(key);
		}
		if (ps != null) {
			paramVal = ps.getValue();
		}
		
		invalidate();
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		// The parameter broadcast uses the key itself as its action. Receivers are registered on
		// the application context, so they stay registered until the view becomes GONE or
		// VISIBLE again, which replaces them.
		if (visibility == View.VISIBLE && key != null) {
			// Running the GONE branch first unregisters any earlier receivers, so repeated VISIBLE
			// calls leave one pair registered.
			onWindowVisibilityChanged(View.GONE);

			IntentFilter filter = new IntentFilter(key);
			receiver = new ParameterChangeReceiver();
			getContext().getApplicationContext().registerReceiver(receiver,	filter);

			receiverCon = new NewConReceiver();
			getContext().getApplicationContext().registerReceiver(
					receiverCon, new IntentFilter("onConnectionStatusChanged"));

			requestParameter();

		}
		if (visibility == View.GONE) {
			if (receiver != null) {
				getContext().getApplicationContext().unregisterReceiver(receiver);
			}
			if (receiverCon != null) {
				getContext().getApplicationContext().unregisterReceiver(receiverCon);
			}
			receiver = null;
			receiverCon = null;
		}
	}

	public void jogUp() {
		jogParameter(+1);
	}

	public void jogDown() {
		jogParameter(-1);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Control will be a square with a large round knob
		int size = (int) (App.dp * 300);
		centerWin.x = size / 2;
		centerWin.y = size / 2;
		radius = ((size / 2) * RADIUS_MUL);
		setMeasuredDimension(size, size);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if ((ps != null) && (ps.minVal() != null) && (ps.maxVal() != null)) {
			// With min 0, max 100 and a value of 50, the angle is 0.5 * 270 + 135 = 270, with the
			// handle at 12 o'clock.
			angle = mapArc(paramVal, ps.minVal(), ps.maxVal(), START_ANGLE, END_ANGLE);
		
			// Value
			paint.setColor(getResources().getColor(R.color.appCyan));
			float textSize = getResources().getDimension(
					R.dimen.big_knob_text_val);
			paint.setTextSize(textSize);
			drawText(ps.calculateFormattedValue(paramVal), 0, canvas);

			// Units
			paint.setColor(Color.WHITE);
			paint.setTextSize(getResources().getDimension(
					R.dimen.big_knob_text_units));
			drawText(ps.units, textSize * 1.05f, canvas);

			// Ring
			paint.setStrokeWidth(6);
			drawArc(canvas, START_ANGLE, END_ANGLE, Color.WHITE);
			drawArc(canvas, START_ANGLE, angle, getResources().getColor(R.color.appCyan));

			// Knob handle
			float y = (float)(radius * Math.sin(UI.degreesToRadians(angle))) + centerWin.y;
			float x = (float)(radius * Math.cos(UI.degreesToRadians(angle))) + centerWin.x;
			float size = (13 * App.dp);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, size, paint);
		}
	}

	private void drawText(String val, float voff, Canvas canvas) {
		paint.getTextBounds(val, 0, val.length(), bounds);
		// Half the text height is added because drawText takes a baseline; voff moves the units
		// line below the value.
		float x = centerWin.x - bounds.width() / 2;
		float y = centerWin.y + bounds.height() / 2;
		canvas.drawText(val, x, y + voff, paint);
	}

	private void drawArc(Canvas canvas, double start, double end, int color) {
		RectF oval = new RectF();
		oval.set((float) (centerWin.x - radius), (float) (centerWin.y - radius),
				(float) (centerWin.x + radius), (float) (centerWin.y + radius));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		// The sweep is end minus start, so the cyan arc fills from the start angle up to the
		// current angle.
		canvas.drawArc(oval, (float) start, (float) (end - start), false, paint);
	}

	private double mapArc(double x, double in_min, double in_max,
			double out_min, double out_max) {
		// Linear mapping used in both directions, from value to angle and from angle to value.
		return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	private class KnobTouchListener implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			Point p = new Point((int) event.getX(0), (int) event.getY(0));

			// **** ONE TOUCH AND DRAGGING ****
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				// Moves change only the local value; the device gets it when the finger lifts.
				setParameter(paramVal); // Set parameter at point that finger comes off screen 
			} 			
			else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				// Storing the start angle makes later moves relative, so the knob does not jump to
				// the finger.
				lastTouchAngle = UI.rotationAngleOfPoint(p, centerWin);
			} 
		
			else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE 
					&& event.getPointerCount() == 1) {
				moveHandle(p);
			}
			
			return true;
		}
	}

	private void moveHandle(Point touchLocation) {
		if (ps != null) {
			double newAngle = UI.rotationAngleOfPoint(touchLocation, centerWin);
			newAngle = Math.floor(newAngle);
			// A jump of more than 20 degrees is taken as crossing 0/360; going from 355 to 2 gives
			// -353, corrected to +7.
			double d = newAngle - lastTouchAngle;
			if (d > 20)
				d = d - 360;
			else if (d < -20)
				d = d + 360;
			double rot = angle + d;
			// Inside the range the angle is taken; up to 20 degrees past either end it is clamped;
			// farther out it stays unchanged.
			if (rot >= START_ANGLE && rot <= END_ANGLE) {
				angle = (float) rot;
			} else if (rot > END_ANGLE && rot < END_ANGLE + 20) {
				angle = END_ANGLE;
			} else if (rot > START_ANGLE - 20 && rot < START_ANGLE) {
				angle = START_ANGLE;
			}
			// This updates even when the angle is clamped, so dragging back responds at once.
			lastTouchAngle = newAngle;
			paramVal = mapArc(angle, START_ANGLE, END_ANGLE, ps.minVal(), ps.maxVal());
			invalidate();
		}
	}

	private class ParameterChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ps != null) {
				// The value comes from the shared parameter, not from the intent.
				paramVal = ps.getValue();
				invalidate();			//force a redraw of the control
			}
		}
	}

	private class NewConReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (S.globals().isLoggedOn()) {
				requestParameter();
			}
		}
	}

	private void requestParameter() {
		if (saveType.equals("default")) {
			// A zero change is used as a request for the current value, per BigListActivity's
			// comment.
			S.comms().changeValue(0L, key);
		} 	
		else //other parameters
		{
			// Other save types reload the persisted time-lapse data; only the clip length reads a
			// value back here.
			S.comms().tl().restorePersistentSettingsAndKeyframes();
			
			if (saveType.equals("TimeLapseTargetClipLength"))
			{
				paramVal = S.comms().tl().getSettings().getTargetClipLength();
			}
			postInvalidate(); //the request of the parameter from the tl data
		}
	}

	private void jogParameter(double factor) {
		// The step is 1 / ps.scale, rounded to three decimals; with a scale of 10 and a value of
		// 4.2, jogging up gives 4.3.
		if (ps != null)	setParameter(Math.round((paramVal + (1.0 / ps.scale * factor)) * 1000.0) / 1000.0); 
	}

	private void setParameter(double val) {
		// Don't allow changes beyond range limits
		if ((ps != null) && (ps.minVal() != null) && (ps.maxVal() != null)) {
			if (val < ps.minVal()) val = ps.minVal();
			if (val > ps.maxVal()) val = ps.maxVal();
		}
		paramVal = val;
		
		// Set actual parameter value on servers and store in persistent memory
		switch (saveType) {
			case "default":
				S.comms().changeValueAbsolute(paramVal, key);
				break;
				
			case "TimeLapseTargetClipLength":
				// The clip length is kept only in the time-lapse settings, which are persisted
				// next.
				S.comms().tl().getSettings().setTargetClipLength(paramVal); //getting/setting of the unique parameter specifically
				S.comms().tl().persistSettingsAndKeyframes();
				postInvalidate(); //move things along
				break;
				
			default : 
				// Other save types both send the value and persist the time-lapse data.
				S.comms().changeValueAbsolute(paramVal, key);
				S.comms().tl().persistSettingsAndKeyframes();
				postInvalidate(); //move things along
				break;
		}			
}
}
