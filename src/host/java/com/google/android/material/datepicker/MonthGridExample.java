/*
 * The start of the month grid pieces (README). Material's calendar makes the MonthRowsAdapter in a
 * context themed with its calendar style and lays its rows in a RecyclerView; this does the same
 * under Robolectric for March to May 2027, opened at April with days from 10 April valid, prints
 * the count, the ids and the bound rows, then taps days of April's grid and prints the selection.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;

import java.time.Instant;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonthGridExample {
    static final long MARCH = utc(2, 1), APRIL_10 = utc(3, 10), MAY = utc(4, 1);

    static long utc(int month, int day) {
        Calendar date = UtcDates.getUtcCalendar();
        date.clear();
        date.set(2027, month, day);
        return date.getTimeInMillis();
    }

    /** The calendar's themed context; the fullscreen style sets the attribute that shows titles. */
    static ContextThemeWrapper context(boolean fullscreen) {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        return new ContextThemeWrapper(app, fullscreen
                ? R.style.Widget_MaterialComponents_MaterialCalendar_Fullscreen : R.style.Widget_MaterialComponents_MaterialCalendar);
    }

    static CalendarConstraints constraints() {
        return new CalendarConstraints.Builder().setStart(MARCH).setEnd(MAY).setOpenAt(APRIL_10)
                .setValidator(DateValidatorPointForward.from(APRIL_10)).build();
    }

    /** Creates the row for a position in the RecyclerView that holds the adapter's rows, and binds it. */
    static MonthViewHolder row(Context context, MonthRowsAdapter months, int position) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        MonthViewHolder row = (MonthViewHolder) months.createViewHolder(list, 0);
        months.bindViewHolder(row, position);
        return row;
    }

    /** Taps a day of the row's month on its grid (0 is the cell before the first). */
    static void tap(MonthViewHolder row, int day) {
        MonthAdapter days = row.monthGrid.getAdapter();
        int position = days.firstPositionInMonth() + day - 1;
        row.monthGrid.performItemClick(null, position, days.getItemId(position));
    }

    static String date(Long millis) {
        return millis == null ? "none" : Instant.ofEpochMilli(millis).toString().substring(0, 10);
    }

    @Test
    public void run() {
        ContextThemeWrapper context = context(true);
        SingleDateSelector selector = new SingleDateSelector();
        MonthRowsAdapter months = new MonthRowsAdapter(context, constraints(), selector);
        System.out.println(months.getItemCount() + " months, stable ids " + months.hasStableIds());
        for (int position = 0; position < months.getItemCount(); position++) {
            MonthViewHolder row = row(context, months, position);
            MonthAdapter days = row.monthGrid.getAdapter();
            System.out.println("row " + position + ", id " + date(months.getItemId(position)) + ": title " + row.monthTitle.getText()
                    + (row.monthTitle.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)") + ", grid days "
                    + date(days.getItem(days.firstPositionInMonth())) + " to " + date(days.getItem(days.lastPositionInMonth())));
        }
        MonthViewHolder april = row(context, months, 1);
        for (int day : new int[] {0, 5, 12, 31}) {
            tap(april, day);
            System.out.println("tap on April cell " + day + ": selected " + date(selector.getSelection()));
        }
    }
}
