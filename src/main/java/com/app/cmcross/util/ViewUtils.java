/*
 * Shows numbers in a TextView with one decimal digit through one shared DecimalFormat, e.g. 12.345
 * becomes "12.3" and 7 becomes "7.0". The String overload parses its text first and throws on
 * non-numeric input.
 */
package com.app.cmcross.util;

import android.widget.TextView;

import java.text.DecimalFormat;

public class ViewUtils {

    private static DecimalFormat format = new DecimalFormat("##0.0");

    public static void setView(TextView view,String count){
        view.setText(format.format(Double.parseDouble(count)));
    }

    public static void setView(TextView view,float count){
        view.setText(format.format(count));
    }

    public static void setView(TextView view,int count){
        view.setText(format.format(count));
    }
}
