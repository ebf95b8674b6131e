/*
 * Start and stop hooks that the content base class calls when the panel is attached and after it
 * has been detached.
 */
package com.belvonex.controlcenter.service;

public interface SlideOutLifecycle {
    public void start();

    public void stop();
}
