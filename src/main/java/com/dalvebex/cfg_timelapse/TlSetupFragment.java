/*
 * Shows two values derived from the shared time-lapse settings, the total photo count and the
 * event duration. They are refreshed on resume and after the reset button restores the default
 * settings.
 */
package com.dalvebex.cfg_timelapse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvebex.shared.UI;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TlSetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_timelapse_setup, container, false);

        View reset = root.findViewById(R.id.tls_resetButton);
        reset.setOnClickListener(new View.OnClickListener() {//INNER CLICK LISTENER
            @Override
            public void onClick(View v) {
                S.comms().tl().loadSettingsDefaults();
                updateSettingsScreen();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSettingsScreen();
    }

    private void updateSettingsScreen() {
        TextView t1 = (TextView) getView().findViewById(R.id.tls_title1);
        TextView v1 = (TextView) getView().findViewById(R.id.tls_value1);
        TextView t2 = (TextView) getView().findViewById(R.id.tls_title2);
        TextView v2 = (TextView) getView().findViewById(R.id.tls_value2);

        float targetLength = (float) S.comms().tl().getSettings().targetClipLength;
        float targetFPS = (float) S.comms().tl().getSettings().timelapseOutputFPS;

        t1.setText("TOTAL PHOTOS");
        // Photos are clip length times output FPS, rounded to the nearest whole number with ties
        // to even, e.g. 10 s at 24 fps gives 240; %02d pads single digits, so 5 shows as 05.
        v1.setText(String.format("%02d", (int) Math.rint(targetLength * targetFPS)));

        t2.setText("TIMELAPSE DURATION");
        // Event length is truncated to whole seconds before it is formatted as hours, minutes and
        // seconds.
        v2.setText(UI.secondsToHMS((int) S.comms().tl().getSettings().getEventLength()));

        View targetClipLengthKnob = getView().findViewById(R.id.tls_target_clip_length_mini_knob);
        // Invalidating the knob makes it redraw with the current clip length, e.g. after a reset.
        targetClipLengthKnob.postInvalidate();
    }
}
