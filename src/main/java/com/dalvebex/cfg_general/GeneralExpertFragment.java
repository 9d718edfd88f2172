/*
 * Expert tab that inflates its layout and wires the c_start button to open CompassCal from the
 * hosting activity.
 */
package com.dalvebex.cfg_general;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.usw_movi_v2_android.Dbg;
import com.dalvebex.usw_movi_v2_android.R;

public class GeneralExpertFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_general_expert, container, false);
		
		// Wired in code because an XML onClick would look for the handler on the activity, not on
		// this fragment.
		v.findViewById(R.id.c_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dbg.log("trying compass cal");
				Intent intent = new Intent(getActivity(), CompassCal.class);
				startActivity(intent);
			}
		});
		return v;
	}
}
