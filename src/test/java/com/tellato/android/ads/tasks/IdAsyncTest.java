/*
 * Checks IdAsync's lookup of the advertising id. With no stored id, it takes the id from
 * AdvertisingIdClient, hands it to the callback and stores it through AdTools. Once an id is
 * stored, it returns that one instead. A Robolectric shadow answers the client call with a fixed
 * id.
 */
package com.tellato.android.ads.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tellato.android.ads.AdTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdAsyncTest.ShadowAdvertisingIdClient.class)
public class IdAsyncTest {

    /**
     * The fixed value the shadow returns; the test only compares it.
     */
    static final String DEVICE_AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    // Google Play services' advertising-id service, which the test device lacks
    @Implements(className = "com.google.android.gms.ads.identifier.AdvertisingIdClient", isInAndroidSdk = false)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // The boolean is the limit-ad-tracking flag, left off.
            return new AdvertisingIdClient.Info(DEVICE_AD_ID, false);
        }
    }

    private String result;

    /**
     * Resets result, waits on get() for the background work, then drains the main looper so
     * onPostExecute has delivered the id before it is returned.
     */
    private String runIdAsync(Activity activity) throws Exception {
        result = null;
        new IdAsync(new OnFinishCallback() {
            @Override
            public void onPostExecute(String id) {
                result = id;
            }
        }).execute(activity).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void returnsTheClientsIdAndStoresItThenTheStoredOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(DEVICE_AD_ID, runIdAsync(activity));
        assertEquals(DEVICE_AD_ID, AdTools.getGID(activity));

        // The stored id now takes precedence over the client's.
        AdTools.storeGID(activity, "stored-id");
        assertEquals("stored-id", runIdAsync(activity));
    }
}
