package com.vmb.ads_in_app;

import android.app.Activity;

import com.vmb.ads_in_app.Interface.IUpdateNewVersion;
import com.vmb.ads_in_app.model.AdsConfig;

/**
 * Stand-in for the ad service's remote config, which no registry serves and whose server can't be
 * had: the "more apps" link is the store page of the running app, and the callback gets true.
 */
public class GetConfig {

    public static void init(Activity activity, IUpdateNewVersion listener) {
        AdsConfig.getInstance().setLink_more_apps(
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        listener.onGetConfig(true);
    }
}
