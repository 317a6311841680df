/*
 * Reacts to taps on a month grid's day cells, keeping the month adapter and the grid it serves and
 * reading the grid's adapter afresh on each click.
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.AdapterView;

public final class DayClickListener implements AdapterView.OnItemClickListener {
    public final MonthRowsAdapter rowsAdapter;
    public final MaterialCalendarGridView grid;

    public DayClickListener(MonthRowsAdapter rowsAdapter, MaterialCalendarGridView materialCalendarGridView) {
        this.rowsAdapter = rowsAdapter;
        this.grid = materialCalendarGridView;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        MonthAdapter daysAdapter = this.grid.getAdapter();
        // Both bounds are inclusive; taps on positions outside them return without reading the
        // date selector.
        if (position >= daysAdapter.firstPositionInMonth() && position <= daysAdapter.lastPositionInMonth()) {
            DateSelector<?> dateSelector = this.rowsAdapter.dateSelector;
            long day = daysAdapter.getItem(position);
            // A day the constraints' validator accepts (one at or after a forward validator's
            // point) becomes the selected day.
            if (this.rowsAdapter.calendarConstraints.getDateValidator().isValid(day)) {
                dateSelector.select(day);
            }
        }
    }
}
