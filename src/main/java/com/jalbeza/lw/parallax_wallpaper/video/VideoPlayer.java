package com.jalbeza.lw.parallax_wallpaper.video;

import com.badlogic.gdx.files.FileHandle;

import java.io.FileNotFoundException;

/**
 * Plays a video file and draws its current frame.
 */
public interface VideoPlayer {

    void play(FileHandle file) throws FileNotFoundException;

    boolean render();

    boolean isBuffered();

    boolean isPlaying();

    void stop();

    void dispose();
}
