/*
 * Describes one promoted app link with its view and click event names, and carries a click request
 * prefilled from the same values.
 */
package com.jalbeza.crosspromo.dto;

import lombok.Data;

@Data
public class LinkedAd {
    public static final String VIEW_EVENT_NAME_COMPONENT = "view";
    public static final String CLICK_EVENT_NAME_COMPONENT = "click";

    private Integer id;

    private String imgResource;
    private String link;
    private String title;
    private String name;
    private Integer resource;

    private String adEventView;
    private String adEventClicled;

    private String key;

    private AppClickRequest appClickRequest;

    /**
     * Leaves every field null, including appClickRequest, until the Lombok setters fill them.
     */
    public LinkedAd() {}

    public LinkedAd(Integer id, String imgResource, String link, String title, Integer resource, String name,
                    String adEventView, String adEventClicled, String key, String appNameOnDevice) {
        this.imgResource = imgResource;
        this.link = link;
        this.id = id;
        this.title = title;
        this.resource = resource;
        this.name = name;
        this.adEventView = adEventView;
        this.adEventClicled = adEventClicled;
        this.key = key;

        // create a new appclick request
        this.appClickRequest = new AppClickRequest();
        // The click request reuses this ad's name, key and image, so it names the clicked app;
        // only the device's app name comes from the extra argument.
        appClickRequest.setClickedAppName(name);
        appClickRequest.setCrossPromoKeyString(key);
        appClickRequest.setAlternativeImage(imgResource);
        appClickRequest.setAppName(appNameOnDevice);

    }

}
