package com.jalbeza.lw.parallax_wallpaper;

/**
 * Event posted on the EventBus when an exception was caught.
 */
public class EventException {

    /**
     * Stored as given; null is not rejected.
     */
    private final Throwable throwable;

    public EventException(Throwable throwable) {
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
