/*
 * Lets the Universal Tween Engine animate a libGDX Decal's position, alpha, scale or rotation. The
 * engine reads current values with getValues, interpolates them, and writes each step back with
 * setValues; both methods pick channels by the int codes below.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import aurelienribon.tweenengine.TweenAccessor;

public class DecalAccessor implements TweenAccessor<Decal>
{

    public static final int POSITION_X = 1;
    public static final int POSITION_Y = 2;
    public static final int POSITION_XY = 3;

    public static final int ALPHA = 4;

    public static final int SCALE = 5;

    public static final int ROTATION_XYZ = 6;

    @Override
    public int getValues(Decal target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION_X: returnValues[0] = target.getX(); return 1;
            case POSITION_Y: returnValues[0] = target.getY(); return 1;
            case POSITION_XY:
                returnValues[0] = target.getX();
                returnValues[1] = target.getY();
                return 2;
            case ALPHA: returnValues[0] = target.getColor().a; return 1;
            case SCALE: returnValues[0] = target.getScaleX(); return 1;
            case ROTATION_XYZ:
                // Angles come back in degrees in yaw, pitch, roll order, the same slots setValues
                // consumes.
                returnValues[0] = target.getRotation().getYaw(); //y axe works as yaw
                returnValues[1] = target.getRotation().getPitch(); //x axe works as pitch
                returnValues[2] = target.getRotation().getRoll(); //z axe works as roll
                return 3;
            default: return -1;
        }
    }
    @Override
    public void setValues(Decal target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION_X: target.setX(newValues[0]); break;
            case POSITION_Y: target.setY(newValues[0]); break;
            case POSITION_XY:
                target.setX(newValues[0]);
                target.setY(newValues[1]);
                break;
            case ALPHA: target.getColor().a = newValues[0]; break;
            case SCALE: target.setScale(newValues[0]); break;
            case ROTATION_XYZ:
                // Rebuilds the rotation from identity as Y, then X, then Z axis rotations, each
                // angle in degrees. Keep this order in step with the yaw, pitch, roll slots in
                // getValues.
                target.setRotation(new Quaternion()
                        .mul(new Quaternion().set(Vector3.Y, newValues[0]))
                        .mul(new Quaternion().set(Vector3.X, newValues[1]))
                        .mul(new Quaternion().set(Vector3.Z, newValues[2])));
                break;
            default: break;
        }
    }
}
