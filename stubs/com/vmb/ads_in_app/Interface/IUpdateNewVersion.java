package com.vmb.ads_in_app.Interface;

/**
 * Stand-in for the ad service's config callback, which no registry serves.
 */
public interface IUpdateNewVersion {

    void onGetConfig(boolean status);
}
