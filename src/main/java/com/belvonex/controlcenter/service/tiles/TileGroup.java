/*
 * Combines several tiles into one by forwarding each lifecycle call to every child in the order
 * the children were added. Both add methods return the group so calls can be chained, and the
 * group can be iterated over its children.
 */
package com.belvonex.controlcenter.service.tiles;

import java.util.ArrayList;
import java.util.Iterator;

public final class TileGroup<T extends Tile> implements Tile, Iterable<T> {
    /**
     * Duplicates are allowed, so a tile added twice receives each call twice.
     */
    private final ArrayList<T> children = new ArrayList<>();

    /**
     * Returns the raw TileGroup type, so a chained call loses the element type parameter.
     */
    public <E extends T> TileGroup add(E screenTile) {
        children.add(screenTile);
        return this;
    }

    public final <E extends T> TileGroup add(E... screenTiles) {
        // A null array throws NullPointerException here; null elements are accepted but fail
        // later, when a lifecycle call reaches them.
        for (E screenTile : screenTiles) children.add(screenTile);
        return this;
    }

    @Override
    public void onShow() {
        for (T screenTile : children) {
            screenTile.onShow();
        }
    }

    @Override
    public void onHide() {
        for (T screenTile : children) {
            screenTile.onHide();
        }
    }

    @Override
    public void start() {
        for (T screenTile : children) {
            screenTile.start();
        }
    }

    @Override
    public void stop() {
        for (T screenTile : children) {
            screenTile.stop();
        }
    }

    @Override
    public void onCloseRequested() {
        for (T screenTile : children) {
            screenTile.onCloseRequested();
        }
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates over the live list, so adding tiles while a lifecycle call is iterating throws
        // ConcurrentModificationException.
        return children.iterator();
    }
}
