/*
 * Starts libGDX's headless backend for tests that call create, render and resume themselves.
 * start() builds the application without a render loop, then swaps in three globals: a GL20 proxy
 * that logs every call into glCalls, a fixed 720x1280 screen with a 0.2 s frame time, and an input
 * that reads the accelerometer array. glCalls and accelerometer are static, so start() resets them
 * for each test. field() reads any private field by reflection.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: libGDX's headless backend driven from the test thread, a GL20 that records its calls, a settable accelerometer. */
public class HeadlessGdx {
    /**
     * Each entry is the method name followed by Arrays.toString of its arguments, for example
     * "glDrawElements[4, 6, ...]"; a call with no arguments logs as "glGetErrornull".
     */
    public static final List<String> glCalls = new ArrayList<>();
    /**
     * Holds x, y and z in m/s²; the default reads as a device lying flat, with all of gravity on
     * z.
     */
    public static final float[] accelerometer = {0, 0, 9.81f};

    public static HeadlessApplication start() {
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = -1; // no render loop: the test renders
        String home = System.getProperty("user.home");
        // The headless backend takes its external-files root from user.home, so the root points at
        // a temp folder while the application is built; finally restores the property even if the
        // constructor throws.
        System.setProperty("user.home", new File(System.getProperty("java.io.tmpdir"), "gdx-test-external").getPath());
        HeadlessApplication app;
        try {
            app = new HeadlessApplication(new ApplicationAdapter() {
            }, config);
        } finally {
            System.setProperty("user.home", home);
        }
        glCalls.clear();
        accelerometer[0] = accelerometer[1] = 0;
        accelerometer[2] = 9.81f;
        // Installed after the application is built, so later GL calls reach this proxy.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class}, (proxy, method, args) -> {
            String name = method.getName();
            glCalls.add(name + Arrays.toString(args));
            // Shader compile and program link queries write 1 into the buffer so libGDX sees
            // success; any other parameter, such as the info-log length, reads 0.
            if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                int pname = (Integer) args[1];
                ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
            }
            Class<?> type = method.getReturnType();
            // Ints return 1, so glGen and glCreate calls get nonzero handles, while glGetError
            // returns 0 (no error); void and object returns give null.
            if (type == int.class) return name.equals("glGetError") ? 0 : 1;
            if (type == boolean.class) return false;
            if (type == float.class) return 0f;
            return type == String.class ? "" : null;
        });
        Gdx.graphics = new MockGraphics() {
            @Override public float getDeltaTime() { return 0.2f; }
            @Override public int getWidth() { return 720; }
            @Override public int getHeight() { return 1280; }
        };
        Gdx.input = new MockInput() {
            @Override public boolean isPeripheralAvailable(Input.Peripheral peripheral) { return peripheral == Input.Peripheral.Accelerometer; }
            @Override public float getAccelerometerX() { return accelerometer[0]; }
            @Override public float getAccelerometerY() { return accelerometer[1]; }
            @Override public float getAccelerometerZ() { return accelerometer[2]; }
        };
        return app;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws ReflectiveOperationException {
        // Walks up from the runtime class and rethrows NoSuchFieldException once the next
        // superclass would be Object, so an unknown name fails instead of looping. The unchecked
        // cast means a wrong type only fails at the caller's assignment.
        for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == Object.class) throw e;
            }
        }
    }
}
