/*
 * Lets the tween engine animate a scene2d Image by reading and writing its position, alpha, scale,
 * rotation or size, chosen by the integer tween type constants below. The engine calls getValues
 * to capture start values and setValues with interpolated ones on each update, so both switches
 * must handle every type with the same number of values.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

import aurelienribon.tweenengine.TweenAccessor;

public class ActorAccessor implements TweenAccessor<Image> {

    /**
     * Tween type ids; each must stay distinct because both switches dispatch on them, and their
     * numeric order carries no meaning.
     */
    public static final int POSITION_X = 1;
    public static final int POSITION_Y = 2;
    public static final int POSITION_XY = 3;

    public static final int ROTATION = 6;
    public static final int ALPHA = 4;
    public static final int WIDTH_HEIGHT = 7;

    public static final int SCALE = 5;

    @Override
    public int getValues(Image target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION_X:
                returnValues[0] = target.getX();
                return 1;
            case POSITION_Y:
                returnValues[0] = target.getY();
                return 1;
            case POSITION_XY:
                returnValues[0] = target.getX();
                returnValues[1] = target.getY();
                return 2;
            case ALPHA:
                returnValues[0] = target.getColor().a;
                return 1;
            // Only scaleX is read, while setValues applies the value to both axes, so a
            // non-uniform scale becomes uniform once tweened.
            case SCALE:
                returnValues[0] = target.getScaleX();
                return 1;
            case ROTATION:
                returnValues[0] = target.getRotation();
                return 1;
            case WIDTH_HEIGHT:
                returnValues[0] = target.getWidth();
                returnValues[1] = target.getHeight();
                return 2;
            default:
                return -1;
        }
    }

    @Override
    public void setValues(Image target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION_X:
                target.setX(newValues[0]);
                break;
            case POSITION_Y:
                target.setY(newValues[0]);
                break;
            case POSITION_XY:
                target.setX(newValues[0]);
                target.setY(newValues[1]);
                break;
            case ALPHA:
                target.getColor().a = newValues[0];
                break;
            case SCALE:
                target.setScale(newValues[0]);
                break;
            case ROTATION:
                target.setRotation(newValues[0]);
                break;
            case WIDTH_HEIGHT:
                target.setWidth(newValues[0]);
                target.setHeight(newValues[1]);
                break;
        }
    }
}
