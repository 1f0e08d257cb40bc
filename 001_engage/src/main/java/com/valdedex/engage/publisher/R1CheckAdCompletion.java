/*
 * Callback contract that hands a caller a list of completed track ids.
 */
package com.valdedex.engage.publisher;

import java.util.ArrayList;

public interface R1CheckAdCompletion {
    void getCompletedTrackIds(ArrayList<String> trackIds);
}
