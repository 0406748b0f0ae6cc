/*
 * Holds one application event with its user, app and score fields as a mutable Lombok data object
 * that has getters, setters, equals, hashCode and toString. An instance comes from either
 * constructor or from a builder. The static builder overload below seeds the common identifying
 * fields, so callers only add the event-specific parameters before build().
 */
package com.tellato.aws.event_grabber.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@ToString
@NoArgsConstructor
public class AppEvent {
    private String appPackage;
    private String appEventType;
    private String appEventTypeParam;

    private String uid;
    private Boolean isPremiumUser;
    private String gcmId;
    private String appEventStringParame;
    private String locale;
    private Double appEventDoubleParam;
    private Long appEventLongParam;
    private Integer appEventIntegerParam;
    private String predictionChurn;
    private String predictionSpend;
    private Long lastTimeLaunch;
    private Long lastTimeNotificationReceived;
    private Boolean testUser;
    private String appVersion;
    private Integer stars;
    private Long wallet;
    private Long vipCash;
    private Long efficiency;
    private String starsComment;
    private String bigWallet;
    private String bigEfficiency;


    /**
     * Overload next to Lombok's no-argument builder(). It presets the package, type, uid, premium
     * flag and version, and sets testUser to FALSE. A later testUser(...) call on the returned
     * builder can still override that value.
     */
    public static AppEventBuilder builder(String appPackage, String appEventType, String uid, Boolean isPremiumUser,
                                          String appVersion) {
        return new AppEventBuilder()
                .appPackage(appPackage)
                .appEventType(appEventType)
                .uid(uid)
                .isPremiumUser(isPremiumUser)
                .appVersion(appVersion)
                .testUser(Boolean.FALSE);
    }

}
