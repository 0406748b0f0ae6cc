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

    private void initWallpapersFromJsonAndSaveToFile() {
        String str = Const.prefs.getString("json_list_preference", null);
        Gson gson = new Gson();
        ArrayList<DownloadableContentData> list = new ArrayList<>();

        Type type = new TypeToken<HashMap<String, DownloadableContentData>>() {
        }.getType();
        Type listType = new TypeToken<Collection<DownloadableContentData>>() {
        }.getType();
        if (str != null) {
            HashMap<String, DownloadableContentData> map = null;
            try {
                map = gson.fromJson(str, type);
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

        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        String json_string = json.prettyPrint(list);
        FileHandle json_file = Gdx.files.external("/Parallax/list.json");
        json_file.writeString(json_string, false);
    }

    public void dispose() {
        if (assetManager != null) assetManager.dispose();
        if (assetManagerExternal != null) assetManagerExternal.dispose();
        if (assetManagerAbsolute != null) assetManagerAbsolute.dispose();
        if (assetManagerLocal != null) assetManagerLocal.dispose();
    }

    public Texture getTexture(String str) {
        if (str != null) {
            try {
                if (!assetManager.isLoaded(str)) {
                    assetManager.load(str, Texture.class);
                    assetManager.finishLoading();
                }
                assetManager.get(str, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManager.get(str, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    public Texture getTextureAbsolute(String str) {
        if (str != null) {
            try {
                if (!assetManagerAbsolute.isLoaded(str)) {
                    assetManagerAbsolute.load(str, Texture.class);
                    assetManagerAbsolute.finishLoading();
                }
                assetManagerAbsolute.get(str, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerAbsolute.get(str, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    public TextureRegionDrawable getTextureDrawable(String str) {
        Texture tx = getTexture(str);
        if (tx != null) {
            return new TextureRegionDrawable(new TextureRegion(tx));
        } else return null;
    }

    public TextureRegionDrawable getTextureDrawableExternal(String str) {
        Texture tx = getTextureExternal(str);
        if (tx != null) {
            return new TextureRegionDrawable(new TextureRegion(tx));
        } else return null;
    }

    public Texture getTextureExternal(String str) {
        FileHandle file = Gdx.files.external(str);
        if (file != null && file.exists() && str != null) {
            try {
                if (!assetManagerExternal.isLoaded(str)) {
                    assetManagerExternal.load(str, Texture.class);
                    assetManagerExternal.finishLoading();
                }
                assetManagerExternal.get(str, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerExternal.get(str, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                Gdx.app.log("check exception: ", " " + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    public Texture getTextureLocal(String str) {
        if (str != null) {
            try {
                if (!assetManagerLocal.isLoaded(str)) {
                    assetManagerLocal.load(str, Texture.class);
                    assetManagerLocal.finishLoading();
                }
                assetManagerLocal.get(str, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerLocal.get(str, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }

    public void loadExternalTexture(String str) {
        if (!assetManagerExternal.isLoaded(str)) {
            assetManagerExternal.load(str, Texture.class);
        }
    }

    public void loadLocalTexture(String str) {
        if (!assetManagerLocal.isLoaded(str)) {
            assetManagerLocal.load(str, Texture.class);
        }
    }

    public void loadTexture(String str) {
        if (!assetManager.isLoaded(str) && str != null) {
            assetManager.load(str, Texture.class);
        }
    }

    public void unload(String str) {
        if (assetManager != null && str != null) {
            if (assetManager.isLoaded(str)) {
                assetManager.unload(str);
                if (assetManager.isLoaded(str))
                    assetManager.unload(str);
            }
        }
    }

    public void unloadExternal(String str) {
        if (assetManagerExternal != null && str != null) {
            if (assetManagerExternal.isLoaded(str)) {
                assetManagerExternal.unload(str);
                if (assetManagerExternal.isLoaded(str))
                    assetManagerExternal.unload(str);
            }
        }
    }

    public void unloadLocal(String str) {
        if (assetManagerLocal != null && str != null) {
            if (assetManagerLocal.isLoaded(str)) {
                assetManagerLocal.unload(str);
                if (assetManagerLocal.isLoaded(str))
                    assetManagerLocal.unload(str);
            }
        }
    }

    public void loadExternalTexture(String str, TextureLoader.TextureParameter param) {
        if (!assetManagerExternal.isLoaded(str)) {
            assetManagerExternal.load(str, Texture.class, param);
        }
    }

    public Texture getTextureExternal(String str, TextureLoader.TextureParameter param) {
        if (str != null) {
            try {
                if (!assetManagerExternal.isLoaded(str)) {
                    assetManagerExternal.load(str, Texture.class, param);
                    assetManagerExternal.finishLoading();
                }
                assetManagerExternal.get(str, Texture.class).setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                return assetManagerExternal.get(str, Texture.class);
            } catch (Exception e) {
                EventBus.getDefault().post(new EventException(e));
                return null;
            }
        } else {
            return null;
        }
    }
}
