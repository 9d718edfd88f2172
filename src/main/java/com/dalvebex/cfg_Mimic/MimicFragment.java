/*
 * Fragment that MimicActivity passes first to TabbedActivity; it inflates fragment_mimic without
 * attaching it, and the fragment machinery adds the returned view.
 */
package com.dalvebex.cfg_Mimic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.usw_movi_v2_android.R;

public class MimicFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mimic, container, false);
	}

}
