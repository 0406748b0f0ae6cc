// Stands in for Firebase Auth's AuthResult (firebase-auth is not served); the code only names the type.
package com.google.firebase.auth;

public interface AuthResult {
}
