/*
 * Stand-in (stubs/) for Material's ClockFaceView. The real class keeps its labels, clock hand and
 * hit rectangle private, out of reach of ClockLabelAccessibilityDelegate, so this one holds them
 * (labels, clockHand, hitRect) and lays the labels round the hand: label i of n at i * 360 / n
 * degrees from the top, each with that delegate and its index as tag material_value_index.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.R;

public class ClockFaceView extends FrameLayout {
    final SparseArray<TextView> labels = new SparseArray<>();
    final ClockHandView clockHand;
    final Rect hitRect = new Rect();

    public ClockFaceView(Context context, String[] values) {
        super(context);
        clockHand = new ClockHandView(context);
        addView(clockHand, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < values.length; i++) {
            TextView label = new TextView(context);
            label.setText(values[i]);
            label.setTag(R.id.material_value_index, i);
            ViewCompat.setAccessibilityDelegate(label, new ClockLabelAccessibilityDelegate(this));
            labels.put(i, label);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        int radius = Math.min(centerX, centerY) * 3 / 4;
        for (int i = 0; i < labels.size(); i++) {
            TextView label = labels.get(i);
            double angle = 2 * Math.PI * i / labels.size();
            int x = centerX + (int) Math.round(radius * Math.sin(angle)) - label.getMeasuredWidth() / 2;
            int labelTop = centerY - (int) Math.round(radius * Math.cos(angle)) - label.getMeasuredHeight() / 2;
            label.layout(x, labelTop, x + label.getMeasuredWidth(), labelTop + label.getMeasuredHeight());
        }
    }
}
