/*
 * Keeps one JSON answer per ad format in a lazily created process-wide singleton. Each setter
 * replaces its stored object outright, and each getter hands it back or a fresh empty object when
 * nothing was set, so readers never get null.
 */
package com.valdedex.engage.publisher.storage;

import org.json.JSONObject;

/**
 * The last offer list answer of each format, for the page's checkCached* calls. A list never set
 * reads as an empty object.
 */
public class R1AdListStorage {

    private static R1AdListStorage instance;

    private JSONObject bannerList;
    private JSONObject interstitialList;
    private JSONObject offerwallList;
    private JSONObject videoList;

    /**
     * Synchronized so that concurrent first calls still end up sharing one instance.
     */
    public static synchronized R1AdListStorage getInstance() {
        if (instance == null) {
            instance = new R1AdListStorage();
        }
        return instance;
    }

    private static JSONObject orEmpty(JSONObject list) {
        // A new empty object is made on each call, so anything a caller adds to an unset list is
        // not kept.
        return list == null ? new JSONObject() : list;
    }

    public void setBannerList(JSONObject list) {
        bannerList = list;
    }

    public JSONObject getBannerList() {
        return orEmpty(bannerList);
    }

    public void setInterstitialList(JSONObject list) {
        interstitialList = list;
    }

    public JSONObject getInterstitialList() {
        return orEmpty(interstitialList);
    }

    public void setOfferwallList(JSONObject list) {
        offerwallList = list;
    }

    public JSONObject getOfferwallList() {
        return orEmpty(offerwallList);
    }

    public void setVideoList(JSONObject list) {
        videoList = list;
    }

    public JSONObject getVideoList() {
        return orEmpty(videoList);
    }
}
