package com.tellato.gallery_library;

/**
 * Shared constants for the gallery library: a log tag, a 30000 timeout reused for connections, API
 * and CDN endpoints built from the gallery.api.url and gallery.cdn.url system properties or
 * defaults, and two preference key names.
 */
public interface Const {

    String TAG = "gallery-library";

    Long READ_TIMEOUT = 30000L;
    Long CONNECTION_TIMEOUT = READ_TIMEOUT;
    String Endpoint = System.getProperty("gallery.api.url", "http://gallery-api.example") + "/api/top/";
    String EndpointValue = System.getProperty("gallery.api.url", "http://gallery-api.example") + "/api/value/";
    String FirebaseCDN = System.getProperty("gallery.cdn.url", "http://api.gallery-cdn.example") + "/api/top/";

    String PrefsUserName = "prefs-user-name";
    String PrefsUserUID = "prefs-user-uuid";
}
