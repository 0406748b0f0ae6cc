/*
 * Lists values for AppEvent's appEventType as string constants in one namespace. Interface fields
 * are implicitly public, static and final, so callers pass them directly, as in
 * AppEvent.builder(pkg, AppEventType.BUY, ...). Most values are the lower-case form of the
 * constant's name.
 */
package com.tellato.aws.event_grabber.domain;

public interface AppEventType {

    String BUILD = "build";

    String BUY = "buy";

    String CONSUMABLE_PURCHASE = "consumable_purchase";
    String DOUBLE_CASH = "double_cash";
    String DOWNLOAD_CONTENT = "download_content";
    String FIRST_OPEN = "first_open";
    String LEVEL = "level";

    String LOOT = "loot";
    String NOTIFICATION_OPEN = "notification_open";
    String PACKAGE_PURCHASE = "package_purchase";
    String PREMIUM_PURCHASE = "premium_purchase";
    String PROGRESS_FINISHED = "progress_finished";
    String PROGRESS_STARTED = "progress_started";
    String SCREEN_VIEW = "screen_view";
    String SELECT_CONTENT = "select_content";

    /**
     * The value is "share" and not "share_content", so code matching on the stored string must use
     * this shorter form.
     */
    String SHARE_CONTENT = "share";

    String TOKEN_USED = "token_used";

    String TUTORIAL_END = "tutorial_end";
    String TUTORIAL_START = "tutorial_start";
    String UNLOCK_CONTENT = "unlock_content";
    String USER_ADDED_PHONE = "user_added_phone";
    String USER_ADD_ALARM = "user_add_alarm";
    String USER_ADD_CONTACT = "user_add_contact";
    String USER_ADD_ZONE = "user_add_zone";
    String USER_CHANGED_APP = "user_changed_app";
    String USER_COMMENT = "user_comment";
    String USER_OPENED_ACTIVITES = "user_opened_activites";
    String USER_OPENED_NOTIFICATIONS_SET = "user_opened_notifications_set";
    String USER_OPEN_APPS_VIEW = "user_open_apps_view";
    String USER_PICKED_PHONE_OR_DEVICE = "user_picked_phone_or_device";
    String USER_REGISTER = "user_register";
}
