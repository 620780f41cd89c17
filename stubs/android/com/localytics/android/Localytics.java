// Stand-in for Localytics (not served here): an analytics service; a tagged event goes nowhere.
package com.localytics.android;

public class Localytics {

    public static void tagEvent(String event) {
    }
}
