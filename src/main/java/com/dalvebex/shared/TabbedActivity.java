/*
 * A host activity shows three fragments in one container. A subclass's constructor supplies the
 * layout and fragments, onCreate shows the first, and each tab click records the choice and calls
 * setTabFragment. That method picks slide animations from the direction of travel, replaces the
 * container's fragment, remembers the tab for the next comparison and recolors the tab buttons.
 */
package com.dalvebex.shared;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.dalvebex.usw_movi_v2_android.R;

//The activity will have three tabs, which it will switch with fragments.
public class TabbedActivity extends Activity {

    private Fragment currentFrag;
    private int selTab = 0;
    private int prevSelTab = 0; //Used for the animation.
    private final int activityLayout;
    private final Fragment tab1;
    private final Fragment tab2;
    private final Fragment tab3;

    //When we create this entity, we give it all the structure it needs to be tabbed.
    public TabbedActivity(int layout, Fragment f1, Fragment f2, Fragment f3){
        activityLayout = layout;
        tab1 = f1;
        tab2 = f2;
        tab3 = f3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(activityLayout);
        setTabFragment();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void setTabColors(){
        int sel =ContextCompat.getColor(this, R.color.appCyan);
        int noSel =ContextCompat.getColor(this, R.color.appCyanNoSel);

        // Buttons missing from the layout are skipped; the selected tab gets appCyan and the
        // others appCyanNoSel.
        Button tabButton = (Button)findViewById(R.id.tabs_tab0_btn);
        if (tabButton!=null)
            tabButton.setTextColor(selTab==0? sel : noSel);

        tabButton = (Button)findViewById(R.id.tabs_tab1_btn);
        if (tabButton!=null)
            tabButton.setTextColor(selTab==1? sel : noSel);


        tabButton = (Button)findViewById(R.id.tabs_tab2_btn);
        if (tabButton!=null)
            tabButton.setTextColor(selTab==2? sel : noSel);
    }

    private void setTabFragment(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Moving to a higher tab uses the left-slide pair and anything else uses the right-slide
        // pair, including reselecting a tab and the first show from onCreate, where both values
        // are 0.
        if(prevSelTab < selTab){
            ft.setCustomAnimations(R.animator.slide_left_out, R.animator.slide_left_in);
        }else{
            ft.setCustomAnimations(R.animator.slide_right_out, R.animator.slide_right_in);
        }

        // selTab is only ever 0, 1 or 2, set by the click handlers, so currentFrag always gets one
        // of the three fragments.
        switch (selTab){
            case 0:
                currentFrag = tab1;
                break;
            case 1:
                currentFrag = tab2;
                break;
            case 2:
                currentFrag = tab3;
                break;
        }

        ft.replace(R.id.tabs_fragHolder, currentFrag);

        prevSelTab = selTab;
        ft.commit();

        setTabColors();
    }

    /**
     * Public with a single View parameter, which is the form android:onClick handlers in a layout
     * take.
     */
    public void onClickTab0(View view){
        selTab = 0;
        setTabFragment();
    }
    public void onClickTab1(View view){
        selTab = 1;
        setTabFragment();
    }
    public void onClickTab2(View view){
        selTab = 2;
        setTabFragment();
    }
    public void onClickInfo(View view){
        UI.showInfo("general_ios",this);
    }

}
