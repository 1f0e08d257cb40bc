package com.valdedex.emitter;

/**
 * Stand-in for the maker's sibling emitter SDK: it keeps whether engage is on and the
 * application id. Mediation is always on: nothing here switches it.
 */
public class R1Emitter {

    private static R1Emitter instance;

    private boolean engageEnabled;
    private String applicationId;

    public static synchronized R1Emitter getInstance() {
        if (instance == null) {
            instance = new R1Emitter();
        }
        return instance;
    }

    public void setEngageEnabled(boolean engageEnabled) {
        this.engageEnabled = engageEnabled;
    }

    public boolean getEngageEnabled() {
        return engageEnabled;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public boolean getMediationEnabled() {
        return true;
    }
}
