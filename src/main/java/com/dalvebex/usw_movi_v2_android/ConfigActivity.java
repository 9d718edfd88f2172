/*
 * Configuration menu screen with public View handlers that each open one settings activity or a
 * flash read/write dialog. Two handlers do extra work first. Save/load opens only after the SD
 * card check. Timelapse first stores the current Heading Assist value under HA_KEY.
 */
package com.dalvebex.usw_movi_v2_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalvebex.cfg_dual_op.DualOpActivity;
import com.dalvebex.cfg_general.GeneralActivity;
import com.dalvebex.cfg_majestic.MajesticActivity;
import com.dalvebex.cfg_save_load.SaveLoadActivity;
import com.dalvebex.cfg_target.TargetActivity;
import com.dalvebex.cfg_timelapse.TlActivity;
import com.dalvebex.cfg_tuning.TuningActivity;
import com.dalvebex.connect.Persistence;
import com.dalvebex.shared.FlashDialog;

public class ConfigActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);
    }



    //---Button Onclick events---
    public void onClickSaveLoad(View v)
    {
        // SaveLoadActivity is started only when Persistence.checkSdWithMsg returns false.
        if (!Persistence.checkSdWithMsg(this)){ //<- check if we can use SD card
            Intent i = new Intent(this, SaveLoadActivity.class);
            startActivity(i);}

    }
    
    public void onClickTuning(View v)
    {
        Intent i = new Intent(this, TuningActivity.class);
        startActivity(i);
    }
    
    public void onClickMajestic(View v)
    {
        Intent i = new Intent(this, MajesticActivity.class);
        startActivity(i);
    }

    public void onClickTimelapse(View v)
    {
        Dbg.log("NOTE:  Storing heading assist. If user hard exits this will be skipped from main screen, or ignored if user exist TL mode from main screen.  HEADING ASSIST is requested on device connection, so should be up to date. Exception - user reads flash configuration.");
        // The double is stored as text, e.g. 12.5 becomes "12.5" and 3 becomes "3.0".
        double ha = S.comms().getSafeParameterVal("Heading Assist");
        S.persist().setString(""+ha, "HA_KEY");
        
        Intent i = new Intent(this, TlActivity.class);
        startActivity(i);
    }
    
    public void onClickDualOp(View v)
    {
        Intent i = new Intent(this, DualOpActivity.class);
        startActivity(i);
    }
                   
    public void onClickTarget(View v)
    {
        Intent i = new Intent(this, TargetActivity.class);
        startActivity(i);
    }
    
    public void onClickGeneral(View v)
    {
        Intent i = new Intent(this, GeneralActivity.class);
        startActivity(i);
    }
    
    public void onClickRead(View v)
    {
        // FlashDialog gets mode 0 with the read title here and mode 1 with the write title in
        // onClickWrite; no reference to it is kept.
        new FlashDialog( 0, S.getString(R.string.menu_read_config), this);
    }
    
    public void onClickWrite(View v)
    {
    	new FlashDialog( 1, S.getString(R.string.menu_write_config), this);    	
    }
}
