package com.valdedex.engage.publisher;

import android.content.Context;

import com.valdedex.emitter.R1Emitter;

import java.io.Serializable;

/**
 * What R1Engage shares between its banners and ad screens: the page URL and track id, which go
 * to R1Publisher as an Intent extra, and the user's profile, which goes to R1ProfileInfo.
 */
public class Parameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private String trackId;

    public Parameters(Context context) {
        R1ProfileInfo.getInstance().initProfile(context);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setUserId(String userId) {
        R1ProfileInfo.getInstance().setUserId(userId);
    }

    /** The age in years, as digits; anything else leaves the age as it was. */
    public void setAge(String age) {
        try {
            R1ProfileInfo.getInstance().setAge(Integer.parseInt(age.trim()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setGender(String gender) {
        R1ProfileInfo.getInstance().setGender(gender);
    }

    public void setAppId(String appId) {
        R1Emitter.getInstance().setEngageEnabled(true);
        R1Emitter.getInstance().setApplicationId(appId);
    }
}
