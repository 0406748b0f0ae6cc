/*
 * Drives the app's libGDX Launcher, as a WallpaperView, on HeadlessGdx. Each test writes small PNG
 * layers to external storage and hands their paths and the wallpaper type to the launcher through
 * a stub AndroidEventListener. It then reads private fields back by reflection to check three
 * things: the decals a parallax wallpaper builds and how tilt moves them, how resume swaps layers
 * or textures, and what a static wallpaper draws. Tests change type and images before create or
 * resume, because the launcher reads them through the listener. The last tests cover Assets and
 * the decal and actor accessors.
 */
package com.jalbeza.lw.parallax_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Relative to Gdx.files.external, which HeadlessGdx roots in a temp folder.
     */
    private static final String DIR = "/Android/data/com.jalbeza.app.w3d.wallpaper.parallax.live.background/files/.downloaded/";

    private HeadlessApplication app;
    private final List<String> written = new ArrayList<>();
    /**
     * Records the decal count each time the launcher calls hidePreview, showing whether the layers
     * were built before the preview was hidden.
     */
    private final List<Integer> decalsWhenPreviewHidden = new ArrayList<>();
    private Launcher launcher;
    private String type;
    private String[] images;

    private final AndroidEventListener listener = new AndroidEventListener() {
        public void setWallpaper() {}
        public void hidePreview() {
            try {
                decalsWhenPreviewHidden.add(decals().size());
            } catch (ReflectiveOperationException e) {
                // The interface method cannot throw a checked exception, so reflection failures
                // surface as an assertion error.
                throw new AssertionError(e);
            }
        }
        public boolean isGameFragmentVisible() { return true; }
        public String getWallpaperType() { return type; }
        public void setWallpaperType(String wallpaperType) { type = wallpaperType; }
        public float[] getRotationMatrix() { return new float[16]; }
        public int getOrientation() { return 6; }
        public void setImages(String... newImages) { images = newImages; }
        public String[] getImages() { return images; }
    };

    @Before
    public void setUp() {
        app = HeadlessGdx.start();
    }

    @After
    public void tearDown() {
        // The null check covers tests such as the Assets one that never create a launcher; every
        // written PNG is deleted either way.
        if (launcher != null) launcher.dispose();
        for (String path : written) Gdx.files.external(path).delete();
    }

    /** Writes one PNG layer per width (the width tells the layers apart) under the download folder. */
    private String[] layers(String name, int... widths) {
        // The width is the only way to tell layers apart, e.g. layers("p", 2, 3, 4) writes p0.png
        // 2 px wide, p1.png 3 px and p2.png 4 px, each 4 px tall.
        String[] paths = new String[widths.length];
        for (int i = 0; i < widths.length; i++) {
            paths[i] = DIR + name + i + ".png";
            Pixmap pixmap = new Pixmap(widths[i], 4, Pixmap.Format.RGBA8888);
            PixmapIO.writePNG(Gdx.files.external(paths[i]), pixmap);
            pixmap.dispose();
            written.add(paths[i]);
        }
        return paths;
    }

    private List<Decal> decals() throws ReflectiveOperationException {
        return HeadlessGdx.field(HeadlessGdx.field(launcher, "parallaxScreen"), "decals");
    }

    private void assertLayers(int... widths) throws ReflectiveOperationException {
        // Layers must keep their order, so widths match by index, and layer i must sit at depth z
        // = i + 1.
        List<Decal> decals = decals();
        assertEquals(widths.length, decals.size());
        for (int i = 0; i < widths.length; i++) {
            assertEquals(widths[i], decals.get(i).getTextureRegion().getTexture().getWidth());
            assertEquals(i + 1, decals.get(i).getZ(), 0f);
        }
    }

    @Test
    public void parallaxMakesOneDecalPerLayerTiltsThemWithinBoundsAndResumeReplacesThem() throws Exception {
        type = "parallax";
        images = layers("p", 2, 3, 4);
        launcher = new WallpaperView(listener);
        launcher.create();
        launcher.resize(720, 1280);
        // Runs the runnables the launcher posted to the application; the decals are only checked
        // after this.
        app.executeRunnables();
        assertLayers(2, 3, 4);
        // The last hidePreview saw all three decals.
        assertEquals(Integer.valueOf(3), decalsWhenPreviewHidden.get(decalsWhenPreviewHidden.size() - 1));

        launcher.render();
        app.executeRunnables();
        // roll of 60 degrees, kept to 30 by checkBoundsX; pitch 0
        HeadlessGdx.accelerometer[0] = -9.81f * (float) Math.sin(Math.toRadians(60));
        HeadlessGdx.accelerometer[2] = 9.81f * (float) Math.cos(Math.toRadians(60));
        // Sets x ≈ -8.50 and z ≈ 4.905. Sixty frames at 0.2 s make 12 s of simulated time for the
        // layers to settle.
        for (int frame = 0; frame < 60; frame++) launcher.render();
        List<Decal> decals = decals();
        for (int i = 0; i < 3; i++) {
            // Expected x is 30·(3−i)·0.0030·3: 0.81 for layer 0, 0.54 for layer 1 and 0.27 for
            // layer 2, so lower layers move further.
            assertEquals(30f * (3 - i) * 0.0030f * 3, decals.get(i).getX(), 0.005f);
            assertEquals(0f, decals.get(i).getY(), 0.005f);
        }
        assertTrue(decals.get(0).getX() > decals.get(1).getX() && decals.get(1).getX() > decals.get(2).getX());

        images = layers("q", 5, 6);
        // resume reads images again and replaces all decals with the two new layers.
        launcher.resume();
        assertLayers(5, 6);
    }

    @Test
    public void parallaxSkipsNullLayersAndBearsNoImages() throws Exception {
        type = "parallax";
        String[] a = layers("n", 2, 3, 4, 5);
        // The null entry is skipped, leaving two decals of widths 2 and 3.
        images = new String[]{a[0], null, a[1]};
        launcher = new WallpaperView(listener);
        launcher.create();
        launcher.resize(720, 1280);
        app.executeRunnables();
        assertLayers(2, 3);
        launcher.render(); // the fragment shows: the layers are loaded again
        app.executeRunnables();
        assertLayers(2, 3);
        images = new String[]{null, a[2], a[3]};
        launcher.resume();
        // The leading null is skipped too, so a[2] and a[3] give widths 4 and 5.
        assertLayers(4, 5);

        images = null;
        launcher.resume();
        // With no image list, resume keeps the current decals.
        assertLayers(4, 5);
        launcher.dispose();
        launcher = new WallpaperView(listener);
        launcher.create();
        launcher.render();
        app.executeRunnables();
        launcher.resume();
        // A new launcher created with no images ends with no decals after render and resume.
        assertLayers();
    }

    @Test
    public void staticResumeReplacesItsTextureAndBearsNoImages() throws Exception {
        type = "static";
        images = layers("r", 7, 8);
        String second = images[1];
        // Static uses a single image; the second path is held back for resume.
        images = new String[]{images[0]};
        launcher = new WallpaperView(listener);
        launcher.create();
        Object view = HeadlessGdx.field(launcher, "wallpaperSingleImageView");
        Texture first = HeadlessGdx.field(view, "wallpaperTexture");
        images = new String[]{second};
        launcher.resume();
        // The proxy hands out handle 1, and libGDX sets a disposed texture's handle to 0.
        assertEquals(0, first.getTextureObjectHandle()); // disposed
        assertEquals(8, ((Texture) HeadlessGdx.field(view, "wallpaperTexture")).getWidth());
        images = null;
        launcher.resume();
        // With no images, resume and render must simply not throw.
        launcher.render();
    }

    @Test
    public void textureDrawableOfAMissingTextureIsNull() {
        Assets assets = new Assets();
        // A file the Assets never loaded gives null rather than a drawable.
        assertNull(assets.getTextureDrawable("missing.png"));
        assets.dispose();
    }

    @Test
    public void staticWallpaperDrawsItsOneImage() throws Exception {
        type = "static";
        images = layers("s", 7);
        launcher = new WallpaperView(listener);
        launcher.create();
        launcher.resize(720, 1280);
        // Clears the log so only this frame's GL calls are counted.
        HeadlessGdx.glCalls.clear();
        launcher.render();
        Texture texture = HeadlessGdx.field(HeadlessGdx.field(launcher, "wallpaperSingleImageView"), "wallpaperTexture");
        assertEquals(7, texture.getWidth());
        List<String> draws = new ArrayList<>();
        for (String call : HeadlessGdx.glCalls) if (call.startsWith("glDraw")) draws.add(call);
        assertEquals(1, draws.size());
        // Mode 4 is GL_TRIANGLES, and 6 indices make two triangles, that is, one quad for the
        // image.
        assertTrue(draws.get(0), draws.get(0).startsWith("glDrawElements[4, 6,"));
    }

    @Test
    public void decalAndActorAccessorsReadBackWhatTheySet() {
        Decal decal = Decal.newDecal(1, 1, new TextureRegion());
        DecalAccessor decalAccessor = new DecalAccessor();
        Image image = new Image();
        ActorAccessor actorAccessor = new ActorAccessor();
        float[] values = {20f, 10f, 5f}; // rotation reads back through libGDX's approximate atan2: 0.25 degrees
        for (int type = 1; type <= 7; type++) {
            float[] read = new float[3];
            if (type <= 6) {
                decalAccessor.setValues(decal, type, values);
                // getValues returns how many values the type uses, so only that many are compared;
                // decals take types 1 to 6 and actors 1 to 7.
                int count = decalAccessor.getValues(decal, type, read);
                assertArrayEquals("decal " + type, Arrays.copyOf(values, count), Arrays.copyOf(read, count), 0.25f);
            }
            actorAccessor.setValues(image, type, values);
            int count = actorAccessor.getValues(image, type, read);
            assertArrayEquals("actor " + type, Arrays.copyOf(values, count), Arrays.copyOf(read, count), 1e-3f);
        }
    }
}
