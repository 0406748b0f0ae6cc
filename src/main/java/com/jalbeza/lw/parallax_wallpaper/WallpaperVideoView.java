/*
 * A libGDX Game that plays the first listed path as a video when it contains "mp4"; otherwise it
 * only clears the screen each frame. The constructor starts a background thread that waits 500 ms,
 * asks the VideoActor to play (which posts the load to the render thread) and then hides the
 * preview. render clears the screen and draws the current frame between the batch's begin and end.
 * dispose releases the batch and, if present, the actor.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import org.greenrobot.eventbus.EventBus;

public class WallpaperVideoView extends Game {
	public AndroidEventListener androidEventListener;
	private VideoActor videoActor;
	private SpriteBatch spriteBatch;
	private String videoPath;

	/**
	 * Leaves the batch unset, so render and dispose need the other constructor.
	 */
	public WallpaperVideoView() {		
	}
	public WallpaperVideoView(AndroidEventListener androidEventListener) {		
		this.androidEventListener = androidEventListener;
		
		spriteBatch = new SpriteBatch();
		
		if (androidEventListener.getImages() == null) {
			return;
		}
		// Only the first entry is used; the remaining paths are ignored.
		videoPath = androidEventListener.getImages()[0];
		if (!videoPath.contains("mp4")) {
			return; 
		}
		videoActor = new VideoActor(videoPath);
		// Centres the actor in a fixed 720 × 1280 area, not the real screen size.
		videoActor.setPosition(720f/2f, 1280f/2f);
		
		new Thread() {
		    @Override
		    public void run() {
		      try {
		    	  // The 500 ms delay runs on this separate thread so the constructor returns at
		    	  // once.
		    	  Thread.sleep(500); 
		    	  videoActor.play();
		    	  androidEventListener.hidePreview();
		      } catch (InterruptedException e) {
		          // Restores the interrupt flag before reporting, so code further up can still see
		          // the interruption.
		          Thread.currentThread().interrupt();
		          e.printStackTrace();
		          EventBus.getDefault().post(new EventException(e));		      
		      }  
		    }
		}.start();
	}

	@Override
	public void create () {
		
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);  
		spriteBatch.begin();
		
		// The actor is null when there were no images or the first path was not a video.
		if (videoActor != null) {
			videoActor.drawVideo();
		}

		spriteBatch.end();
	}

	@Override
	public void resume() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void dispose() {
		spriteBatch.dispose();
		if (videoActor != null) {
			videoActor.dispose();
		}		
	}
}
