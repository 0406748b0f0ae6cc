/*
 * Renders a stack of image layers as libGDX decals in a 3D perspective scene and shifts each layer
 * by an amount that depends on device tilt, which produces a parallax effect. While the host
 * reports the game fragment as visible, render records a baseline pitch once and then reads the
 * rotation-vector or accelerometer sensor. It clamps and low-pass filters that tilt into
 * lastAccelValueX/Y and queues position tweens, which the TweenManager applies after the batch is
 * flushed. init, updateImages and resume rebuild the decal list from the listener's image paths,
 * one decal per non-null path at increasing depth. resize sets the orientation, which changes
 * clamp ranges, axis mapping and the camera offset; init must run before render, resize or
 * dispose.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;
import aurelienribon.tweenengine.TweenManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ParallaxScreen {
  public enum Orientation {
    PORTRAIT, LANDSCAPE
  }

  protected Assets assets;
  private DecalBatch decalBatch;
  private PerspectiveCamera perspectiveCamera;
  private AndroidEventListener androidEventListener;
  private Orientation currentOrientation;
  private TweenManager tweenManager;
  boolean isPreview = false;
  private float width, height;
  /**
   * Smoothing factor for both low-pass filters: each frame moves the stored value a quarter of the
   * way toward the new reading.
   */
  private static final float alpha = 0.25f;
  /**
   * The first call to checkBoundsX or lowPassFilterX consumes this flag (Y likewise), so only that
   * first call seeds or passes the value through.
   */
  private boolean firstTimeX = true;
  private boolean firstTimeY = true;
  private boolean firstTimeZ = true;
  private boolean isViewLoaded = false;
  /**
   * Filtered tilt in degrees that drives the decal offsets; it is reset to 0 on resize, and an
   * exact 0 is treated as unset and reseeded from the next raw reading.
   */
  private float lastAccelValueX = 0;
  private float lastAccelValueY = 0;
  private boolean isFirstLoad = true;
  private long startTime = 0;
  /**
   * Kept as a float because it is a multiplier in the offset formula; set from the number of
   * images.
   */
  private float imagesCount = 4;
  /**
   * Baseline pitch in degrees subtracted from readings so the starting pose counts as neutral; it
   * shifts by 10 when the relative pitch goes beyond ±60.
   */
  private float yStartValue = 20;
  /**
   * Last visibility seen; render draws only when this is true, and it is updated at the end of
   * each frame.
   */
  private boolean gameFragmentVisible = false;
  /**
   * Decal at list index i sits at z = i + 1, so index 0 is farthest from the camera at z = 45 and,
   * by the offset formula, moves the most.
   */
  private ArrayList<Decal> decals = new ArrayList<Decal>();
  /**
   * Paths matching the decals in order; resume compares the first entry to decide whether to
   * rebuild.
   */
  private ArrayList<String> currentImages = new ArrayList<String>();

  /**
   * Camera offset applied in landscape, kept so that the switch back to portrait can undo it.
   */
  float zValue = 0;
  float yValue = 0;


  public ParallaxScreen(AndroidEventListener androidEventListener, boolean isPreview) {
    this.androidEventListener = androidEventListener;
    this.isPreview = isPreview;
  }

  /**
   * Acts only when visibility changes: becoming visible rebuilds the decals from the current image
   * list, and becoming hidden only records the new state.
   */
  private void checkGameFragmentVisibility() {
    if (gameFragmentVisible != androidEventListener.isGameFragmentVisible()) {
      gameFragmentVisible = androidEventListener.isGameFragmentVisible();

      if (androidEventListener.isGameFragmentVisible()) {

        updateImages();
      }
    }
  }

  /**
   * Runs once. It takes the baseline from the rotation-vector pitch if that sensor exists,
   * otherwise from normalised gravity as atan2(y, z) in degrees; for example, flat face-up gravity
   * (0, 0, 1) gives 0° and upright (0, 1, 0) gives 90°.
   */
  private void initStartValues() {
    if (isFirstLoad) {
      boolean isRPVAvailable = Gdx.input.isPeripheralAvailable(Input.Peripheral.RotationVector);
      isFirstLoad = false;
      startTime = System.currentTimeMillis();
      if (isRPVAvailable) {
        yStartValue = Gdx.input.getPitch();
      } else {
        float[] gravity = new float[3];
        float x = Gdx.input.getAccelerometerX();
        float y = Gdx.input.getAccelerometerY();
        float z = Gdx.input.getAccelerometerZ();
        gravity[0] = x;
        gravity[1] = y;
        gravity[2] = z;

        final double gravityNorm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);

        gravity[0] = gravity[0] / (float) gravityNorm;
        gravity[1] = gravity[1] / (float) gravityNorm;
        gravity[2] = gravity[2] / (float) gravityNorm;

        final int pitchDegrees = (int) Math.round(Math.toDegrees(Math.atan2(gravity[1], gravity[2])));
        final int rollDegrees = (int) Math.round(Math.toDegrees(Math.atan2(-gravity[0], Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2]))));

        yStartValue = pitchDegrees;
      }
    }
  }
  /**
   * Clamps both values, then reports movement if either differs from the stored filtered value by
   * more than 2 degrees; for example, with a stored X of 10, a reading of 11.5 is ignored and 12.5
   * counts. The clamp calls can also seed the stored values on their first use.
   */
  private boolean isAccelerometerSensorValuesMovedEnough(float xVal, float yVal) {
    xVal = checkBoundsX(xVal);
    yVal = checkBoundsY(yVal);

    if (xVal > lastAccelValueX + 2 || xVal < lastAccelValueX - 2) {
      return true;
    }
    if (yVal > lastAccelValueY + 2 || yVal < lastAccelValueY - 2) {
      return true;
    }
    return false;
  }
  /**
   * Applies the same 2-degree dead band as the accelerometer check.
   */
  private boolean isRotationVectorSensorValuesMovedEnough(float xVal, float yVal) {
    xVal = checkBoundsX(xVal);
    yVal = checkBoundsY(yVal);

    if (xVal > lastAccelValueX + 2 || xVal < lastAccelValueX - 2) {
      return true;
    }
    if (yVal > lastAccelValueY + 2 || yVal < lastAccelValueY - 2) {
      return true;
    }
    return false;
  }

  /**
   * Turns the device rotation matrix into a quaternion and takes the negated yaw (the negated
   * pitch in landscape). It scales that by 0.3 and clamps it, then sets it at once as each decal's
   * X rotation; a yaw of 40 gives -12, which is kept in portrait, while in landscape the ±5 clamp
   * limits values.
   */
  private void rotateDecal() {
    float[] rotationMatrix = new float[16];
    Gdx.input.getRotationMatrix(rotationMatrix);
    final Matrix4 matrix = new Matrix4(rotationMatrix);
    final Quaternion orientation = matrix.getRotation(new Quaternion());
    float yaw = -orientation.getYaw();
    if (Orientation.LANDSCAPE.equals(currentOrientation)) {
      yaw = -orientation.getPitch();
    }

    for (Decal decal : decals) {
      try {
        final Tween tween1 = Tween.set(decal, DecalAccessor.ROTATION_XYZ);
        tween1.target(checkBoundsX(yaw * 0.3f),
            0f, 0f);
        tween1.start(tweenManager);

      } catch (Exception e) {
        // The try is inside the loop, so a failure on one decal is posted as an EventException and
        // the others are still rotated.
        EventBus.getDefault().post(new EventException(e));
      }
    }
  }

  /**
   * Derives raw X (roll) and Y (pitch minus baseline) from the rotation vector or, failing that,
   * the accelerometer; with neither sensor both stay 0. It then clamps and filters them into the
   * stored values and tweens every decal toward its depth-scaled offset over 0.1 s.
   */
  private void updateDecalAcceleration(float deltaTime) {
    final boolean isRPVAvailable = Gdx.input.isPeripheralAvailable(Input.Peripheral.RotationVector);
    final boolean isAccAvailable = Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer);

    float[] gravity = new float[3];
    float x = Gdx.input.getAccelerometerX();
    float y = Gdx.input.getAccelerometerY();
    float z = Gdx.input.getAccelerometerZ();
    gravity[0] = x;
    gravity[1] = y;
    gravity[2] = z;

    final double gravityNorm = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);

    gravity[0] = gravity[0] / (float) gravityNorm;
    gravity[1] = gravity[1] / (float) gravityNorm;
    gravity[2] = gravity[2] / (float) gravityNorm;
    // Angle between the device z-axis and gravity: 0° lying face-up, 90° upright; for example, a
    // normalised z of 0.17 gives about 80°.
    int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravity[2])));

    float xVal = 0;
    float yVal = 0;
    if (isRPVAvailable) {
      float[] rotationMatrix = androidEventListener.getRotationMatrix();
      final Matrix4 matrix = new Matrix4(rotationMatrix);
      final Quaternion orientation = matrix.getRotation(new Quaternion());

      // Roll is negated so that tilting maps to the intended horizontal direction of the layers.
      xVal = -Gdx.input.getRoll();
      yVal = Gdx.input.getPitch() - yStartValue;

      // Recentres the baseline in 10-degree steps toward the current pitch; for example, baseline
      // 20 and pitch 85 give yVal 65, the baseline becomes 30, and the next frame gives 55 for the
      // same pose.
      if (yVal < -60) {
        yStartValue = yStartValue - 10;
      } else if (yVal > 60) {
        yStartValue = yStartValue + 10;
      }
      // Above 80° of inclination, X keeps the previous filtered value instead of the roll; only at
      // or below that does rotateDecal also turn the layers.
      if (inclination > 80) {
        xVal = lastAccelValueX;
      } else {
        rotateDecal();
      }

    } else if (isAccAvailable) {
      // Pitch is atan2(gy, gz) and roll is atan2(-gx, √(gy² + gz²)), both rounded to whole
      // degrees; for example, normalised gravity (0.5, 0, 0.866) gives a roll of -30°.
      final int pitchDegrees = (int) Math.round(Math.toDegrees(Math.atan2(gravity[1], gravity[2])));
      final int rollDegrees = (int) Math.round(Math.toDegrees(Math.atan2(-gravity[0], Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2]))));

      xVal = rollDegrees;
      yVal = pitchDegrees - yStartValue;
      // Inside the dead band the previous values are reused, so the filter input equals its output
      // and the layers stay put.
      if (!isAccelerometerSensorValuesMovedEnough(xVal, yVal)) {
        xVal = lastAccelValueX;
        yVal = lastAccelValueY;
      }
    }

    // An exact zero means unset (after resize or at start), so the next reading is used directly
    // instead of easing in from 0.
    if (Float.compare(lastAccelValueX, 0) == 0) {
      lastAccelValueX = xVal;
    }
    if (Float.compare(lastAccelValueY, 0) == 0) {
      lastAccelValueY = yVal;
    }
    // In landscape, roll feeds Y and pitch feeds X because the screen axes are swapped. The filter
    // step: with a stored 10 and an input of 20, the result is 10 + 0.25 × 10 = 12.5.
    if (Orientation.PORTRAIT.equals(currentOrientation)) {
      lastAccelValueX = lowPassFilterX(checkBoundsX(xVal), lastAccelValueX);
      lastAccelValueY = lowPassFilterY(checkBoundsY(yVal), lastAccelValueY);
    } else {
      lastAccelValueX = lowPassFilterX(checkBoundsX(yVal), lastAccelValueX);
      lastAccelValueY = lowPassFilterY(checkBoundsY(xVal), lastAccelValueY);
    }

    // One try wraps the whole loop, so an exception stops the remaining decals for this frame.
    try {
      for (Decal decal : decals) {
        final Tween tween1 = Tween.to(decal, DecalAccessor.POSITION_XY, 0.1f);

        // The scale is (imagesCount − index) × k × imagesCount. With 4 images and a Y of 20, index
        // 0 gets 20 × 0.04 = 0.8 (negated to -0.8) and index 3 gets -0.2; with an X of 10, index 0
        // moves 0.48.
        final float yValAdjust = -(lastAccelValueY * ((imagesCount - decals.indexOf(decal)) * 0.0025f * imagesCount) - 0);
        final float xValAdjust = (0 + lastAccelValueX * ((imagesCount - decals.indexOf(decal)) * 0.0030f * imagesCount));

        tween1.target(xValAdjust, yValAdjust);
        tween1.setCallback(new TweenCallback() {
          @Override
          public void onEvent(int eventType, BaseTween<?> source) {}
        });
        tween1.start(tweenManager);
      }
    } catch (Exception e) {
      EventBus.getDefault().post(new EventException(e));
    }
  }

  /**
   * Posted to the render thread so that textures are created on the GL thread. The lists are
   * cleared first, so a null image array leaves no layers. Null paths are skipped without using a
   * depth slot, and imagesCount becomes the number actually added.
   */
  private void updateImages() {
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        decals.clear();
        currentImages.clear();
        final String[] images = androidEventListener.getImages();
        if (images == null) {
          return;
        }
        int i = 0;
        for (String item : images) {
          if (item == null) {
            continue;
          }
          final TextureRegion imageTexture = new TextureRegion(assets.getTextureExternal(item));

          Decal decalBG = Decal.newDecal(imageTexture, true);
          decalBG.setPosition(0, 0, i + 1);

          decalBG.setScale(0.02f);
          decals.add(decalBG);
          currentImages.add(item);
          i++;
        }
        imagesCount = i;
      }
    });
  }

  /**
   * Clamps to ±30 in portrait and ±5 in landscape; for example, 42 becomes 30 or 5. The first call
   * ever seeds lastAccelValueX with the unclamped value.
   */
  public float checkBoundsX(float val) {
    if (firstTimeX) {
      firstTimeX = false;
      lastAccelValueX = val;
    }

    float leftMax = -30f;
    float rightMax = 30f;

    if (Orientation.LANDSCAPE.equals(currentOrientation)) {
      leftMax = -5f;
      rightMax = 5f;
    }

    if (val > rightMax) {
      val = rightMax;
    }
    if (val < leftMax) {
      val = leftMax;
    }
    return val;
  }

  /**
   * Clamps to ±28 whatever the orientation; the first call seeds lastAccelValueY with the
   * unclamped value.
   */
  public float checkBoundsY(float val) {
    if (firstTimeY) {
      lastAccelValueY = val;
      firstTimeY = false;
    }

    float upMax = 28f;
    float downMax = -28f;
    if (val > upMax) {
      val = upMax;
    }
    if (val < downMax) {
      val = downMax;
    }
    return val;
  }

  /**
   * A 45° field of view with a pixel viewport, placed at z = 45 with the default -z view
   * direction, so decals at z = 1..n lie well within the 1–300 clip range.
   */
  protected void createCamera() {
    perspectiveCamera = new PerspectiveCamera(45f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    perspectiveCamera.near = 1f;
    perspectiveCamera.far = 300f;
    perspectiveCamera.position.set(0f, 0f, 45f);
  }

  /**
   * The accessor must be registered before any decal tween is built, and the batch is built after
   * the camera because its group strategy sorts by that camera.
   */
  public void init() {
    createCamera();
    Tween.registerAccessor(Decal.class, new DecalAccessor());
    tweenManager = new TweenManager();
    decalBatch = new DecalBatch(new CameraGroupStrategy(perspectiveCamera));

    width = 720f;
    height = 1280f;

    assets = new Assets();

    final String[] images = androidEventListener.getImages();
    if (images == null) {
      return;
    }
    // Counts every entry, including null ones, unlike the rebuild in updateImages.
    imagesCount = images.length;

    // A first path containing "mp4" stops setup here, so no decals are built and hidePreview is
    // not called from this method.
    if (images[0].contains("mp4")) {
      return;
    }
    Gdx.app.postRunnable(new Runnable() {
      @Override
      public void run() {
        int i = 0;
        for (String item : images) {
          if (item == null) {
            continue;
          }
          final TextureRegion imageTexture = new TextureRegion(assets.getTextureExternal(item));

          Decal decalBG = Decal.newDecal(imageTexture, true);
          decalBG.setPosition(0, 0, i + 1);

          decalBG.setScale(0.02f);
          decals.add(decalBG);
          currentImages.add(item);
          i++;
        }
        // The preview is hidden only after all decals exist on the render thread.
        androidEventListener.hidePreview();
      }
    });
  }

  /**
   * Exponential smoothing: output + alpha × (input − output). The first call returns the input
   * unchanged.
   */
  public float lowPassFilterX(float input, float output) {
    if (firstTimeX) {
      firstTimeX = false;
      return input;
    }

    return output + alpha * (input - output);
  }

  public float lowPassFilterY(float input, float output) {
    if (firstTimeY) {
      firstTimeY = false;
      return input;
    }

    return output + alpha * (input - output);
  }

  /**
   * Clears to transparent black with depth testing on. It then computes offsets, updates the
   * camera, draws all decals and only afterwards advances the tweens, so tween changes show on the
   * next frame. Visibility is checked last, so a change takes effect one frame later.
   */
  public void render(float delta) {
    Gdx.gl.glClearColor(0, 0, 0, 0);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT |
        GL20.GL_STENCIL_BUFFER_BIT |
        GL20.GL_DEPTH_BUFFER_BIT
    );
    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

    if (gameFragmentVisible) {
      initStartValues();
      updateDecalAcceleration(delta);
      perspectiveCamera.update();

      for (int i = 0; i < decals.size(); i++) {
        final Decal decal = decals.get(i);
        decalBatch.add(decal);
      }
      decalBatch.flush();
      try {
        tweenManager.update(delta);
      } catch (Exception ignored) {

      }
    }
    checkGameFragmentVisibility();
  }

  /**
   * Zeroing the filtered values makes the next reading reseed them. In landscape the camera moves
   * up 8 and 20 toward the layers, for example z 45 → 25. The switch to portrait moves it back
   * only if that offset was applied, then clears it.
   */
  public void resize(int width, int height) {
    isViewLoaded = false;
    perspectiveCamera.update();
    lastAccelValueX = 0;
    lastAccelValueY = 0;

    if (width > height) {
      if (Orientation.PORTRAIT.equals(currentOrientation)) {

      }
      this.currentOrientation = Orientation.LANDSCAPE;
      perspectiveCamera.viewportWidth = width;
      perspectiveCamera.viewportHeight = height;

      zValue = 20;
      yValue = 8;

      perspectiveCamera.translate(0, yValue, -zValue);
    } else {
      if (Orientation.LANDSCAPE.equals(currentOrientation)) {

      }
      this.currentOrientation = Orientation.PORTRAIT;

      perspectiveCamera.viewportWidth = width;
      perspectiveCamera.viewportHeight = height;

      if (zValue > 0) {
        perspectiveCamera.translate(0, -yValue, zValue);
      }
      zValue = 0;
      yValue = 0;
    }
    isViewLoaded = true;
  }

  public void pause() {

  }

  public void hide() {

  }

  /**
   * Rebuilds only when both lists are non-empty and the first path has changed; otherwise it
   * returns and keeps the current layers.
   */
  public void resume() {
    final String[] images = androidEventListener.getImages();

    if (images != null && images.length > 0 && currentImages.size() > 0) {
      if (currentImages.get(0).equals(images[0])) {
        return;
      }
    } else {
      return;
    }

    decals.clear();
    currentImages.clear();

    // Unlike init and updateImages, this rebuild runs directly rather than being posted. The index
    // still increments after a failed image, so that depth slot stays empty.
    int index = 0;
    for (String item : images) {
      if (item == null) {
        continue;
      }
      try {
        if (!isPreview) {
          // The non-preview path loads the texture straight from external storage with linear
          // filtering; the preview path goes through Assets.
          final Texture texture = new Texture(Gdx.files.external(item));
          texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);


          Decal decalBG = Decal.newDecal(new TextureRegion(texture), true);
          decalBG.setPosition(0, 0, index + 1);

          decalBG.setScale(0.02f);

          decals.add(decalBG);
          currentImages.add(item);

          // Each new layer starts at scale 0.018 and eases to 0.02 over 2 s, a short zoom-in.
          final aurelienribon.tweenengine.Timeline timeline = aurelienribon.tweenengine.Timeline.createSequence();
          final Tween tween1 = Tween.set(decalBG, DecalAccessor.SCALE);
          tween1.target(0.018f);
          timeline.push(tween1);

          final Tween tween2 = Tween.to(decalBG, DecalAccessor.SCALE, 2f);
          tween2.ease(TweenEquations.easeInOutQuad);
          tween2.target(0.02f);
          timeline.push(tween2);
          timeline.start(tweenManager);

        } else {
          final TextureRegion imageTexture = new TextureRegion(assets.getTextureExternal(item));

          Decal decalBG = Decal.newDecal(imageTexture, true);
          decalBG.setPosition(0, 0, index + 1);

          decalBG.setScale(0.02f);
          decals.add(decalBG);
          currentImages.add(item);


          final aurelienribon.tweenengine.Timeline timeline = aurelienribon.tweenengine.Timeline.createSequence();
          final Tween tween1 = Tween.set(decalBG, DecalAccessor.SCALE);
          tween1.target(0.018f);
          timeline.push(tween1);

          final Tween tween2 = Tween.to(decalBG, DecalAccessor.SCALE, 2f);
          tween2.ease(TweenEquations.easeInOutQuad);
          tween2.target(0.02f);
          timeline.push(tween2);
          timeline.start(tweenManager);
        }
      } catch (Exception e) {
        EventBus.getDefault().post(new EventException(e));
      }
      index++;
    }
  }

  /**
   * Releases the decal batch and the textures held by Assets.
   */
  public void dispose() {
    decalBatch.dispose();
    assets.dispose();
  }
}
