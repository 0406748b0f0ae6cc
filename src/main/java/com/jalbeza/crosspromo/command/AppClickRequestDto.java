/*
 * Lombok @Data gives these four string fields getters, setters, equals, hashCode and toString, and
 * the class is Serializable.
 */
package com.jalbeza.crosspromo.command;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppClickRequestDto implements Serializable {

    private String appName;
    private String clickedAppName;
    private String alternativeImage;
    private String crossPromoKeyString;

}
