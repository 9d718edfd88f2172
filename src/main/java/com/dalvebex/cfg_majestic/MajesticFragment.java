/*
 * Inflates fragment_majestic as the view of a stateless fragment; passing false leaves attaching
 * the view to the container to the framework.
 */
package com.dalvebex.cfg_majestic;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvebex.usw_movi_v2_android.R;

public class MajesticFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate( R.layout.fragment_majestic, container, false);
	}

}
