package com.jalbeza.lw.parallax_wallpaper.events;

/**
 * Event posted when the user clicks the ad reward button of a locked wallpaper.
 */
public class EventPictureRewardClicked {

    public EventPictureRewardClicked() {
    }
}
