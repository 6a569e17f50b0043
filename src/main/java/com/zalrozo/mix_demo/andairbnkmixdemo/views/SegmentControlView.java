/*
 * A row of two segments for the door direction, "Left" (index 0) and "Right" (index 1). Tapping a
 * segment selects it; the selected one is drawn on a coloured background. getSelectedIndex
 * returns the index of the selected segment, 0 until the user picks another.
 */
package com.zalrozo.mix_demo.andairbnkmixdemo.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentControlView extends LinearLayout {
    private static final String[] SEGMENTS = new String[]{"Left", "Right"};
    private final TextView[] segmentViews = new TextView[SEGMENTS.length];
    private int selectedIndex;

    public SegmentControlView(Context context) {
        this(context, null);
    }

    public SegmentControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < SEGMENTS.length; i++) {
            final int index = i;
            TextView segment = new TextView(context);
            segment.setText(SEGMENTS[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(0, 24, 0, 24);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            segmentViews[i] = segment;
        }
        setSelectedIndex(0);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < segmentViews.length; i++) {
            segmentViews[i].setSelected(i == index);
            segmentViews[i].setBackgroundColor(i == index ? Color.LTGRAY : Color.TRANSPARENT);
        }
    }
}
