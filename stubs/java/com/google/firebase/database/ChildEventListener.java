// Stands in for Firebase Database's ChildEventListener (firebase-database is not served); the code only names the type.
package com.google.firebase.database;

public interface ChildEventListener {
}
