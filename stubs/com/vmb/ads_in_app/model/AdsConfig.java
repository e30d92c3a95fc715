package com.vmb.ads_in_app.model;

/**
 * Stand-in for the ad service's config, which no registry serves: it holds the "more apps" link
 * that GetConfig sets.
 */
public class AdsConfig {

    private static AdsConfig instance;
    private String link_more_apps;

    public static AdsConfig getInstance() {
        if (instance == null) {
            instance = new AdsConfig();
        }
        return instance;
    }

    public String getLink_more_apps() {
        return link_more_apps;
    }

    public void setLink_more_apps(String link_more_apps) {
        this.link_more_apps = link_more_apps;
    }
}
