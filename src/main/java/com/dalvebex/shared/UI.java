package com.dalvebex.shared;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvebex.service_noedit.IndicatorStructure;
import com.dalvebex.service_noedit.MachineFailStructure;
import com.dalvebex.service_noedit.ProgressBarStructure;
import com.dalvebex.usw_movi_v2_android.App;
import com.dalvebex.usw_movi_v2_android.R;
import com.dalvebex.usw_movi_v2_android.S;

public class UI {

    public static double radiansToDegrees(double radians)
    {
        return (radians * 180) / Math.PI;
    }

    public static double degreesToRadians(double degrees)
    {
        return (degrees * Math.PI) / 180;
    }

    /**
     * Calculates the rotation angle (in degrees) formed by connecting the two given points
     * @param a Start point
     * @param b End point
     * @return The angle in degrees
     */
    public static double rotationAngleOfPoint(Point a, Point b) {
        // atan2 gives (-180, 180], so after the net -90 offset the result lies in [0, 360). Screen
        // y grows downward, so b directly to the right of a gives 0 - 90 + 360 = 270, and b
        // directly below a gives 90 - 90 = 0.
        double rad = Math.atan2(b.y - a.y, b.x - a.x);
        double deg = radiansToDegrees(rad);

        //offset the angle
        deg+=30;
        deg -=120;
        if (!(deg >= 0)) deg += 360;

        return deg;
    }


    static public boolean checkLogStateWithMsg()
    {
        boolean connected = true;
        if(!S.globals().isLoggedOn()){
            Toast.makeText(S.context, R.string.main_no_connection, Toast.LENGTH_LONG).show();
            connected = false;
        }
        return connected;
    }

    static public boolean checkConnectionWithMsg()
    {
        boolean connected = true;
        if(!S.globals().connected){
            Toast.makeText(S.context, R.string.main_no_connection, Toast.LENGTH_LONG).show();
            connected = false;
        }
        return connected;
    }




    /**
     * If string is longer than provided int, split by finding spaces
     * Used for text which might not fit in width and need 'word-wrap'
     * @param  len int
     * @param  str String
     * @return  String with inserted \n chars for split
     */
    static public String splitStr(int len, String str){
        // At most one newline is inserted, and text that already contains a newline is returned
        // unchanged. If no space is found among the ten characters before len, the split lands
        // exactly at len, even mid-word.
        if (str.length()>len) {
            if (!str.contains("\n")) {
                int split=len;
                for (int x=split;x>len-10;x--){    //start from end and only check a last few letters
                    if (str.substring(0,x).endsWith(" ")) {split=x; break;}
                }
                str = str.substring(0,split) + "\n" + str.substring(split);
            }
        }
        return str;
    }

    public static void showInfo(String paramName, Object owner)
    {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("FILENAME", paramName);
        infoDialog.setArguments(args);
        // owner must be a Fragment or an Activity; anything else fails the Activity cast.
        if (owner instanceof Fragment) {
            infoDialog.show(((Fragment) owner).getFragmentManager(), "");
        } else {
            infoDialog.show(((Activity) owner).getFragmentManager(), "");
        }
    }




    /**
     * Names are matched with contains() against the whole comma-separated string, so any substring
     * matches too. The vertical set is checked first.
     */
    private static String verticalSet = "MAP ROLL,MAP YAW";
    private static String switchSet = "MAP MODE,MAP HOME SWITCH, MAP ARM ENABLE SWITCH";



    /**
    * Draw graphic for rc inputs etc, based on name of parameter
    * @param canvas provides draw methods
    * @param chartVal  used to position the FILL graphic
    * @param paint  class instance for draw commands
    * @param centerWin  centre of the window we are drawing
    * @param BOX_SZ half size of the box, scaled by dp
    * @param name  used to decide old RC in switch, vertical, horizontal
     */
    public static void drawGraph(Canvas canvas, float chartVal, Paint paint, Point centerWin, float BOX_SZ, String name)
    {

        // Maps chartVal onto -1..1 around 1500: for example 2000 gives 1, 1750 gives 0.5 and 1000
        // gives -1. Values further out are clamped below.
        float zeroPoint = 1500f;
        float max = 500f;

        float norm = (chartVal - zeroPoint) / max;    //normalised for gui

        if (norm > 1f) {
            norm = 1f;
        } else if (norm < -1f) {
            norm = -1f;
        }

        // Draw component within box BOX_SZ scaled for windows scale
        paint.setColor(Color.argb(90, 90, 90, 90));
        paint.setStyle(Paint.Style.FILL);

        if (verticalSet.contains(name.toUpperCase())) {
            // The bar grows along x from the centre, to the right for a positive norm.
            drawRectOriented(canvas, centerWin.x
                    , centerWin.y - BOX_SZ * App.dp
                    , centerWin.x + BOX_SZ * App.dp * (norm)
                    , centerWin.y + BOX_SZ * App.dp
                    , paint);

        } else if (switchSet.contains(name.toUpperCase())) {
            // A band 2*m tall moves up for a positive norm. It is pulled m back toward the centre
            // so it stays inside the box: with BOX_SZ 30 and norm 1, the band spans cy-30dp to
            // cy-10dp.
            float m = 10f * App.dp;
            //more like a gauge
            float ofs = -1f * norm * (BOX_SZ * App.dp);    //graph values
            ofs = centerWin.y + ofs;    //align centre
            if (norm < 0f) ofs -= m;    //index bar
            if (norm > 0f) ofs += m;
            drawRectOriented(canvas, centerWin.x - BOX_SZ * App.dp, ofs - m, centerWin.x + BOX_SZ * App.dp, ofs + m, paint);
        } else {
            // The bar grows upward from the centre for a positive norm, and downward for a
            // negative one.
            drawRectOriented(canvas, centerWin.x - BOX_SZ * App.dp
                    , centerWin.y
                    , centerWin.x + BOX_SZ * App.dp
                    , centerWin.y + -1f * BOX_SZ * App.dp * norm
                    , paint);
        }
    }

