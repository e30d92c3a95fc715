package com.vmb.ads_in_app.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the ad service's handler, which no registry serves: it shows no ad, and its exit
 * confirmation asks "Exit?" and finishes the activity on Yes.
 */
public class AdsHandler {

    private static AdsHandler instance;

    public static AdsHandler getInstance() {
        if (instance == null) {
            instance = new AdsHandler();
        }
        return instance;
    }

    public void displayInterstitial(Activity activity, boolean show) {
    }

    public void showCofirmDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    public void destroyInstance() {
        instance = null;
    }
}
