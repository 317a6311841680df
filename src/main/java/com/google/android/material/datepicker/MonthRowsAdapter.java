/*
 * Adapts a range of months to month rows. The constructor rejects a first page after the current
 * page, or a current page after the last page, then fixes a row height and turns on stable IDs.
 * Item IDs and row titles both come from the first page's calendar moved forward by the row
 * position in months, and onCreateViewHolder() inflates rows whose header and height depend on a theme attribute.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;

import java.util.Calendar;

public final class MonthRowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int rowHeight;
    public final CalendarConstraints calendarConstraints;
    public final DateSelector<?> dateSelector;

    public MonthRowsAdapter(ContextThemeWrapper contextThemeWrapper, CalendarConstraints calendarConstraints, DateSelector<?> dateSelector) {
        Month firstPage = calendarConstraints.getStart();
        Month currentPage = calendarConstraints.getOpenAt();
        Month lastPage = calendarConstraints.getEnd();
        if (firstPage.compareTo(currentPage) <= 0) {
            if (currentPage.compareTo(lastPage) <= 0) {
                // Row height is the dimension times MonthAdapter.MAXIMUM_WEEKS, plus one more
                // dimension when the theme attribute holds; with a 40 px dimension and 6 weeks that
                // is 240 px, or 280 px.
                this.rowHeight = contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_calendar_day_height) * MonthAdapter.MAXIMUM_WEEKS + (MaterialAttributes.resolveBoolean(contextThemeWrapper, android.R.attr.windowFullscreen, false) ? contextThemeWrapper.getResources().getDimensionPixelSize(R.dimen.mtrl_calendar_day_height) : 0);
                this.calendarConstraints = calendarConstraints;
                this.dateSelector = dateSelector;
                // Per the error message, stable IDs can only be switched while no observers are
                // registered, so this must run before the adapter is attached.
                if (hasObservers()) {
                    throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
                }
                setHasStableIds(true);
                return;
            }
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        throw new IllegalArgumentException("firstPage cannot be after currentPage");
    }

    @Override
    public final int getItemCount() {
        return this.calendarConstraints.getMonthSpan();
    }

    @Override
    public final long getItemId(int position) {
        Calendar calendar = UtcDates.getUtcCalendar();
        calendar.setTimeInMillis(this.calendarConstraints.getStart().timeInMillis);
        // Position 2 from a March first page gives the millis of 1 May, one ID per month.
        calendar.add(Calendar.MONTH, position);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return UtcDates.getDayCopy(calendar).getTimeInMillis();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MonthViewHolder monthViewHolder = (MonthViewHolder) holder;
        CalendarConstraints constraints = this.calendarConstraints;
        Calendar calendar = UtcDates.getUtcCalendar();
        calendar.setTimeInMillis(constraints.getStart().timeInMillis);
        // Same month arithmetic as getItemId(), without resetting the day.
        calendar.add(Calendar.MONTH, position);
        Month month = Month.create(calendar.getTimeInMillis());
        monthViewHolder.monthTitle.setText(month.getLongName(monthViewHolder.monthTitle.getContext()));
        final MaterialCalendarGridView materialCalendarGridView = monthViewHolder.monthGrid.findViewById(R.id.month_grid);
        if (materialCalendarGridView.getAdapter() == null || !month.equals(materialCalendarGridView.getAdapter().month)) {
            materialCalendarGridView.setNumColumns(month.daysInWeek);
            materialCalendarGridView.setAdapter(new MonthAdapter(month, this.dateSelector, constraints));
        } else {
            materialCalendarGridView.invalidate();
            materialCalendarGridView.getAdapter().notifyDataSetChanged();
        }
        materialCalendarGridView.setOnItemClickListener(new DayClickListener(this, materialCalendarGridView));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout monthLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrl_calendar_month_labeled, parent, false);
        // Only rows under the theme attribute get the full width, the fixed height rowHeight and
        // a visible title.
        if (MaterialAttributes.resolveBoolean(parent.getContext(), android.R.attr.windowFullscreen, false)) {
            monthLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, this.rowHeight));
            return new MonthViewHolder(monthLayout, true);
        }
        return new MonthViewHolder(monthLayout, false);
    }
}
