/*
 * Passes each libGDX lifecycle callback to one of three wallpaper renderers (parallax, static
 * image or video), chosen by the type string from the Android event listener. create builds all
 * three renderers but only initialises the parallax screen. isPreview must be set before create,
 * because create is the only place that reads it. Boolean flags pick the active renderer, and
 * resume reads the type again, so a type change made while paused takes effect on the next resume.
 * If the type matches none of the three strings, every callback does nothing.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;

public class Launcher implements ApplicationListener {

	public boolean isPreview = false;
	public AndroidEventListener androidEventListener;

	private ParallaxScreen parallaxScreen;
	private WallpaperSingleImageView wallpaperSingleImageView;
	private WallpaperVideoView wallpaperVideoView;
	private boolean isParallax = false;
	private boolean isStatic = false;
	private boolean isVideo = false;

	public Launcher() {
	}

	public Launcher(AndroidEventListener androidEventListener) {
		this.androidEventListener = androidEventListener;
	}

	@Override
	public void create() {
		isParallax = "parallax".equals(androidEventListener.getWallpaperType());
		isStatic = "static".equals(androidEventListener.getWallpaperType());
		isVideo = "video".equals(androidEventListener.getWallpaperType());

		// The preview flag is passed in only here, so changing isPreview after create has no
		// effect on the parallax screen.
		parallaxScreen = new ParallaxScreen(androidEventListener, isPreview);
		parallaxScreen.init();

		wallpaperSingleImageView = new WallpaperSingleImageView(androidEventListener);

		wallpaperVideoView = new WallpaperVideoView(androidEventListener);
	}

	@Override
	public void dispose() {
		if (isParallax) {
			parallaxScreen.dispose();
		} else if (isStatic) {
			wallpaperSingleImageView.dispose();
		} else if (isVideo) {
			wallpaperVideoView.dispose();
		}
	}

	@Override
	public void pause() {
		if (isParallax) {
			parallaxScreen.pause();
		} else if (isStatic) {
			wallpaperSingleImageView.pause();
		} else if (isVideo) {
			wallpaperVideoView.pause();
		}
	}

	@Override
	public void render() {
		if (isParallax) {
			parallaxScreen.render(Gdx.graphics.getDeltaTime());
		} else if (isStatic) {
			wallpaperSingleImageView.render();
		} else if (isVideo) {
			wallpaperVideoView.render();
		}
	}

	@Override
	public void resize(int width, int height) {
		// Only the parallax screen receives size changes; the static and video renderers are never
		// told the new width and height.
		if (isParallax) {
			parallaxScreen.resize(width, height);
		}
	}

	@Override
	public void resume() {
		// Reading the type again here, instead of relying on the values set in create, lets render
		// and dispose switch to the newly chosen renderer after a pause.
		isParallax = "parallax".equals(androidEventListener.getWallpaperType());
		isStatic = "static".equals(androidEventListener.getWallpaperType());
		isVideo = "video".equals(androidEventListener.getWallpaperType());

		if (isParallax) {
			parallaxScreen.resume();
		} else if (isStatic) {
			wallpaperSingleImageView.resume();
		} else if (isVideo) {
			wallpaperVideoView.resume();
		}
	}
}
