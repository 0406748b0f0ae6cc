/*
 * Wraps a VideoPlayer for a single video file on external storage as a scene2d Actor. play posts
 * the load to the render thread and reports a missing file by printing it and posting an
 * EventException. drawVideo renders the player's current frame. The buffered and playing checks
 * swallow any exception and report false.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.jalbeza.lw.parallax_wallpaper.video.VideoPlayer;
import com.jalbeza.lw.parallax_wallpaper.video.VideoPlayerCreator;

import java.io.FileNotFoundException;

import org.greenrobot.eventbus.EventBus;

public class VideoActor extends Actor {

  private VideoPlayer videoPlayer;
  private String wallpaperPath;

  public VideoActor(final String wallpaperPath) {
    this.wallpaperPath = wallpaperPath;
    videoPlayer = VideoPlayerCreator.createVideoPlayer();
  }

  public void dispose() {
    videoPlayer.dispose();
  }

  public void drawVideo() {
    videoPlayer.render();
  }

  /**
   * Returns false both when the player is not buffered and when the query throws.
   */
  public boolean isBuffered() {
    boolean result = false;
    try {
      result = videoPlayer.isBuffered();
    } catch (Exception ignored) {
    }
    return result;
  }

  public boolean isPlaying() {
    boolean result = false;
    try {
      result = videoPlayer.isPlaying();
    } catch (Exception ignored) {
    }
    return result;
  }

  /**
   * The path is resolved against external storage when the runnable runs, not when play is called.
   */
  public void play() {
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        try {
          videoPlayer.play(Gdx.files.external(wallpaperPath));
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          EventBus.getDefault().post(new EventException(e));
        }
      }
    });
  }

  public void stop() {
    videoPlayer.stop();
  }
}
