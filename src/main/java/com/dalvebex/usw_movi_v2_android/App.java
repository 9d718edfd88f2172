/*
 * Application object that sets up the shared paints and the dp scale at startup, receives UI
 * callbacks from S and turns parameter, connection and general updates into broadcasts. It also
 * watches activity lifecycles. Each resume re-registers this object with S and calls
 * S.connection() and S.comms().setupStream(). Each pause starts a thread that calls S.finish()
 * after 1.5 seconds unless another resume cancels it first. Moving from one activity to the next
 * pauses then resumes within that window, so S is kept, while leaving the app lets the delay run
 * out.
 */
package com.dalvebex.usw_movi_v2_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalvebex.service_noedit.ParameterStructure;

public class App extends Application implements S.MainUiCallBack, S.ConfigUiCallBack {

    /**
     * Shared paints, configured in onCreate
     */
    public final static Paint stdPaint = new Paint();
    public final static Paint cyanPaint = new Paint();
    public final static Paint cyanStrokePaint = new Paint();
    public final static Paint whitePaint = new Paint();


    /**
     * Pixels per dp
     */
    public static float dp = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Dbg.log("Application onCreate");

        // S.context must be set before anything calls static helpers that show a Toast with it.
        S.context = getApplicationContext();
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        stdPaint.setAntiAlias(true);
        stdPaint.setColor(getResources().getColor(R.color.appLightGreyText));
        stdPaint.setTextSize(getResources().getDimension(R.dimen.mini_knob_text_name));


        cyanPaint.setAntiAlias(true);
        cyanPaint.setColor(getResources().getColor(R.color.appCyan));

        cyanStrokePaint.setAntiAlias(true);
        cyanStrokePaint.setColor(getResources().getColor(R.color.appCyan));
        cyanStrokePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        whitePaint.setColor(Color.WHITE);

        // Done here so static drawing code can read App.dp; other callers with a Context can call
        // ensureDpIsSet too.
        ensureDpIsSet(this);

    }

    /**
     * dp is computed only while it is still 0. Converting 1 dip gives pixels per dp, e.g. 2.0 on a
     * 320 dpi screen.
     */
    public static void ensureDpIsSet(Context context)
    {
        if (dp==0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        }
    }



    @Override
    public void onDisplayParameter(ParameterStructure parameter)
    {
        Intent intent = new Intent();
        // The action is the parameter key itself, so each receiver filters on the keys it cares
        // about.
        intent.setAction(parameter.key);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach packages in the stopped
        // state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    @Override
    public void onStateChange()
    {

    }

    @Override
    public void onGuiUpdateStatus()
    {

    }

    @Override
    public void onDisplayBootIndication()
    {

    }

    @Override
    public void onConnectionStatusChanged(final int msg)
    {
        Dbg.log("onConnectionStatusChanged >" + msg);


        // msg is a string resource id, and 0 means there is no text to show. The Toast is posted
        // to the main thread, so it shows whichever activity is open.
        if (msg != 0) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    Toast.makeText(App.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Sent even when msg is 0, so receivers refresh whether or not a Toast was shown.
        Intent intent = new Intent();
        intent.setAction("onConnectionStatusChanged");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

    @Override
    public void onGeneralUpdate(int msg)
    {

        Intent intent = new Intent();
        intent.setAction("onGeneralUpdate");
        // The int arrives unchanged in the "MSG" extra.
        intent.putExtra("MSG", msg);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }


    private class LifecycleHandler implements ActivityLifecycleCallbacks
    {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // Every activity in the app keeps the screen on.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        /**
         * Only the thread from the latest pause is held; older ones are cancelled through their
         * flag before being replaced.
         */
        DelayedFinishThread thread;

        @Override
        public void onActivityResumed(Activity activity)
        {
            // A resume within 1.5 s of a pause cancels the pending S.finish().
            if (thread != null) thread.requestExit = true;

            S.registerUiCallback(App.this);
            S.registerUiMain(App.this);
            S.connection();
            S.comms().setupStream();
            Dbg.log("onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // Without cancelling the previous thread it would still run and finish S even though a
            // newer pause restarted the delay.
            if (thread != null) thread.requestExit = true;
            thread = new DelayedFinishThread();
            thread.start();
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    }




    private class DelayedFinishThread extends Thread
    {
        /**
         * Volatile because the main thread writes it while the worker thread reads it.
         */
        public volatile boolean requestExit;

        @Override
        public void run()
        {
            try {
                // An interrupt only ends the wait early; the flag is still checked afterwards.
                sleep(1500);
            } catch (InterruptedException ignored) {
            }

            if (!requestExit) {
                S.finish();
            }
        }
    }

}
