/*
 * Loads and caches libGDX textures through four AssetManagers that differ only in how a file name
 * is resolved: internal (the default resolver), external storage, absolute path and app-local
 * storage. Each get method loads on first request by blocking on finishLoading, sets linear
 * filtering and returns the cached texture, posting any failure to the EventBus and returning null
 * instead of throwing. The load methods only queue work, so the same manager must finish loading
 * before the texture can be fetched. Every texture stays owned by its manager until the matching
 * unload or dispose.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.ExternalFileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class Assets {

    /**
     * A name is cached separately in each manager, so the same name loaded through two managers
     * gives two textures and needs two unloads.
     */
    public AssetManager assetManager;
    public AssetManager assetManagerExternal;
    public AssetManager assetManagerAbsolute;
    public AssetManager assetManagerLocal;

    public Assets() {
        assetManager = new AssetManager();
        assetManagerExternal = new AssetManager(new ExternalFileHandleResolver());
        assetManagerAbsolute = new AssetManager(new AbsoluteFileHandleResolver());
        assetManagerLocal = new AssetManager(new LocalFileHandleResolver());
    }

    /**
     * Fills a rounded rectangle from a full-width rectangle inset top and bottom by the radius, a
     * full-height one inset left and right, and four circles centered one radius in from each
     * corner. For 100x40 with radius 10 the rectangles cover y 10..30 across the whole width and x
     * 10..90 across the whole height, and the circles round off the four leftover corner squares.
     * The radius should be at most half the smaller side or the inset sizes go negative. The
     * caller owns the returned Pixmap and must dispose it.
     */
    public static Pixmap getPixmapRoundedRectangle(int width, int height, int cornerRadius, int color) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(color);
        pixmap.fillRectangle(0, cornerRadius, pixmap.getWidth(), pixmap.getHeight() - 2 * cornerRadius);
        pixmap.fillRectangle(cornerRadius, 0, pixmap.getWidth() - 2 * cornerRadius, pixmap.getHeight());
        pixmap.fillCircle(cornerRadius, cornerRadius, cornerRadius);
        pixmap.fillCircle(cornerRadius, pixmap.getHeight() - cornerRadius, cornerRadius);
        pixmap.fillCircle(pixmap.getWidth() - cornerRadius, cornerRadius, cornerRadius);
        pixmap.fillCircle(pixmap.getWidth() - cornerRadius, pixmap.getHeight() - cornerRadius, cornerRadius);
        pixmap.setFilter(Pixmap.Filter.BiLinear);
        return pixmap;
    }

    /**
     * Reads the map stored under json_list_preference, collects its values in HashMap iteration
     * order, which is unspecified, and writes them pretty-printed as JSON to Parallax/list.json in
     * external storage, overwriting any earlier file. A missing preference or unparseable text
     * gives an empty list, so the file is still written; a parse error is also posted to the
     * EventBus.
     */
    private void initWallpapersFromJsonAndSaveToFile() {
        String storedJson = Const.prefs.getString("json_list_preference", null);
        Gson gson = new Gson();
        ArrayList<DownloadableContentData> list = new ArrayList<>();

        Type type = new TypeToken<HashMap<String, DownloadableContentData>>() {
        }.getType();
        Type listType = new TypeToken<Collection<DownloadableContentData>>() {
        }.getType();
        if (storedJson != null) {
            HashMap<String, DownloadableContentData> map = null;
            try {
                map = gson.fromJson(storedJson, type);
            } catch (JsonSyntaxException e) {
                EventBus.getDefault().post(new EventException(e));
            }
            if (map != null) {
                Set<Map.Entry<String, DownloadableContentData>> entrySet = map.entrySet();
                for (Map.Entry<String, DownloadableContentData> entry : entrySet) {
                    list.add(entry.getValue());
                }
            } else {
                list = gson.fromJson("[]", listType);
            }
        } else {
            list = gson.fromJson("[]", listType);
        }

        // Gson reads but libGDX Json writes; output type json gives standard quoted keys instead
        // of the relaxed minimal form.
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        String listJson = json.prettyPrint(list);
        FileHandle listFile = Gdx.files.external("/Parallax/list.json");
        listFile.writeString(listJson, false);
    }

    /**
     * Disposes every texture still held by the four managers, so textures handed out earlier must
     * not be drawn after this.
     */
    public void dispose() {
        if (assetManager != null) assetManager.dispose();
        if (assetManagerExternal != null) assetManagerExternal.dispose();
        if (assetManagerAbsolute != null) assetManagerAbsolute.dispose();
        if (assetManagerLocal != null) assetManagerLocal.dispose();
    }

    /**
     * Returns the internal manager's cached texture for fileName, loading it synchronously on
     * first use; a null name returns null without touching the manager.
     */
    public Texture getTexture(String fileName) {
        if (fileName != null) {
            try {
                if (!assetManager.isLoaded(fileName)) {
                    assetManager.load(fileName, Texture.class);
                    assetManager.finishLoading();
                }
                // The filter is set on every call, not only after loading, so it also reaches
                // textures that loadTexture queued earlier.
                assetManager.get(fileName, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManager.get(fileName, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same flow as getTexture, resolving fileName as an absolute path.
     */
    public Texture getTextureAbsolute(String fileName) {
        if (fileName != null) {
            try {
                if (!assetManagerAbsolute.isLoaded(fileName)) {
                    assetManagerAbsolute.load(fileName, Texture.class);
                    assetManagerAbsolute.finishLoading();
                }
                assetManagerAbsolute.get(fileName, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerAbsolute.get(fileName, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    public TextureRegionDrawable getTextureDrawable(String fileName) {
        Texture texture = getTexture(fileName);
        if (texture != null) {
            return new TextureRegionDrawable(new TextureRegion(texture));
        } else return null;
    }

    public TextureRegionDrawable getTextureDrawableExternal(String fileName) {
        Texture texture = getTextureExternal(fileName);
        if (texture != null) {
            return new TextureRegionDrawable(new TextureRegion(texture));
        } else return null;
    }

    /**
     * Checks that the file exists in external storage first, so a missing file returns null with
     * nothing posted; load errors are both posted and logged.
     */
    public Texture getTextureExternal(String fileName) {
        FileHandle file = Gdx.files.external(fileName);
        if (file != null && file.exists() && fileName != null) {
            try {
                if (!assetManagerExternal.isLoaded(fileName)) {
                    assetManagerExternal.load(fileName, Texture.class);
                    assetManagerExternal.finishLoading();
                }
                assetManagerExternal.get(fileName, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerExternal.get(fileName, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                Gdx.app.log("check exception: ", " " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same flow as getTexture, resolving fileName against app-local storage.
     */
    public Texture getTextureLocal(String fileName) {
        if (fileName != null) {
            try {
                if (!assetManagerLocal.isLoaded(fileName)) {
                    assetManagerLocal.load(fileName, Texture.class);
                    assetManagerLocal.finishLoading();
                }
                assetManagerLocal.get(fileName, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerLocal.get(fileName, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Queues the load without waiting and skips names already loaded; the texture is usable only
     * once this manager finishes loading.
     */
    public void loadExternalTexture(String fileName) {
        if (!assetManagerExternal.isLoaded(fileName)) {
            assetManagerExternal.load(fileName, Texture.class);
        }
    }

    public void loadLocalTexture(String fileName) {
        if (!assetManagerLocal.isLoaded(fileName)) {
            assetManagerLocal.load(fileName, Texture.class);
        }
    }

    public void loadTexture(String fileName) {
        if (!assetManager.isLoaded(fileName) && fileName != null) {
            assetManager.load(fileName, Texture.class);
        }
    }

    /**
     * AssetManager counts references per name and each unload drops one; the second call runs only
     * if the texture survived the first, so at most two references are released here.
     */
    public void unload(String fileName) {
        if (assetManager != null && fileName != null) {
            if (assetManager.isLoaded(fileName)) {
                assetManager.unload(fileName);
                if (assetManager.isLoaded(fileName))
                    assetManager.unload(fileName);
            }
        }
    }

    /**
     * Same two-step release as unload, on the external manager.
     */
    public void unloadExternal(String fileName) {
        if (assetManagerExternal != null && fileName != null) {
            if (assetManagerExternal.isLoaded(fileName)) {
                assetManagerExternal.unload(fileName);
                if (assetManagerExternal.isLoaded(fileName))
                    assetManagerExternal.unload(fileName);
            }
        }
    }

    /**
     * Same two-step release as unload, on the local manager.
     */
    public void unloadLocal(String fileName) {
        if (assetManagerLocal != null && fileName != null) {
            if (assetManagerLocal.isLoaded(fileName)) {
                assetManagerLocal.unload(fileName);
                if (assetManagerLocal.isLoaded(fileName))
                    assetManagerLocal.unload(fileName);
            }
        }
    }

    /**
     * Loader parameters apply only when the name is not loaded yet; an already loaded texture is
     * kept as it is.
     */
    public void loadExternalTexture(String fileName, TextureLoader.TextureParameter param) {
        if (!assetManagerExternal.isLoaded(fileName)) {
            assetManagerExternal.load(fileName, Texture.class, param);
        }
    }

    /**
     * Unlike the one-argument version, this skips the existence check and the log call, so a
     * missing file shows up only as a posted exception.
     */
    public Texture getTextureExternal(String fileName, TextureLoader.TextureParameter param) {
        if (fileName != null) {
            try {
                if (!assetManagerExternal.isLoaded(fileName)) {
                    assetManagerExternal.load(fileName, Texture.class, param);
                    assetManagerExternal.finishLoading();
                }
                assetManagerExternal.get(fileName, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerExternal.get(fileName, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }
}
