/*
 * Reacts to taps on a month grid's day cells, keeping the month adapter and the grid it serves and
 * reading the grid's adapter afresh on each click.
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.AdapterView;

import unnamed.db0;
import unnamed.md0;
import unnamed.z01;

public final class a implements AdapterView.OnItemClickListener {
    public final c c;
    public final MaterialCalendarGridView b;

    public a(c monthAdapter, MaterialCalendarGridView materialCalendarGridView) {
        this.c = monthAdapter;
        this.b = materialCalendarGridView;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        md0 headerAdapter = this.b.a();
        // Both bounds are inclusive; taps on positions outside them return without reading the
        // date selector.
        if (position >= headerAdapter.a() && position <= headerAdapter.c()) {
            z01 dateSelector = this.c.d;
            if (this.b.a().getItem(position) >= ((db0) dateSelector.c).Z.d.b) {
                throw null;
            }
        }
    }
}
