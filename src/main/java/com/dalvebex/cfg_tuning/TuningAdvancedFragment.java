/*
 * Supplies the advanced tab's content by inflating its layout without attaching it, since the
 * framework attaches the returned view itself.
 */
package com.dalvebex.cfg_tuning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.usw_movi_v2_android.R;

/**
 * This fragment represents the 'advanced' tab.
 */

public class TuningAdvancedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuning_advanced, container, false);
    }
}
