/*
 * Reacts to taps on a month grid's day cells, keeping the month adapter and the grid it serves and
 * reading the grid's adapter afresh on each click.
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.AdapterView;

public final class a implements AdapterView.OnItemClickListener {
    public final c c;
    public final MaterialCalendarGridView b;

    public a(c monthAdapter, MaterialCalendarGridView materialCalendarGridView) {
        this.c = monthAdapter;
        this.b = materialCalendarGridView;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        MonthAdapter headerAdapter = this.b.getAdapter();
        // Both bounds are inclusive; taps on positions outside them return without reading the
        // date selector.
        if (position >= headerAdapter.firstPositionInMonth() && position <= headerAdapter.lastPositionInMonth()) {
            DateSelector<?> dateSelector = this.c.d;
            long day = this.b.getAdapter().getItem(position);
            // A day the constraints' validator accepts (one at or after a forward validator's
            // point) becomes the selected day.
            if (this.c.c.getDateValidator().isValid(day)) {
                dateSelector.select(day);
            }
        }
    }
}
