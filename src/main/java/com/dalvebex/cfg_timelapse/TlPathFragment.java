/*
 * Hosts the time-lapse path editor view and wires three buttons that change the shared time-lapse
 * state in S.comms().tl() and then redraw the view. Done leaves quick-start mode. Set adds or
 * overwrites a keyframe at the current gimbal position. Reset clears the keyframes and commands a
 * move to zero. Button labels and visibility are recomputed from the keyframe count and mode after
 * each click and on resume.
 */
package com.dalvebex.cfg_timelapse;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class TlPathFragment extends Fragment {
    private View set, reset, done;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_timelapse_path, container, false);

        final TlPathCTRL pathCtrl = (TlPathCTRL) root.findViewById(R.id.tl_path_ctrl);

        done = root.findViewById(R.id.tl_doneButton);
        done.setOnClickListener(new View.OnClickListener() {//INNER CLICK LISTENER
            @Override
            public void onClick(View v) {
                // Outside quick-start mode the path view draws curves and keyframe handles instead
                // of the keyframe count text.
                S.comms().tl().isQuickStartMode = false; //when in QS mode, one can move back and forth Keyframe settings/path mode
                setButtonVisibility();

                pathCtrl.postInvalidate();
            }
        });

        set = root.findViewById(R.id.tl_setButton);
        set.setOnClickListener(new View.OnClickListener() {//INNER CLICK LISTENER
            @Override
            public void onClick(View v) {
                // In quick-start mode this appends a keyframe and spaces all times evenly;
                // otherwise it overwrites the selected keyframe, so the count can change before
                // the labels are refreshed.
                pathCtrl.onSetButtonTouch();
                setButtonVisibility();
                pathCtrl.postInvalidate();
            }
        });

        reset = root.findViewById(R.id.tl_resetButton);
        reset.setOnClickListener(new View.OnClickListener() {//INNER CLICK LISTENER
            @Override
            public void onClick(View v) {
                S.comms().tl().clearKeyFrames();

                setButtonVisibility();
                S.comms().tl().moveToPositionThread(0, 0, 0);

                pathCtrl.postInvalidate();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setButtonVisibility();
    }

    private void setButtonVisibility() {
        // Fewer than two keyframes always shows ADD; with two or more, SET is shown only outside
        // quick-start, so in quick-start the label keeps its earlier text.
        if (S.comms().tl().keyframes_count() < 2) ((Button) getView().findViewById(R.id.tl_setButton)).setText("ADD");
        else
            if (!S.comms().tl().isQuickStartMode) ((Button) getView().findViewById(R.id.tl_setButton)).setText("SET");

        // Set is hidden once quick-start holds more than seven keyframes, the same limit at which
        // TlPathCTRL.onSetButtonTouch refuses to add.
        if (S.comms().tl().isQuickStartMode && S.comms().tl().keyframes_count() > 1) //allow to go back when at least 2 kfs are recorded
            done.setVisibility(View.VISIBLE);
        else done.setVisibility(View.GONE);

        //in QS mode, if the max KF is reached, we can't add more
        if (S.comms().tl().isQuickStartMode && S.comms().tl().keyframes_count() > 7) set.setVisibility(View.GONE);
        else set.setVisibility(View.VISIBLE);
    }
}
