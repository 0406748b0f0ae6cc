package com.tellato.gallery_library;

public interface Const {

    String TAG = "gallery-library";

    Long READ_TIMEOUT = 30000L;
    Long CONNECTION_TIMEOUT = READ_TIMEOUT;
    String Endpoint = "http://gallery-api.example/api/top/";
    String EndpointValue = "http://gallery-api.example/api/value/";

    String PrefsUserName = "prefs-user-name";
    String PrefsUserUID = "prefs-user-uuid";
}
