package com.jalbeza.lw.parallax_wallpaper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow: EGL has no native side under Robolectric, so libGDX's GL 2.0 check answers yes. */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {

    /**
     * Robolectric matches this by name and signature; isInAndroidSdk = false lets it shadow a
     * class from outside the Android SDK.
     */
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
