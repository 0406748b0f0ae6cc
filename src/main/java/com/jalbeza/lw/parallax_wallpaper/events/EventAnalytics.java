package com.jalbeza.lw.parallax_wallpaper.events;

/**
 * Event posted for an analytics event with one parameter.
 */
public class EventAnalytics {

    /**
     * Both values are stored as given; neither is checked for null or empty.
     */
    private final String eventName;
    private final String param;

    public EventAnalytics(String eventName, String param) {
        this.eventName = eventName;
        this.param = param;
    }

    public String getEventName() {
        return eventName;
    }

    public String getParam() {
        return param;
    }
}
