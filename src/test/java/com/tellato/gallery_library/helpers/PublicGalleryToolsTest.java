/*
 * Checks three helpers: formatNumbers shortens counts with k and M suffixes and keeps the sign,
 * validateUserName rejects names with '.', '#', '$', '[', ']' or a space, and Pass.decrypt
 * reverses Pass.encrypt.
 */
package com.tellato.gallery_library.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicGalleryToolsTest {

    @Test
    public void formatNumbersValidateUserNameAndPassRoundTrip() {
        assertEquals("999", PublicGalleryTools.formatNumbers(999));
        assertEquals("1.5k", PublicGalleryTools.formatNumbers(1500));
        // 1500 keeps one decimal as "1.5k", while 12345 is shown as "12k" with no decimal.
        assertEquals("12k", PublicGalleryTools.formatNumbers(12345));
        assertEquals("-2M", PublicGalleryTools.formatNumbers(-2000000));
        assertTrue(PublicGalleryTools.validateUserName("anna_b"));
        for (String name : new String[]{"a.b", "a#b", "a$b", "a[b", "a]b", "a b"}) {
            assertFalse(name, PublicGalleryTools.validateUserName(name));
        }
        assertEquals("secret key", Pass.decrypt(Pass.encrypt("secret key")));
    }
}
