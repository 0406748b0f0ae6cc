/*
 * Names kinds of gallery data; the constants carry no fields or behaviour.
 */
package com.tellato.gallery_library.data;

public enum DataType {
    NEW,
    TOP_MONTH,
    TOP,
    ACCEPTED,
    CURRENT_MONTH_PATH,
    APP_VERSION,
    AUTHOR_PAINTINGS,
    AUTHOR_LIKED_PAINTINGS
}
