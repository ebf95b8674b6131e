/*
 * Callback for a pager that reports the selected page index and a reset of its page count.
 */
package com.caldano.pagersnappyrecyclerview;

public interface PageIndexListener {
    void onPageSelected(int index);
    void onPageReset(int count);
}
