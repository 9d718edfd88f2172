/*
 * First tab of DualOpActivity; it inflates fragment_dual_op_setup without attaching it to the
 * container.
 */
package com.dalvebex.cfg_dual_op;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.usw_movi_v2_android.R;

public class DualOpSetupFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dual_op_setup, container, false);
	}
}
