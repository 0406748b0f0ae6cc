/*
 * Checks that PushDataParser turns a map of push strings into PushData. The timestamp string is
 * parsed to a long, testProd "true" becomes prodPush, and the content JSON becomes a map. An
 * unparsable timestamp yields 0 and leaves the other fields intact.
 */
package com.tellato.android.messaging.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDataParserTest {

    /**
     * Builds a full payload in which only the timestamp varies between tests.
     */
    private static Map<String, String> message(String timestamp) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New wallpapers");
        data.put("body", "Ten new parallax wallpapers");
        data.put("key", "w42");
        data.put("timestamp", timestamp);
        data.put("hourFrom", "9");
        data.put("hourTo", "21");
        data.put("testProd", "true");
        // A JSON object whose values are strings; each key becomes an entry of push.content.
        data.put("content", "{\"w42\":\"parallax\",\"w43\":\"static\"}");
        return data;
    }

    @Test
    public void parsesThePushMessageData() {
        PushData push = new PushDataParser(message("1700000000000")).getValue();

        assertEquals("New wallpapers", push.title);
        assertEquals("Ten new parallax wallpapers", push.body);
        assertEquals("w42", push.key);
        assertEquals(1700000000000L, push.timeStamp);
        // The hour bounds stay strings and are not parsed.
        assertEquals("9", push.hourFrom);
        assertEquals("21", push.hourTo);
        assertTrue(push.prodPush);
        assertEquals("parallax", push.content.get("w42"));
        assertEquals("static", push.content.get("w43"));
    }

    @Test
    public void badTimestampGivesZero() {
        PushData push = new PushDataParser(message("yesterday")).getValue();

        // "yesterday" is not a number, so timeStamp falls back to 0.
        assertEquals(0L, push.timeStamp);
        assertEquals("New wallpapers", push.title);
    }
}
