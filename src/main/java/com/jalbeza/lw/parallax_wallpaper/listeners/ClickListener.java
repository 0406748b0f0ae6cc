/*
 * One-method callback for a button press, such as the shop's close button.
 */
package com.jalbeza.lw.parallax_wallpaper.listeners;

public interface ClickListener {
    void buttonClick();
}
