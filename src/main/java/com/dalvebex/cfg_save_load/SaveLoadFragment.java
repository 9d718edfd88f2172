/*
 * Builds one file row from the FN and DATE arguments set by SaveLoadActivity.layoutCells, showing
 * the date and the name without its last four characters. The full name becomes the tag of the
 * delete, rename and apply buttons, which the activity's handlers read.
 */
package com.dalvebex.cfg_save_load;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvebex.usw_movi_v2_android.R;

public class SaveLoadFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_save_load, container, false);

		String fn = getArguments().getString("FN");
		String fDate = getArguments().getString("DATE");

		((TextView) v.findViewById(R.id.sl_date_tv)).setText(fDate);
		// A name shorter than four characters makes substring throw, and the name label then keeps
		// its layout text.
		try {
			((TextView) v.findViewById(R.id.sl_name_tv)).setText(fn.substring(0, fn.length() - 4 ));
		} catch (Exception e) {}
		
		v.findViewById(R.id.sl_delete).setTag(fn);
		v.findViewById(R.id.sl_rename).setTag(fn);
		v.findViewById(R.id.sl_apply).setTag(fn);
		
		return v;
	}
}
