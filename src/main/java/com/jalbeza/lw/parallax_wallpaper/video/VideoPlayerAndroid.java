/*
 * Plays a looping video through MediaPlayer onto a Surface backed by a SurfaceTexture, then draws
 * the latest decoded frame as a full-screen quad with a shader that samples the external texture.
 * GL objects are built on the first play and kept across plays, while stop releases only the
 * MediaPlayer and dispose frees everything. Decoder callbacks set two volatile flags that render
 * checks on the GL thread.
 */
package com.jalbeza.lw.parallax_wallpaper.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.view.Surface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.jalbeza.lw.parallax_wallpaper.EventException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Decodes the video with MediaPlayer into an external (OES) texture and draws it over the whole screen.
 * play, render and dispose run on the GL thread.
 */
public class VideoPlayerAndroid implements VideoPlayer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass through unchanged; texture coordinates are multiplied by the SurfaceTexture's
     * transform so the decoded frame's cropping and orientation are applied.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_transform;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "    v_texCoord = (u_transform * vec4(a_texCoord0, 0.0, 1.0)).xy;\n"
            + "    gl_Position = a_position;\n"
            + "}\n";
    /**
     * An external OES texture can only be read through samplerExternalOES, which needs the
     * extension directive on the first line.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture, v_texCoord);\n"
            + "}\n";

    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private ShaderProgram shader;
    private Mesh mesh;
    private int textureId;
    private final float[] transform = new float[16];
    private final Matrix4 transformMatrix = new Matrix4();
    /**
     * Written by the MediaPlayer and frame callbacks and read on the GL thread, hence volatile.
     */
    private volatile boolean prepared = false;
    private volatile boolean frameAvailable = false;

    @Override
    public void play(FileHandle file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException("Could not find file: " + file.path());
        }
        stop();
        // Null on the first play or after dispose; otherwise the existing texture, surface, shader
        // and mesh are reused.
        if (surfaceTexture == null) {
            textureId = Gdx.gl.glGenTexture();
            Gdx.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
            Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);

            shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            mesh = new Mesh(true, 4, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
            // Four vertices of x, y, u, v: corners (-1,-1), (1,-1), (-1,1), (1,1) with matching
            // texture corners, which as a triangle strip cover the whole screen.
            mesh.setVertices(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.file().getAbsolutePath());
        } catch (IOException e) {
            // A bad source is reported on the EventBus instead of thrown, and the half-built
            // player is released.
            EventBus.getDefault().post(new EventException(e));
            stop();
            return;
        }
        mediaPlayer.setSurface(surface);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Until this runs render returns false and draws nothing.
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May run on another thread; only a flag is set because updateTexImage must be called on
        // the thread that owns the GL context.
        frameAvailable = true;
    }

    @Override
    public boolean render() {
        if (!prepared) {
            return false;
        }
        // Without a new frame the texture keeps the last one and it is drawn again.
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transform);
            transformMatrix.set(transform);
        }
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        shader.bind();
        // Texture unit 0 is made active above and passed as the sampler uniform below; the two
        // must match.
        shader.setUniformMatrix("u_transform", transformMatrix);
        shader.setUniformi("u_texture", 0);
        mesh.render(shader, GL20.GL_TRIANGLE_STRIP);
        return true;
    }

    @Override
    public boolean isBuffered() {
        return prepared;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void stop() {
        // Resets prepared so render stops drawing; GL objects stay for the next play.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void dispose() {
        stop();
        // Guarded by surfaceTexture, which play sets and this clears, so a second dispose or one
        // before any play frees nothing.
        if (surfaceTexture != null) {
            surface.release();
            surfaceTexture.release();
            surfaceTexture = null;
            shader.dispose();
            mesh.dispose();
            Gdx.gl.glDeleteTexture(textureId);
        }
    }
}
