/*
 * Stand-in for the segment tab bar library (com.dueeeke.tablayout), which no registry serves: taps
 * on a segment.
 */
package com.dueeeke.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
