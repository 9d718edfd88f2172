/*
 * Shows live motor activity for tilt, pan and roll as three bar graphs. On resume it registers for
 * chart callbacks and asks the comms layer for an alternate stream; each onAddValues call then
 * reads the three motor parameters, runs each through its own high-pass filter and sets the
 * matching bar. On pause it switches the stream off and unregisters, so updates only arrive while
 * the fragment is visible.
 */
package com.dalvebex.cfg_tuning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.shared.MiniBarGraphCTRL;
import com.dalvebex.shared.SignalFilter;
import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TuningMainFragment extends Fragment implements S.ChartUiCallBack{

    SignalFilter highPassFilter1;
    SignalFilter highPassFilter2;
    SignalFilter highPassFilter3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each axis has a separate filter so their states never mix; new filters are built each
        // time the view is created.
        highPassFilter1 = new SignalFilter(SignalFilter.FilterType.HIGH_PASS, 5);
        highPassFilter2 = new SignalFilter(SignalFilter.FilterType.HIGH_PASS, 5);
        highPassFilter3 = new SignalFilter(SignalFilter.FilterType.HIGH_PASS, 5);
        return inflater.inflate(R.layout.fragment_tuning_main, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Signup for graph updates
        S.registerUiCallback(this);

        // Set up the alternate stream for the motor values
        S.comms().setupAlternateStream("Motor Tilt", 150);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the setup in onResume, stopping the stream before dropping the callback.
        S.comms().setupStream(false);
        S.unregisterUiCallback(this);  // Free up CPU when not active
    }

    /**
     * New data has arrived, update the graphs
     */
    @Override
    public void onAddValues() {
        // Add data to the graphs
        updateGraph("Motor Tilt", highPassFilter1, getActivity().findViewById(R.id.tm_bar_tilt));
        updateGraph("Motor Pan", highPassFilter2, getActivity().findViewById(R.id.tm_bar_pan));
        updateGraph("Motor Roll", highPassFilter3, getActivity().findViewById(R.id.tm_bar_roll));
    }

    @Override
    public void onUpdateSpektrum() {
    }

    @Override
    public void onUpdateGPS() {
    }

    /**
     * Drops the sign of the filtered value so swings either way fill the bar equally, then
     * rescales it from the range 0 to 50 onto 0 to 100; ctrl must be a MiniBarGraphCTRL or the
     * cast throws.
     */
    public void updateGraph(String paramName, SignalFilter sf, View ctrl) {
        double val = S.comms().getSafeParameterVal(paramName);
        sf.input(val);
        ((MiniBarGraphCTRL) ctrl).setValue(UI.map(Math.abs(sf.output()), 0, 50, 0, 100));
    }


}
