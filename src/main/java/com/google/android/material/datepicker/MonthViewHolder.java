/*
 * Holds the title and day grid found in one inflated month layout, sets a Boolean view property on
 * the title when created, and hides the title when the adapter asks for no header.
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;

public final class MonthViewHolder extends RecyclerView.ViewHolder {
    public final TextView monthTitle;
    public final MaterialCalendarGridView monthGrid;

    public MonthViewHolder(LinearLayout linearLayout, boolean showHeader) {
        super(linearLayout);
        TextView textView = linearLayout.findViewById(R.id.month_title);
        this.monthTitle = textView;
        // Sets the title's accessibility-heading property (tag key R.id.tag_accessibility_heading before API 28) to true.
        ViewCompat.setAccessibilityHeading(textView, true);
        this.monthGrid = linearLayout.findViewById(R.id.month_grid);
        if (!showHeader) {
            // A hidden title also gives up its layout space.
            textView.setVisibility(View.GONE);
        }
    }
}
