/*
 * Holds a single String value, exposed read-only through getValue.
 */
package com.tellato.gallery_library.data;

public class SingleValueData {
    private String value;

    public String getValue() {
        return value;
    }
}
