/*
 * Serializable value object for one parsed push payload, filled field by field by PushDataParser.
 */
package com.tellato.android.messaging.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushData implements Serializable {

    public String key;
    public String title;
    public String body;
    public String thumbnail;
    public String hourFrom;
    public String hourTo;
    /**
     * Parsed from the payload's timestamp entry; 0 when that entry is missing or not a number.
     */
    public long timeStamp;
    public boolean prodPush;
    /**
     * Starts empty, but PushDataParser replaces it with the parsed content, which is null when the
     * payload has no content entry.
     */
    public Map<String,String> content = new HashMap<>();

    @Override
    public String toString() {
        return "PushData{" +
                "key='" + key + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", hourFrom='" + hourFrom + '\'' +
                ", hourTo='" + hourTo + '\'' +
                ", timeStamp=" + timeStamp +
                ", prodPush=" + prodPush +
                ", content=" + content +
                '}';
    }

}
