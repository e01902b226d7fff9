/*
 * Stand-in for the survey service's indicator positions (the survey SDK is not served).
 */
package com.pollfish.constants;

public enum Position {
    TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT
}
