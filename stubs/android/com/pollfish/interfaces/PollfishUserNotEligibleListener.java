/*
 * Stand-in for the survey service's listener (the survey SDK is not served).
 */
package com.pollfish.interfaces;

public interface PollfishUserNotEligibleListener {
    void onUserNotEligible();
}
