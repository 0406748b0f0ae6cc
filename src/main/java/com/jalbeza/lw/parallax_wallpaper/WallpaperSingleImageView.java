/*
 * Draws one image stretched over the whole screen with a SpriteBatch. The texture is loaded only
 * when the listener returns a non-null list with fewer than three entries whose first path does
 * not contain "mp4"; otherwise render just clears the screen. resume reloads the texture under the
 * same rule, disposing the old one first. dispose releases the batch and any texture.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class WallpaperSingleImageView {
	public AndroidEventListener androidEventListener;
	private Texture wallpaperTexture;
	private SpriteBatch spriteBatch;
	
	/**
	 * Leaves the listener and batch unset, so render and dispose need the other constructor.
	 */
	public WallpaperSingleImageView() {		
	}
	public WallpaperSingleImageView(AndroidEventListener androidEventListener) {		
		this.androidEventListener = androidEventListener;
		
		spriteBatch = new SpriteBatch();
		// The same three-part condition is repeated in resume, so both must change together.
		if (androidEventListener.getImages() != null && androidEventListener.getImages().length < 3 && !androidEventListener.getImages()[0].contains("mp4")) {
			wallpaperTexture = new Texture(Gdx.files.external(androidEventListener.getImages()[0]));
		}
		// The preview is hidden whether or not an image was loaded.
		androidEventListener.hidePreview();
	}
	
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);  
		spriteBatch.begin();
		if (wallpaperTexture != null) {
			// Fills the full backbuffer size, ignoring the image's aspect ratio.
			spriteBatch.draw(wallpaperTexture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}
		spriteBatch.end();
	}
	public void resume() {
		if (androidEventListener.getImages() != null && androidEventListener.getImages().length < 3 && !androidEventListener.getImages()[0].contains("mp4")) {
			if (wallpaperTexture != null) {
				// The previous texture is disposed before the replacement is created, so repeated
				// resumes hold only one texture.
				wallpaperTexture.dispose();
			}
			wallpaperTexture = new Texture(Gdx.files.external(androidEventListener.getImages()[0]));
		}
	}
	public void pause() {
	}
	public void dispose() {
		spriteBatch.dispose();
		if (wallpaperTexture != null) {
			wallpaperTexture.dispose();
		}
	}
}
