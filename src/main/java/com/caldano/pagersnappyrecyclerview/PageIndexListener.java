package com.caldano.pagersnappyrecyclerview;

public interface PageIndexListener {
    void onPageSelected(int i);
    void onPageReset(int i);
}
