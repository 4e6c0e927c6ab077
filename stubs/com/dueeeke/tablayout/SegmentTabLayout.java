/*
 * Stand-in for the segment tab bar library (com.dueeeke.tablayout), which no registry serves: one
 * segment per title, the selected one in inverted colours. A tap on another segment selects it and
 * calls onTabSelect, a tap on the selected one onTabReselect; setting currentTab only moves the
 * selection.
 */
package com.dueeeke.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dueeeke.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
    /**
     * Colours are fixed here, and attrs are passed only to LinearLayout; the library reads its
     * colours from layout attributes.
     */
    private static final int SELECTED_BACKGROUND = Color.WHITE;
    private static final int SELECTED_TEXT = 0xFF075E54;
    private static final int TEXT = Color.WHITE;

    private OnTabSelectListener listener;
    private int currentTab;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setTabData(String[] titles) {
        removeAllViews();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setPadding(2 * padding, padding, 2 * padding, padding);
            tab.setOnClickListener(v -> {
                if (position == currentTab) {
                    if (listener != null) listener.onTabReselect(position);
                } else {
                    setCurrentTab(position);
                    if (listener != null) listener.onTabSelect(position);
                }
            });
            addView(tab);
        }
        setCurrentTab(currentTab);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setBackgroundColor(i == currentTab ? SELECTED_BACKGROUND : Color.TRANSPARENT);
            tab.setTextColor(i == currentTab ? SELECTED_TEXT : TEXT);
        }
    }
}
