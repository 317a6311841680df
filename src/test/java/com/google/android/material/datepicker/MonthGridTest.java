/*
 * Builds Material's month list adapter over the example constraints and a single date selector. It
 * then makes rows with the example helpers to check titles, day grids, taps and title visibility.
 * The constraints span three months, March to May 2027. utc takes a zero-based month: row 1,
 * titled April 2027, runs from utc(3, 1) to utc(3, 30).
 */
package com.google.android.material.datepicker;

import static com.google.android.material.datepicker.MonthGridExample.APRIL_10;
import static com.google.android.material.datepicker.MonthGridExample.constraints;
import static com.google.android.material.datepicker.MonthGridExample.context;
import static com.google.android.material.datepicker.MonthGridExample.row;
import static com.google.android.material.datepicker.MonthGridExample.tap;
import static com.google.android.material.datepicker.MonthGridExample.utc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Material's MonthRowsAdapter, its MonthViewHolder rows and its DayClickListener, as the calendar joins them. */
@RunWith(RobolectricTestRunner.class)
public class MonthGridTest {
    @Test
    public void adapterCountsTheMonthsWithOneStableIdEach() {
        MonthRowsAdapter months = new MonthRowsAdapter(context(true), constraints(), new SingleDateSelector());
        // Three months give three items, and each item's stable id is the first day of its month.
        assertEquals(3, months.getItemCount());
        assertTrue(months.hasStableIds());
        assertEquals(utc(2, 1), months.getItemId(0));
        assertEquals(utc(4, 1), months.getItemId(2));
    }

    @Test
    public void rowsShowTheMonthsTitleAndDaysAndKeepTheGridAdapterForTheSameMonth() {
        ContextThemeWrapper context = context(true);
        MonthRowsAdapter months = new MonthRowsAdapter(context, constraints(), new SingleDateSelector());
        MonthViewHolder row = row(context, months, 1);
        // Row 1 is April, the middle month.
        assertEquals("April 2027", row.monthTitle.getText().toString());
        MonthAdapter days = row.monthGrid.getAdapter();
        assertEquals(utc(3, 1), (long) days.getItem(days.firstPositionInMonth()));
        assertEquals(utc(3, 30), (long) days.getItem(days.lastPositionInMonth()));
        // Binding the same month again keeps the grid's adapter object.
        months.bindViewHolder(row, 1);
        assertSame(days, row.monthGrid.getAdapter());
        // Binding another month replaces that adapter and retitles the row.
        months.bindViewHolder(row, 2);
        assertNotSame(days, row.monthGrid.getAdapter());
        assertEquals("May 2027", row.monthTitle.getText().toString());
    }

    @Test
    public void tappingAValidDaySelectsItAndTapsOutsideTheMonthOrBeforeThePointDoNot() {
        ContextThemeWrapper context = context(true);
        SingleDateSelector selector = new SingleDateSelector();
        MonthViewHolder april = row(context, new MonthRowsAdapter(context, constraints(), selector), 1);
        // Taps at grid positions 0 and 9 select nothing.
        tap(april, 0);
        tap(april, 9);
        assertNull(selector.getSelection());
        // A tap at position 10 selects APRIL_10.
        tap(april, 10);
        assertEquals(APRIL_10, (long) selector.getSelection());
        // A tap at position 31 leaves the earlier selection in place.
        tap(april, 31);
        assertEquals(APRIL_10, (long) selector.getSelection());
    }

    @Test
    public void constructorRejectsPagesOutOfOrder() {
        CalendarConstraints constraints = constraints();
        // Opening at February, before the first page, fails in the constructor.
        constraints.setOpenAt(Month.create(utc(1, 1)));
        assertEquals("firstPage cannot be after currentPage", assertThrows(IllegalArgumentException.class,
                () -> new MonthRowsAdapter(context(true), constraints, new SingleDateSelector())).getMessage());
        // Opening at June, after the last page, fails with the other message.
        constraints.setOpenAt(Month.create(utc(5, 1)));
        assertEquals("currentPage cannot be after lastPage", assertThrows(IllegalArgumentException.class,
                () -> new MonthRowsAdapter(context(true), constraints, new SingleDateSelector())).getMessage());
    }

    @Test
    public void titleIsHiddenWithoutTheFullscreenAttributeAndShownWithIt() {
        ContextThemeWrapper plain = context(false);
        // Without the fullscreen attribute, the title is gone.
        assertEquals(View.GONE, row(plain, new MonthRowsAdapter(plain, constraints(), new SingleDateSelector()), 0).monthTitle.getVisibility());
        ContextThemeWrapper fullscreen = context(true);
        MonthRowsAdapter months = new MonthRowsAdapter(fullscreen, constraints(), new SingleDateSelector());
        MonthViewHolder row = row(fullscreen, months, 0);
        assertEquals(View.VISIBLE, row.monthTitle.getVisibility());
        // With the attribute, the title shows and the row takes the adapter's rowHeight.
        assertEquals(months.rowHeight, row.itemView.getLayoutParams().height);
    }
}
