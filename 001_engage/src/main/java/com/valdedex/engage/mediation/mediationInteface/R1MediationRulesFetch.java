package com.valdedex.engage.mediation.mediationInteface;

/**
 * Told when a mediation rules fetch has ended.
 */
public interface R1MediationRulesFetch {

    void onRulesFetched();

    void onRulesFetchedError();
}
