/*
 * States the sliding toolbar buttons check to choose their fill colors.
 */
package com.caldano.pagersnappyrecyclerview.slidingpanel;

public enum ImageButtonState {
    ENABLED,
    DISABLED,
    ENABLING,
    DISABLING,
    TOUCH,
}
