/*
 * Hosts the tuning screens as tabs and keeps the user on them while an autotune run is active. Tab
 * clicks and the back button reach the base class only when autoTuneRunning reports no operation;
 * otherwise a toast asks the user to cancel first.
 */
package com.dalvebex.cfg_tuning;

import android.view.View;
import android.widget.Toast;

import com.dalvebex.shared.TabbedActivity;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TuningActivity extends TabbedActivity {

    public TuningActivity() {
        // Construct the base class with references to the fragments and specify the layout
        super(R.layout.activity_tuning, new TuningMainFragment(), new TuningAdvancedFragment(), new TuningAdvancedFragment());
    }

    @Override
    public void onClickTab0(View v) {
        if (!autoTuneRunning())
            super.onClickTab0(v);
    }

    @Override
    public void onClickTab1(View v) {
        if (!autoTuneRunning())
            super.onClickTab1(v);
    }

    @Override
    public void onClickInfo(View v) {
        UI.showInfo("tuning", this);
    }

    @Override
    public void onBackPressed() {
        if (!autoTuneRunning())
            super.onBackPressed();
    }

    /**
     * Any nonzero slfOperation counts as running, and the toast here tells the user why each
     * blocked action was ignored.
     */
    private boolean autoTuneRunning(){
        if (S.globals().slfOperation == 0)
            return false;
        else {
            Toast.makeText(this, "Autotune is running. Please cancel before exiting.", Toast.LENGTH_LONG).show();
            return true;
        }
    }
}
