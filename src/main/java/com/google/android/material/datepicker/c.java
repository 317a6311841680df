/*
 * Adapts a range of months to month rows. The constructor rejects a first page after the current
 * page, or a current page after the last page, then fixes a row height and turns on stable IDs.
 * Item IDs and row titles both come from the first page's calendar moved forward by the row
 * position in months, and d() inflates rows whose header and height depend on a theme attribute.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.R;

import java.util.Calendar;

import unnamed.ac;
import unnamed.el0;
import unnamed.fb;
import unnamed.jb0;
import unnamed.ld0;
import unnamed.md0;
import unnamed.rl0;
import unnamed.wk0;
import unnamed.yx0;
import unnamed.z01;

public final class c extends wk0 {
    public final int e;
    public final ac c;
    public final z01 d;

    public c(ContextThemeWrapper contextThemeWrapper, ac calendarConstraints, z01 dateSelector) {
        ld0 firstPage = calendarConstraints.b;
        ld0 currentPage = calendarConstraints.e;
        ld0 month = calendarConstraints.c;
        if (firstPage.b.compareTo(currentPage.b) <= 0) {
            if (currentPage.b.compareTo(month.b) <= 0) {
                int contentHeight = md0.d;
                // Row height is the dimension times md0.d, plus one more dimension when the theme
                // attribute holds; with a 40 px dimension and md0.d of 6 that is 240 px, or 280
                // px.
                this.e = contextThemeWrapper.getResources().getDimensionPixelSize(2131100508) * contentHeight + (jb0.G(contextThemeWrapper, 16843277) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100508) : 0);
                this.c = calendarConstraints;
                this.d = dateSelector;
                // Per the error message, stable IDs can only be switched while no observers are
                // registered, so this must run before the adapter is attached.
                if (this.a.a()) {
                    fb.a("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
                    throw null;
                }
                this.b = true;
                return;
            }
            fb.j("currentPage cannot be after lastPage");
            throw null;
        }
        fb.j("firstPage cannot be after currentPage");
        throw null;
    }

    @Override // unnamed.wk0
    public final int a() {
        return this.c.h;
    }

    @Override // unnamed.wk0
    public final long b(int position) {
        ac constraints = this.c;
        Calendar rawMaxDate = yx0.a(constraints.b.b);
        // Field 2 is Calendar.MONTH and field 5 is DAY_OF_MONTH, so position 2 from a March first
        // page gives the millis of 1 May, one ID per month.
        rawMaxDate.add(2, position);
        rawMaxDate.set(5, 1);
        Calendar minimalCalendar = yx0.a(rawMaxDate);
        minimalCalendar.get(2);
        minimalCalendar.get(1);
        minimalCalendar.getMaximum(7);
        minimalCalendar.getActualMaximum(5);
        minimalCalendar.getTimeInMillis();
        return minimalCalendar.getTimeInMillis();
    }

    @Override // unnamed.wk0
    public final void c(rl0 holder, int position) {
        b monthViewHolder = (b) holder;
        ac constraints = this.c;
        Calendar rawMaxDate = yx0.a(constraints.b.b);
        // Same month arithmetic as b(), without resetting the day.
        rawMaxDate.add(2, position);
        ld0 month = new ld0(rawMaxDate);
        monthViewHolder.u.setText(month.c());
        final MaterialCalendarGridView materialCalendarGridView = (MaterialCalendarGridView) monthViewHolder.v.findViewById(R.id.month_grid);
        if (materialCalendarGridView.a() == null || !month.equals(materialCalendarGridView.a().a)) {
            new md0(month, constraints);
            throw null;
        }
        materialCalendarGridView.invalidate();
        materialCalendarGridView.a().getClass();
        throw null;
    }

    @Override // unnamed.wk0
    public final rl0 d(ViewGroup parent) {
        LinearLayout component = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(2131427412, parent, false);
        // -1 is MATCH_PARENT width; only rows under the theme attribute get the fixed height e and
        // a visible title.
        if (jb0.G(parent.getContext(), 16843277)) {
            component.setLayoutParams(new el0(-1, this.e));
            return new b(component, true);
        }
        return new b(component, false);
    }
}
