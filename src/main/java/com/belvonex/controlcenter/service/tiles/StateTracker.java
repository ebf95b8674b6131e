package com.belvonex.controlcenter.service.tiles;

/** Owner of a control view shown over the panel, told when that view goes away. */
public interface StateTracker {
    void onViewDetached();
}
