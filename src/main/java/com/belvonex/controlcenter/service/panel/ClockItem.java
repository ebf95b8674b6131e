package com.belvonex.controlcenter.service.panel;

/**
 * The left page's clock card: room for the floating clock header on page 0.
 */
public class ClockItem {
}
