/*
 * Holds the title and day grid found in one inflated month layout, sets a Boolean view property on
 * the title when created, and hides the title when the adapter asks for no header.
 */
package com.google.android.material.datepicker;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;

import java.util.WeakHashMap;

import unnamed.lz0;
import unnamed.rl0;
import unnamed.zy0;

public final class b extends rl0 {
    public final TextView u;
    public final MaterialCalendarGridView v;

    public b(LinearLayout linearLayout, boolean showHeader) {
        super(linearLayout);
        TextView textView = (TextView) linearLayout.findViewById(R.id.month_title);
        this.u = textView;
        WeakHashMap map = lz0.a;
        // Sets the title's Boolean view property (key 2131231184) to true.
        new zy0(2131231184, Boolean.class, 0, 28, (byte) 2).a(textView, Boolean.TRUE);
        this.v = (MaterialCalendarGridView) linearLayout.findViewById(R.id.month_grid);
        if (!showHeader) {
            // 8 is View.GONE, so a hidden title also gives up its layout space.
            textView.setVisibility(8);
        }
    }
}
