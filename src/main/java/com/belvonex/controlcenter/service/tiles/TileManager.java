/*
 * Forwards lifecycle calls to its tile group: start and stop pass through, attaching shows the
 * tiles and detaching hides them. Tiles are added in batches through addTiles. release reaches
 * only tiles that are also SlideOutService listeners; the others get nothing.
 */
package com.belvonex.controlcenter.service.tiles;

import com.belvonex.controlcenter.service.SlideOutService;

/** Holds the tiles of a panel and hands them the panel's lifecycle. */
public final class TileManager<H> {
    private final TileGroup<Tile> tiles = new TileGroup<>();

    public void addTiles(Tile... newTiles) {
        tiles.add(newTiles);
    }

    public void start() {
        tiles.start();
    }

    public void stop() {
        tiles.stop();
    }

    public void onAttached() {
        tiles.onShow();
    }

    public void onDetached() {
        tiles.onHide();
    }

    public void release() {
        for (Tile tile : tiles) {
            if (tile instanceof SlideOutService.SlideOutListener) {
                ((SlideOutService.SlideOutListener) tile).release();
            }
        }
    }
}
