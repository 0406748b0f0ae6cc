/*
 * Enum of ad locations, each carrying a string value; launcher is its only constant.
 */
package com.tellato.android.crosspromo;

public enum AdLocations {

    launcher("launcher");

    private final String value;

    AdLocations(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
