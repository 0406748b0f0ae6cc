// Stands in for Firebase Database's Logger (firebase-database is not served).
package com.google.firebase.database;

public interface Logger {

    enum Level {
        DEBUG, INFO, WARN, ERROR, NONE
    }
}
