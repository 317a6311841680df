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
                int contentHeight = MonthAdapter.MAXIMUM_WEEKS;
                // Row height is the dimension times md0.d, plus one more dimension when the theme
                // attribute holds; with a 40 px dimension and md0.d of 6 that is 240 px, or 280
                // px.
                this.rowHeight = contextThemeWrapper.getResources().getDimensionPixelSize(2131100508) * contentHeight + (MaterialAttributes.resolveBoolean(contextThemeWrapper, 16843277, false) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100508) : 0);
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
        CalendarConstraints constraints = this.calendarConstraints;
        Calendar rawMaxDate = UtcDates.getUtcCalendar();
        rawMaxDate.setTimeInMillis(constraints.getStart().timeInMillis);
        // Field 2 is Calendar.MONTH and field 5 is DAY_OF_MONTH, so position 2 from a March first
        // page gives the millis of 1 May, one ID per month.
        rawMaxDate.add(2, position);
        rawMaxDate.set(5, 1);
        Calendar minimalCalendar = UtcDates.getDayCopy(rawMaxDate);
        minimalCalendar.get(2);
        minimalCalendar.get(1);
        minimalCalendar.getMaximum(7);
        minimalCalendar.getActualMaximum(5);
        minimalCalendar.getTimeInMillis();
        return minimalCalendar.getTimeInMillis();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MonthViewHolder monthViewHolder = (MonthViewHolder) holder;
        CalendarConstraints constraints = this.calendarConstraints;
        Calendar rawMaxDate = UtcDates.getUtcCalendar();
        rawMaxDate.setTimeInMillis(constraints.getStart().timeInMillis);
        // Same month arithmetic as getItemId(), without resetting the day.
        rawMaxDate.add(2, position);
        Month month = Month.create(rawMaxDate.getTimeInMillis());
        monthViewHolder.monthTitle.setText(month.getLongName(monthViewHolder.monthTitle.getContext()));
        final MaterialCalendarGridView materialCalendarGridView = (MaterialCalendarGridView) monthViewHolder.monthGrid.findViewById(R.id.month_grid);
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
        LinearLayout component = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(2131427412, parent, false);
        // -1 is MATCH_PARENT width; only rows under the theme attribute get the fixed height rowHeight and
        // a visible title.
        if (MaterialAttributes.resolveBoolean(parent.getContext(), 16843277, false)) {
            component.setLayoutParams(new RecyclerView.LayoutParams(-1, this.rowHeight));
            return new MonthViewHolder(component, true);
        }
        return new MonthViewHolder(component, false);
    }
}
