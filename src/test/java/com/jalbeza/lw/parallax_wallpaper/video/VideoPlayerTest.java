/*
 * Drives VideoActor inside a headless libGDX application backed by Robolectric's media player. A
 * path with no file must post exactly one EventException on the EventBus and leave the actor
 * neither buffered nor playing. A registered file must buffer and play only once the Android main
 * looper runs, draw through GL, and stop. The test subscribes itself to the bus and collects every
 * posted exception, so the final count shows that the playable video added none.
 */
package com.jalbeza.lw.parallax_wallpaper.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.jalbeza.lw.parallax_wallpaper.EventException;
import com.jalbeza.lw.parallax_wallpaper.HeadlessGdx;
import com.jalbeza.lw.parallax_wallpaper.VideoActor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    /**
     * Filled by onException from EventBus posts and kept for the whole test, so the count spans
     * both videos.
     */
    private final List<EventException> exceptions = new ArrayList<>();

    @Subscribe
    public void onException(EventException exception) {
        exceptions.add(exception);
    }

    @Test
    public void missingFileIsReportedAndAVideoPlaysDrawsAndStops() {
        HeadlessApplication app = HeadlessGdx.start();
        // Registered before any play so the missing-file report is caught; the finally block
        // unregisters so the default bus keeps no stale subscriber for later tests.
        EventBus.getDefault().register(this);
        try {
            // VideoActor reports only a FileNotFoundException from play; anything else would escape here
            VideoActor missing = new VideoActor("/missing-video.mp4");
            missing.play();
            // The report is only counted after the application's queued runnables have run.
            app.executeRunnables();
            assertEquals(1, exceptions.size());
            assertFalse(missing.isBuffered() || missing.isPlaying());
            missing.dispose();

            FileHandle file = Gdx.files.external("/test-video.mp4");
            // One placeholder byte is enough, since Robolectric's media player serves the media
            // info registered for the file's absolute path.
            file.writeBytes(new byte[]{0}, false);
            // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.file().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            VideoActor actor = new VideoActor("/test-video.mp4");
            actor.play();
            app.executeRunnables();
            // Preparation completes on the Android main looper, not through the libGDX runnables,
            // so nothing is buffered yet.
            assertFalse(actor.isBuffered());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(actor.isBuffered() && actor.isPlaying());

            // Cleared so the check sees only this drawVideo's calls; glDrawArrays takes mode,
            // first and count, so the expected call draws four vertices from index 0.
            HeadlessGdx.glCalls.clear();
            actor.drawVideo();
            assertTrue(HeadlessGdx.glCalls.toString(), HeadlessGdx.glCalls.contains("glDrawArrays[5, 0, 4]"));
            actor.stop();
            assertFalse(actor.isBuffered() || actor.isPlaying());
            actor.dispose();
            file.delete();
            // Still one, so the playable video posted no exception.
            assertEquals(1, exceptions.size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
