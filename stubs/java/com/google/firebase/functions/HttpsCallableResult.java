// Stands in for Firebase Functions' HttpsCallableResult (firebase-functions is not served).
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    /** The callable's result: HashMap, ArrayList, Boolean, Integer/Long/Double, String or null. */
    public Object getData() {
        return data;
    }
}
