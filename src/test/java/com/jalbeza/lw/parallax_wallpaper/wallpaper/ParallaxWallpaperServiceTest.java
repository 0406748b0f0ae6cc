/*
 * Checks the wallpaper services declared in the manifest and that each hands its WallpaperView the
 * wallpaper stored in Preferences. For both service classes the test stores a wallpaper as JSON
 * plus a change flag, starts the service and its engine the way the system does, then reads the
 * type and image paths back through the view's event listener, which must be the service itself.
 * Storing a second wallpaper while the engine runs must change what the listener returns and leave
 * the change flag false, so the listener re-reads the stored data on demand. Each round tears the
 * engine and service down before the next.
 */
package com.jalbeza.lw.parallax_wallpaper.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.utils.Json;
import com.jalbeza.lw.parallax_wallpaper.ShadowAndroidGraphics;
import com.jalbeza.lw.parallax_wallpaper.WallpaperView;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperData;
import com.jalbeza.lw.parallax_wallpaper.data.WallpaperDataBuilder;
import com.jalbeza.lw.parallax_wallpaper.helpers.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class ParallaxWallpaperServiceTest {
    /**
     * Shared by store and the package-manager query, so Preferences written here are the ones the
     * service under test reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What AndroidLauncher's set-wallpaper button stores. */
    private void store(String type, String... layers) {
        WallpaperData data = new WallpaperDataBuilder().setType(type).setLayersPaths(layers).createWallpaperData();
        // Serialized with libGDX Json against WallpaperData.class so it can be read back as the
        // same type.
        Preferences.putString(context, Preferences.Keys.CURRENT_WALLPAPER, new Json().toJson(data, WallpaperData.class));
        // Marks new data; the second half of the test checks that it ends up false once the
        // listener has been read.
        Preferences.putBoolean(context, "wallpaper_change", true);
    }

    /** Starts the service's engine as the system does; Gdx.files is then the engine's own. */
    public static WallpaperService.Engine startEngine(ParallaxWallpaperService service) {
        WallpaperService.Engine engine = service.onCreateEngine();
        // onCreate comes before onSurfaceCreated, the same order the system uses.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    @Test
    public void servicesRunWallpaperViewWithTheStoredWallpaper() throws Exception {
        List<String> declared = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            // Each declared wallpaper service must require the bind permission; the system binds
            // only services that do.
            assertEquals("android.permission.BIND_WALLPAPER", info.serviceInfo.permission);
            declared.add(new WallpaperInfo(context, info).getServiceName());
        }
        // Exactly the two services checked below, so a third declaration fails here.
        assertEquals(2, declared.size());

        // A raw Class array, so the element type is unchecked; both entries are
        // ParallaxWallpaperService or a subclass of it.
        for (Class<? extends ParallaxWallpaperService> type : new Class[]{ParallaxWallpaperService.class, VideoWallpaperService.class}) {
            assertTrue(declared.contains(type.getName()));
            // Stored before the service is created so the engine starts with this wallpaper.
            store("parallax", "/a.png", "/b.png");
            ServiceController<? extends ParallaxWallpaperService> controller = Robolectric.buildService(type).create();
            ParallaxWallpaperService service = controller.get();
            WallpaperService.Engine engine = startEngine(service);
            // The engine's libGDX application runs a WallpaperView, and its androidEventListener
            // is where the stored data is exposed.
            WallpaperView view = (WallpaperView) service.getLiveWallpaper().getApplicationListener();
            assertSame(service, view.androidEventListener);
            assertEquals("parallax", view.androidEventListener.getWallpaperType());
            assertArrayEquals(new String[]{"/a.png", "/b.png"}, view.androidEventListener.getImages());

            // Written while the engine keeps running, without restarting it.
            store("video", "/c.mp4");
            assertEquals("video", view.androidEventListener.getWallpaperType());
            assertArrayEquals(new String[]{"/c.mp4"}, view.androidEventListener.getImages());
            // With a default of true, the key must exist and hold false, so reading the listener
            // consumed the change flag.
            assertFalse(Preferences.getBoolean(context, "wallpaper_change", true));
            // Teardown runs in reverse of startEngine and then destroys the service, so the next
            // class gets a fresh engine.
            engine.onSurfaceDestroyed(engine.getSurfaceHolder());
            engine.onDestroy();
            controller.destroy();
        }
    }
}
