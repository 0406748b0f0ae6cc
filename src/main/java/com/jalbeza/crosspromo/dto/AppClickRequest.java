/*
 * Lombok-backed data holder for the four strings that describe an app click.
 */
package com.jalbeza.crosspromo.dto;

import lombok.Data;

@Data
public class AppClickRequest {

    private String alternativeImage;

    private String appName;

    private String clickedAppName;

    private String crossPromoKeyString;

}
