// Stands in for Firebase Functions' FirebaseFunctionsException (firebase-functions is not served).
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    /** Firebase's (gRPC) error codes. */
    public enum Code {
        /**
         * Firebase's codes also carry their numeric gRPC value; these constants carry none.
         */
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED;

        static Code fromHttpStatus(int status) {
            switch (status) {
                case 200: return OK;
                case 400: return INVALID_ARGUMENT;
                case 401: return UNAUTHENTICATED;
                case 403: return PERMISSION_DENIED;
                case 404: return NOT_FOUND;
                case 409: return ABORTED;
                case 429: return RESOURCE_EXHAUSTED;
                case 499: return CANCELLED;
                case 500: return INTERNAL;
                case 501: return UNIMPLEMENTED;
                case 503: return UNAVAILABLE;
                case 504: return DEADLINE_EXCEEDED;
                default: return UNKNOWN;
            }
        }
    }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