    //used to ensure draw rect is positive direction
    public static void drawRectOriented(Canvas g, float x1, float y1, float x2, float y2, Paint p)
    {
        // A negative norm makes x2 < x1 or y2 < y1. Swapping puts the corners in the left/top,
        // right/bottom order that drawRect expects.
        if (x1 > x2) {
            float sv = x1;
            x1 = x2;
            x2 = sv;
        }
        if (y1 > y2) {
            float sv = y1;
            y1 = y2;
            y2 = sv;
        }
        g.drawRect(x1, y1, x2, y2, p);
    }


    public static String getChartNameFor(String key)
    {
        // replaceAll takes a regex, but this pattern has no special characters, so it is replaced
        // literally and case-sensitively.
        return key.replaceAll("Map Remote", "RC cmd");    //just change remote to cmd
    }

    /**
     * Types: ProgressBarStructure, IndicatorStructure, MachineFailStructure
     * @return 1 if the item is shown in red, else 0
     */
    public static int update(int rTitle, int rValue, Object item, String overrideTitle, View root)
    {
        String title = "---";
        String value = "---";
        int color = Color.WHITE;

        // When not logged on, the item and overrideTitle are ignored, "---" is shown in white, and
        // 0 is returned.
        if (S.globals().isLoggedOn()) {
            if (item instanceof ProgressBarStructure) {
                title = ((ProgressBarStructure)item).getTitle();
                value = ((ProgressBarStructure)item).getFormattedValue();
                if (((ProgressBarStructure)item).getColor() == R.drawable.status_progress_bar_red) {
                    color = Color.RED;
                }
            } else if (item instanceof IndicatorStructure) {
                title = ((IndicatorStructure)item).getTitle();
                value = ((IndicatorStructure)item).getFormattedValue();
                if (((IndicatorStructure)item).getColor() == R.drawable.status_box_red) {
                    color = Color.RED;
                }
            } else if (item instanceof MachineFailStructure) {
                title = "FAIL";
                value = ((MachineFailStructure)item).getFormattedValue();
                if (((MachineFailStructure)item).getColor() == R.drawable.status_box_red) {
                    color = Color.RED;
                }
            }

            if (overrideTitle!=null) {title = overrideTitle;}
        }

        if (root!=null) {
            ((TextView) root.findViewById(rTitle)).setText(title.toUpperCase());    //<- Upper case for all status titles
            ((TextView) root.findViewById(rValue)).setText(value);
            ((TextView) root.findViewById(rValue)).setTextColor(color);

            // Text is still set before hiding, so a null item leaves "---" in views that are GONE.
            if (item==null){
                root.findViewById(rTitle).setVisibility(View.GONE);
                root.findViewById(rValue).setVisibility(View.GONE);
            }else {
                root.findViewById(rTitle).setVisibility(View.VISIBLE);
                root.findViewById(rValue).setVisibility(View.VISIBLE);
            }
        }

        // Gives 1 per red item, so results from several indicators can be added to count faults.
        return (color == Color.RED) ? 0x01 : 0;    //return fault in indicator
    }

    public static double map(double x, double in_min, double in_max, double out_min, double out_max)
    {
        //Do not use without checking in_min != in_max
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }


    public static String secondsToHMS(int secondsOriginal)
    {
        String timeStr = "";

        if(!S.globals().isLoggedOn()) {
            timeStr = "---";
        } else {
            int seconds = secondsOriginal;

            // For example, 3725 gives "01:02:05" and 125 gives "02:05". Hours are not capped, so
            // 100 hours or more prints three digits.
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            seconds -= (hours * 3600) + (minutes * 60);

            if (hours == 0)
                timeStr = String.format("%02d:%02d", minutes, seconds);
            else
                timeStr = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        return timeStr;
    }
}
