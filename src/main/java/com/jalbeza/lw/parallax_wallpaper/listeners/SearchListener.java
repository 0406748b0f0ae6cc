/*
 * One-method callback signalling that a search has ended.
 */
package com.jalbeza.lw.parallax_wallpaper.listeners;

public interface SearchListener {
    void searchEnded();
}
