/*
 * Shows a local HTML help page from the app's assets in a WebView inside a dialog with no title
 * bar. onCreateDialog removes the title, and onCreateView builds the asset URL from the FILENAME
 * argument, falling back to no_info. onResume then sizes the window from dimension resources, once
 * the dialog exists.
 */
package com.dalvebex.shared;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class InfoDialog extends DialogFragment{
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    @Override
    public void onResume() {
        super.onResume();
        int width  = (int) getResources().getDimension(R.dimen.info_dialog_width);
        int height = (int) getResources().getDimension(R.dimen.info_dialog_height);

        // The dialog's window only exists once the fragment is running, so the size is set here
        // rather than when the view is created.
        getDialog().getWindow().setLayout(width,height);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.dialog_info, container, false);

        WebView mWebView = (WebView) v.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        String prefix = "file:///android_asset/movi_html/";
        // Mimic mode reads pages from a separate asset folder with the same file names.
        if(S.persist().isMimic())prefix = "file:///android_asset/mimic_html/";

        // default to something which exists
        String fn = "no_info";
        Bundle bundle = getArguments();
        if (bundle != null&&bundle.getString("FILENAME")!=null) {
            fn = bundle.getString("FILENAME");
        }
        // clean file name
        fn = fn.toLowerCase().replaceAll("[-/ \\()?:!&.,;+]","_");

        // For example, FILENAME "Motor Speed (RPM)" becomes "motor_speed__rpm_", so the page
        // loaded is motor_speed__rpm_.html under the chosen prefix.
        String asset = prefix + fn + ".html";

        mWebView.loadUrl(asset);

        return v;
    }
}
