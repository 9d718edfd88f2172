package com.dalvebex.cfg_timelapse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvebex.service_noedit.TimeLapseLogic;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.S;

/**
 * Graph of keyframes over time: x is keyframe time 0..1 across the width, y is degrees from minDeg
 * (bottom) to maxDeg (top). Pan is drawn solid and tilt dashed, both on the same degree scale.
 */
public class TlPathCTRL extends View {
    private final static Paint paint = new Paint();
    private final static Rect bounds = new Rect();

    private int heightWin, widthWin; //size of the window
    private final Path pathPan = new Path(), pathTilt = new Path();
    /**
     * Static, so the selection is shared by every instance of this view and outlives any single
     * one.
     */
    private static int selectedKeyframe = 0; // index of the selected keyframe
    private float lastT;

    private double minDeg, maxDeg;
    private float tlIgnore;
    private UpdateThread updateThread;

    private static final int PAN = 0;
    private static final float SEL_WIDTH = 60, DOT_SIZE = 6;


    public TlPathCTRL(Context context, AttributeSet attrs) {
        super(context, attrs);

        TouchListener t = new TouchListener();
        this.setOnTouchListener(t);
        this.setOnLongClickListener(t);
    }

    public boolean onSetButtonTouch() {
        TimeLapseLogic tl = S.comms().tl();

        if (tl.isQuickStartMode) {
            // A count above 7 is refused, so quick mode holds at most 8 keyframes; onLongClick
            // applies the same cap.
            if (tl.keyframes_count() > 7) return false; //can't add more keyframes in quick mode
            // Appends at the end and selects the new keyframe before loading the gimbal position
            // into it.
            tl.keyframes_insert(tl.keyframes_count(), tl.new KeyFrame(0, 0, 0));
            selectedKeyframe = tl.keyframes_count() - 1;
            tl.loadCurrentPositionToKeyframe(selectedKeyframe);

            //spread out the keyframes evenly
            for (int i = 0; i < tl.keyframes_count(); i++) {
                // Re-spaces all keyframes on every add, e.g. 3 keyframes get times 0, 0.5 and 1.
                float t = (float) UI.map(i, 0, tl.keyframes_count() - 1, 0, 1);
                tl.keyframes(i).setTime(t);
            }
        } else {
            // Outside quick mode this overwrites the selected keyframe with the current position
            // instead of adding one.
            tl.loadCurrentPositionToKeyframe(selectedKeyframe);
        }

        postInvalidate();
        return true;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Each VISIBLE replaces the redraw thread with a fresh one; INVISIBLE leaves it running
        // and GONE stops it.
        if (visibility == VISIBLE) {
            S.charts().setSelectedChartSet(0);
            S.globals().streaming = true;
            S.comms().setupStream();

            if (updateThread != null) updateThread.cancel = true;
            updateThread = new UpdateThread();
            updateThread.start();
        }

        if (visibility == GONE) {
            //set up stream back
            S.comms().setupStream(true);

            // The thread sees the flag between 30 ms sleeps, so it ends within about one cycle.
            if (updateThread != null) updateThread.cancel = true;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default is a 512 dp square. On a narrower parent the width is the parent minus 2 dp and
        // the height 3/5 of that, e.g. 400 px with dp 1 gives 398 x 238.
        heightWin = widthWin = (int) (512 * App.dp); // if dp is not assigned yet, it is 0 by default
        if (MeasureSpec.getSize(widthMeasureSpec) < widthWin) {
            widthWin = MeasureSpec.getSize(widthMeasureSpec) - (int) (2 * App.dp);
            heightWin = widthWin * 3 / 5;
        }

        //override what the measure happens to be
        setMeasuredDimension(widthWin + 1, heightWin + 1);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Border lines sit at x=widthWin and y=heightWin, which is why the measured size adds one
        // pixel.
        canvas.drawLine(0, 0, widthWin, 0, App.stdPaint);
        canvas.drawLine(0, 0, 0, heightWin, App.stdPaint);
        canvas.drawLine(0, heightWin, widthWin, heightWin, App.stdPaint);
        canvas.drawLine(widthWin, 0, widthWin, heightWin, App.stdPaint);

        if (!S.globals().isLoggedOn()) {
            drawTextCentered(canvas, "NOT CONNECTED");
        } else if (S.comms().tl().isQuickStartMode) {
            switch (S.comms().tl().keyframes_count()) {
                case 0:
                    drawTextCentered(canvas, "'Add' 2 or more\nkeyframes to start with.\nPosition MoVI by hand\nor via joystick below.");
                    break;
                case 1:
                    drawTextCentered(canvas, "1 Keyframe"); //waiting for 2nd one to press ADD
                    break;
                default:
                    drawTextCentered(canvas, S.comms().tl().keyframes_count() + " Keyframes");
                    break;
            }
        } else {
            // Must run before the draws below, which all map degrees through minDeg and maxDeg.
            setScale();
            drawCornerText(canvas);
            drawKeyframes(canvas);
            drawGhostDots(canvas);
            drawProgressLine(canvas);
        }
    }

    private void setScale() {
        // Scale starts at ±180 and widens to any keyframe pan total plus a 30° margin, e.g. a pan
        // total of 400 gives maxDeg 430. Tilt never widens it.
        minDeg = -180;
        maxDeg = 180;

        for (int i = 0; i < S.comms().tl().keyframes_count(); i++) {
            TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(i);

            if (kf.getPanTotal() < minDeg) minDeg = kf.getPanTotal() - 30;
            if (kf.getPanTotal() > maxDeg) maxDeg = kf.getPanTotal() + 30;

        }
    }

    private void drawCornerText(Canvas canvas) {
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(10f * App.dp);
        float y = (paint.descent() - paint.ascent() + 10);

        //on the left
        String txt = String.format("%dx %.1f", (int) (maxDeg / 360), maxDeg % 360);
        // Label is whole revolutions, then the remainder: 430 gives "1x 70.0". Java's % keeps the
        // sign, so -200 gives "0x -200.0".
        canvas.drawText(txt, 15, y, paint);

        txt = String.format("%dx %.1f", (int) (minDeg / 360), minDeg % 360);
        canvas.drawText(txt, 15, heightWin - y / 2, paint);

        //on the right
        double panDeg = S.comms().getSafeParameterVal("Yaw");
        double pitchDeg = S.comms().getSafeParameterVal("Pitch");

        txt = String.format("__PAN: %dx %.1f", (int) (panDeg / 360), panDeg % 360); //__PAN to align with TILT

        paint.getTextBounds(txt, 0, txt.length(), bounds);
        // x comes from the PAN label width and is reused for TILT so both start at the same
        // column.
        int x = widthWin - bounds.width() - 20;
        canvas.drawText(txt, x, y, paint);

        txt = String.format("...TILT: %.1f°", pitchDeg);

        paint.getTextBounds(txt, 0, txt.length(), bounds);
        canvas.drawText(txt, x, y * 2, paint);
    }

    private void drawProgressLine(Canvas canvas) {
        if (!S.comms().tl().isTlRunning()) {
            tlIgnore = 0;
            lastT = 0;
        }
        // Counts draws; at the update thread's 30 ms cadence 66 draws is about 2 s. Parked at
        // Float.MAX_VALUE, adding one no longer changes it, so it stays above 66 until the run
        // stops and it resets to 0.
        if (tlIgnore++ > 66) { //wait 2secs before drawing the line over
            tlIgnore = Float.MAX_VALUE;

            float t = (float) S.comms().getSafeParameterVal("Timelapse Progress");
            // Progress is a percentage, e.g. 50 with an event length of 3600 s shows 1800 s.
            int sec = (int) UI.map(t, 0, 100, 0, S.comms().tl().getSettings().getEventLength());
            drawTextCentered(canvas, UI.secondsToHMS(sec));

            // Smooths only the line, moving 10% toward the new value per draw: from lastT 0 and
            // progress 50 it reaches 5, then 9.5. The time text uses the raw value.
            t = lastT * 0.9f + t * 0.1f;
            lastT = t;

            int tt = (int) UI.map(t, 0, 100, 0, widthWin);
            canvas.drawLine(tt, 0, tt, heightWin, App.whitePaint);
        }
    }

    private void drawGhostDots(Canvas canvas) {
        // Only while not running: marks the live gimbal position at the selected keyframe's time.
        // Pan total is revolutions*360 plus yaw, e.g. 1 and 30 give 390.
        if (!S.comms().tl().isTlRunning()) {
            TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(selectedKeyframe);
            float panDeg = (float) S.globals().getParameter("Yaw").getValue();
            float panRev = (float) S.globals().getParameter("Pan Revolutions").getValue();
            float tiltDeg = (float) S.globals().getParameter("Pitch").getValue();

            float x = (float) UI.map(kf.getTime(), 0, 1, 0, widthWin);
            float y2 = (float) UI.map(tiltDeg, minDeg, maxDeg, heightWin, 0);
            float y1 = (float) UI.map(panRev * 360 + panDeg, minDeg, maxDeg, heightWin, 0);
            canvas.drawCircle(x, y2, Math.round(DOT_SIZE * App.dp), App.whitePaint); //ghost dot
            canvas.drawCircle(x, y1, Math.round(DOT_SIZE * App.dp), App.whitePaint); //ghost dot
        }
    }

    private void drawKeyframes(Canvas canvas) {
        // A path segment needs two keyframes.
        if (S.comms().tl().keyframes_count() < 2) {
            Dbg.log("WARNING! drawKeyframesAndGhostDots called with too few keyframes");
            return;
        }

        Point p, p1, p2, c1, c2;
        pathTilt.reset();
        pathPan.reset();

        for (int i = 0; i < S.comms().tl().keyframes_count(); i++) //for all keyframes
            if (i == selectedKeyframe) { //if selected, draw selection shade
                paint.setStyle(Paint.Style.STROKE);
                // A 60 dp stroke at alpha 10 makes a faint band centred on the selected keyframe;
                // the pan point below is used only for its x.
                paint.setStrokeWidth(SEL_WIDTH * App.dp);
                paint.setARGB(10, 95, 240, 201);

                p = pointFromKeyframe(i, PAN);

                canvas.drawLine(p.x, 0, p.x, heightWin, paint);
            }

        //generate paths (cubic bezier splines) - done under one set of loops since they are symmetrical
        for (int i = 0; i < S.comms().tl().keyframes_count() - 1; i++)
            for (int j = 0; j < 2; j++) {//for pan and tilt
                //start point
                p = pointFromKeyframe(i, j);
                // Each segment is its own subpath starting at its keyframe; since it ends where
                // the next begins, the curve looks continuous.
                if (j == PAN) pathPan.moveTo(p.x, p.y);
                else pathTilt.moveTo(p.x, p.y);

                p1 = pointFromKeyframe(i, j);
                p2 = pointFromKeyframe(i + 1, j);

                // Control points sit at 1/3 and 2/3 of the segment's x span, with y following each
                // end keyframe's slope, e.g. x 0 to 90 gives c1x 30 and c2x 60, and c2.y = p2.y +
                // slope*(60-90).
                int c1x = p1.x + (p2.x - p1.x) / 3;
                int c2x = p1.x + 2 * (p2.x - p1.x) / 3;
                c1 = new Point(c1x, (int) (p1.y + generateSlopeForKeyframe(i, j) * (c1x - p1.x))); //control point for curve start
                c2 = new Point(c2x, (int) (p2.y + generateSlopeForKeyframe(i + 1, j) * (c2x - p2.x))); //control point for curve end

                // A fit of 0 draws straight segments; any other value draws the cubic curve.
                if (j == PAN) //pan
                    if (S.comms().tl().getSettings().panFit == 0) pathPan.lineTo(p2.x, p2.y);
                    else pathPan.cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
                else //tilt
                    if (S.comms().tl().getSettings().tiltFit == 0) pathTilt.lineTo(p2.x, p2.y);
                    else pathTilt.cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
            }

        //draw the paths
        paint.setAntiAlias(true);//NOTE: this costs CPU!
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        canvas.drawPath(pathPan, paint); //pan path

        // 10 px dashes with 20 px gaps; the effect is cleared right after because the static paint
        // is shared with the other draws.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0)); //draw using dashes
        canvas.drawPath(pathTilt, paint); //tilt path
        paint.setPathEffect(null); //disable dashes

        //draw the edges of keyframes
        for (int i = 0; i < S.comms().tl().keyframes_count(); i++) {
            TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(i); //current keyframe
            float y1 = (float) UI.map(kf.getPanTotal(), minDeg, maxDeg, heightWin, 0);
            float y2 = (float) UI.map(kf.getTilt(), minDeg, maxDeg, heightWin, 0);
            float x = (float) UI.map(kf.getTime(), 0, 1, 0, widthWin);

            // Black fill then cyan outline gives a hollow ring that hides the path under it.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(x, y1, Math.round(DOT_SIZE * App.dp), paint);
            canvas.drawCircle(x, y2, Math.round(DOT_SIZE * App.dp), paint);

            canvas.drawCircle(x, y1, Math.round(DOT_SIZE * App.dp), App.cyanStrokePaint);
            canvas.drawCircle(x, y2, Math.round(DOT_SIZE * App.dp), App.cyanStrokePaint);
        }
    }

    /**
     * Generates slope based on surrounding points, used by the bezier interpolation method
     *
     * @param i index of the point (keyframe) to be evaluated
     * @param j 0=pan, 1=tilt
     * @return slope value, 0 if the index is out of range
     */
    private float generateSlopeForKeyframe(int i, int j) {
        // Slope is dy/dx in screen pixels (y grows downward): forward at the first keyframe,
        // backward at the last, the average of both inside, e.g. 2 and 0 give 1. Two keyframes at
        // the same x make a zero divisor; float division then gives infinity or NaN instead of
        // throwing.
        float s1, s2;
        float m; //k: keyframe
        int kfCount = S.comms().tl().keyframes_count();

        // Past the last keyframe the slope is 0. At i == 0 the previous point falls back to (0,0)
        // but is not used.
        if (i >= kfCount) return 0;

        Point kPrev = pointFromKeyframe(i - 1, j);
        Point k = pointFromKeyframe(i, j);
        Point kNext = pointFromKeyframe(i + 1, j);

        if (i == 0) { //starting corner
            //forward method
            s1 = (kNext.y - k.y) / (float) (kNext.x - k.x);
            m = s1;
        } else if (i == kfCount - 1) { //ending corner
            //backward method
            s2 = (k.y - kPrev.y) / (float) (k.x - kPrev.x);
            m = s2;
        } else { //inner point
            //central method
            s1 = (kNext.y - k.y) / (float) (kNext.x - k.x);
            s2 = (k.y - kPrev.y) / (float) (k.x - kPrev.x);
            m = (s1 + s2) / 2.0f;
        }
        return m;
    }

    /**
     * Generates a point at a position corresponding to keyframe index, scaled from pan/tilt degrees to screen coordinates
     *
     * @param index of the keyframe
     * @param type  0=pan, 1=tilt
     * @return the point on screen, or (0,0) if the index is out of range
     */
    private Point pointFromKeyframe(int index, int type) {
        Point p;
        if (index >= 0 && index < S.comms().tl().keyframes_count()) {
            TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(index); //current keyframe
            double deg = type == PAN ? kf.getPanTotal() : kf.getTilt();
            // x truncates widthWin*time; y is inverted so minDeg lands at heightWin, e.g. 0° with
            // ±180 and height 300 gives 150.
            p = new Point((int) (widthWin * kf.getTime()), (int) UI.map(deg, minDeg, maxDeg, heightWin, 0));
        } else {
            p = new Point(0, 0);
        }

        return p;
    }

    /**
     * used in QS mode to write info text to UI
     *
     * @param c   canvas to draw on
     * @param txt text to draw, lines separated by '\n'
     */
    protected void drawTextCentered(Canvas c, String txt) {
        paint.setTextSize(20f * App.dp);
        paint.setColor(Color.WHITE);

        String[] lines = txt.split("\n");
        float y = paint.descent() - paint.ascent(); //take care of the line height
        // Raises the first baseline by half the extra lines' height, e.g. 4 lines of 30 px start
        // at heightWin/2 - 45.
        float h = (heightWin / 2) - ((lines.length - 1) * y / 2.0f); //center vertically

        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), bounds); //needed to center the text
            // Integer division, so odd widths round down by a pixel.
            float x = (widthWin / 2) - (bounds.width() / 2); //center horizontally
            c.drawText(line, x, h, paint);
            h += y;
        }
    }

    /**
     * simple timing for auto-update of keyframe positions on the screen, every SLEEP_MS
     */
    private class UpdateThread extends Thread {
        /**
         * Invalidates every 30 ms whatever the state, about 33 redraws a second. An interrupt is
         * swallowed; only the cancel flag ends the loop.
         */
        public static final int SLEEP_MS = 30;
        public boolean cancel = false;

        public void run() {
            while (!cancel) {
                postInvalidate();
                try {
                    sleep(SLEEP_MS);
                } catch (InterruptedException e) {
                }

            }
        }
    }


    private class TouchListener implements OnTouchListener, OnLongClickListener {
        private TimeLapseLogic.KeyFrame pendingKf = null;
        private int pendingKfIndex;
        private boolean allowMove = false;
        private double startX;
        private double curX;
        /**
         * isCloseTo halves this, so a touch counts as on a keyframe within ±30 dp of it. The same
         * distance, as a time fraction, is the minimum gap when dragging.
         */
        float range = 60 * App.dp;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //all positions are in scale so that keyframes and touches are aligned
            boolean consumed;
            if (S.comms().tl().keyframes_count() < 1) {
                // Returning true here keeps the view's own touch handling from running, so
                // onLongClick never fires.
                consumed = true; // block events if no keyframes, no usage at quick start
            } else {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

                    allowMove = false;
                    curX = 0;
                    // startX at infinity keeps the delete check in onLongClick false until a new
                    // press lands on a keyframe.
                    startX = Double.POSITIVE_INFINITY;
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    pendingKf = null;
                    curX = event.getX();

                    for (int i = 0; i < S.comms().tl().keyframes_count(); i++) {
                        TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(i); //current keyframe
                        TimeLapseLogic.KeyFrame nextKf = S.comms().tl().keyframes(i + 1); //next keyframe
                        float curKfX = (float) UI.map(kf.getTime(), 0, 1, 0, widthWin);
                        // This local curX is a 0..1 time and shadows the pixel-valued field used
                        // by onLongClick.
                        float curX = (float) UI.map(event.getX(), 0, widthWin, 0, 1);

                        // A hit clears any pending keyframe from an earlier interval, so pressing
                        // near a keyframe selects it and moves the gimbal there rather than
                        // offering an insert.
                        if (isCloseTo(event.getX(), curKfX, range)) {
                            selectedKeyframe = i;
                            pendingKf = null;
                            allowMove = true;

                            startX = event.getX();
                            //Go to this keyframe, used when selecting
                            TimeLapseLogic.KeyFrame ckf = S.comms().tl().keyframes(i);
                            S.comms().tl().moveToPositionThread(ckf.getPan(), ckf.getTilt(), ckf.getPanRevs());
                        } else if (pendingKf == null && curX > kf.getTime() && curX < nextKf.getTime()) {

                            // Midpoint of the neighbours' pan totals, split into revolutions and
                            // in-rev pan; floor keeps pan in 0..360, e.g. 300 and 500 give revs 1
                            // and pan 40; -100 and -300 give revs -1 and pan 160.
                            double PanTotalDelta = (kf.getPanTotal() + nextKf.getPanTotal()) / 2.0;
                            double PanRevsTotalDelta = Math.floor(PanTotalDelta / 360.0);
                            pendingKfIndex = i + 1;

                            // Time is the touch position; nothing is inserted until a long press.
                            pendingKf = S.comms().tl().new KeyFrame(curX, 0.0, 0.0); //generate a new "pending" keyframe along the path
                            pendingKf.setTilt((kf.getTilt() + nextKf.getTilt()) / 2.0);
                            pendingKf.setPanRevs(PanRevsTotalDelta);
                            pendingKf.setPan(PanTotalDelta - PanRevsTotalDelta * 360); // convert to local rev pan
                            Dbg.log("pendingKF is set =>" + (pendingKf != null));
                        }
                    }
                    Dbg.log("event x =" + event.getX());
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    // Pixel x kept for the delete check; it changes on DOWN and MOVE.
                    curX = event.getX(); //note that this only gets the current X, pendingKeyframe will be based on the MOST RECENT point touched

                    // First and last keyframes never move in time. Inner ones stay at least rangeT
                    // from each neighbour, e.g. 60 px on a 600 px view gives 0.1, so with
                    // neighbours at 0.2 and 0.6 newT stays in 0.3..0.5. If neighbours are closer
                    // than 2*rangeT, the lower bound is applied last and wins.
                    if (allowMove
                            && selectedKeyframe > 0 && selectedKeyframe < S.comms().tl().keyframes_count() - 1) { // do not allow move the first and last keyframe along time line
                        float newT = (float) UI.map(event.getX(), 0, widthWin, 0, 1);
                        float rangeT = (float) UI.map(range, 0, widthWin, 0, 1);

                        TimeLapseLogic.KeyFrame kf = S.comms().tl().keyframes(selectedKeyframe);
                        TimeLapseLogic.KeyFrame prevKf = S.comms().tl().keyframes(selectedKeyframe - 1);
                        TimeLapseLogic.KeyFrame nextKf = S.comms().tl().keyframes(selectedKeyframe + 1);

                        if (newT > nextKf.getTime() - rangeT)
                            newT = (float) nextKf.getTime() - rangeT;
                        if (newT < prevKf.getTime() + rangeT)
                            newT = (float) prevKf.getTime() + rangeT;

                        kf.setTime(newT);
                    }
                }
                postInvalidate(); //schedule this view to be redrawn
                // Returning false passes the event on to the view's own touch handling, which is
                // what raises onLongClick.
                consumed = false; //allow other listeners to consume the event, eg. buttons
            }
            return consumed;
        }

        @Override
        public boolean onLongClick(View v) {
            Dbg.log("longClick " + (pendingKf == null));
            // Insert takes priority over delete and is refused once 8 keyframes exist.
            if (pendingKf != null && S.comms().tl().keyframes_count() <= 7) { //new keyframe
                Dbg.log("longClick insert");
                S.comms().tl().keyframes_insert(pendingKfIndex, pendingKf);
                pendingKf = null;

                selectedKeyframe = pendingKfIndex;

                TimeLapseLogic.KeyFrame ckf = S.comms().tl().keyframes(selectedKeyframe);
                S.comms().tl().moveToPositionThread(ckf.getPan(), ckf.getTilt(), ckf.getPanRevs());
            } else if (selectedKeyframe > 0 && selectedKeyframe < S.comms().tl().keyframes_count() - 1 //no first/last kf delete
                    && isCloseTo(curX, startX, range / 2)) { //do not allow long-press deletes across a different keyframe
                //delete keyframes - only over selected keyframe (drawn as a shade/highlight)
                Dbg.log("longClick remove");

                // Reached only for inner keyframes when the finger stayed within range/4 (15 dp
                // each way, as isCloseTo halves again) of where the keyframe press began.
                S.comms().tl().keyframes_removeAtIndex(selectedKeyframe);
                // Indices shift after removal, so the selection falls back to the first keyframe.
                selectedKeyframe = 0; //select the first keyframe
            }
            postInvalidate();
            return false;
        }

    }


    /**
     * Open interval of total width range centred on val2, e.g. val2 100 and range 60 accept 70 <
     * val1 < 130.
     */
    private boolean isCloseTo(double val1, double val2, double range) {
        return val1 > val2 - (range / 2) && val1 < val2 + (range / 2);
    }
}
