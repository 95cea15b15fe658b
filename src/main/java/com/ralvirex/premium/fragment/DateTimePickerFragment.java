/*
 * Lets the user pick a date, hour and minute from three scrolling lists in a dialog, then passes
 * the chosen Calendar to a DateSelectedListener and dismisses itself. Each list has one blank
 * entry before and after its real values, and every row is a third of the list's height. So the
 * middle of the three visible rows is the selection, and the first visible position maps straight
 * to it. Scrolling snaps to whole rows, and OK reads the first visible positions back into
 * selectedDate. A date set through setSelectedDate before the view is created is scrolled into
 * view.
 */
package com.ralvirex.premium.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirex.premium.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateTimePickerFragment extends DialogFragment implements AbsListView.OnScrollListener, View.OnClickListener {
	
	private View rootView = null;
	private List<CalendarEntity<Calendar>> dates = new ArrayList<CalendarEntity<Calendar>>();
	private List<CalendarEntity<Integer>> hours = new ArrayList<CalendarEntity<Integer>>();
	private List<CalendarEntity<Integer>> minutes = new ArrayList<CalendarEntity<Integer>>();

	private Calendar selectedDate = null;
	private DateSelectedListener onDateSelectedListener;
	
	/**
	 * One list row. The no-argument form is a padding row with a single-space label and a null
	 * value; selected marks the row drawn in blue.
	 */
	private static class CalendarEntity<T> {
		public String description = " ";
		public T value = null;
		public boolean selected;
		
		public CalendarEntity() {
		}
		
		public CalendarEntity(String description, T value, boolean selected) {
			this.description = description;
			this.value = value;
			this.selected = selected;
		}

		public String getDescription() {
			return description;
		}

		public T getValue() {
			return value;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
	}
	
	public DateTimePickerFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.calendar, null);
		
		// The leading blank of the dates list is added here and setupDatesList adds the days and
		// the trailing blank. The hour and minute lists add both of their blanks themselves, so
		// the sizes are 367, 26 and 62.
		dates.clear();
		dates.add(new CalendarEntity<Calendar>());

		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		setupDatesList();
		setupHourList(hour);
		setupMinuteList(minute);
		
		rootView.findViewById(R.id.btnASAP).setOnClickListener(this);
		rootView.findViewById(R.id.btnOK).setOnClickListener(this);
		
		if (selectedDate != null) {
			updateCalendarView();
		}

		return rootView;
	}
	
    @SuppressLint("SimpleDateFormat")
	private void setupDatesList() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd");
		// Covers today and the next 364 days. Each entry keeps its own Calendar, which carries the
		// time of day at which it was built.
		for (int i = 0; i < 365; i++) {
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, i);
			dates.add(new CalendarEntity<Calendar>((i == 0 ? "Today" : sdf.format(date.getTime())), date, (i == 0)));
		}
		
		dates.add(new CalendarEntity<Calendar>());
		
		
		ListView dateList = (ListView) rootView.findViewById(R.id.listDates);
		CalendarAdapter<Calendar> dateAdapter = new CalendarAdapter<Calendar>(getActivity(), dates, true);
		dateList.setAdapter(dateAdapter);
		dateList.setOnScrollListener(this);
	}

	private void setupHourList(int hour) {
		hours.clear();		
		hours.add(new CalendarEntity<Integer>());
		for (int i = 0; i < 24; i++) hours.add(new CalendarEntity<Integer>((i < 10 ? "0" : "") + String.valueOf(i), i, (i == hour)));
	    hours.add(new CalendarEntity<Integer>());

		ListView hourList = (ListView) rootView.findViewById(R.id.listHours);
		CalendarAdapter<Integer> hourAdapter = new CalendarAdapter<Integer>(getActivity(), hours, true);
		hourList.setAdapter(hourAdapter);
		// Because of the leading blank, the row index equals the hour. For hour 14 the top row is
		// index 14, which shows "13", so the middle row shows "14".
		hourList.setSelection(hour);
		hourList.setOnScrollListener(this);
	}

	private void setupMinuteList(int minute) {
		minutes.clear();
		minutes.add(new CalendarEntity<Integer>());
		for (int i = 0; i < 60; i++) minutes.add(new CalendarEntity<Integer>((i < 10 ? "0" : "") + String.valueOf(i), i, (i == minute)));
		minutes.add(new CalendarEntity<Integer>());

		ListView minuteList = (ListView) rootView.findViewById(R.id.listMinutes);
		CalendarAdapter<Integer> minuteAdapter = new CalendarAdapter<Integer>(getActivity(), minutes, true);
		minuteList.setAdapter(minuteAdapter);
		minuteList.setSelection(minute);
		minuteList.setOnScrollListener(this);
	}
	
	/**
	 * Returns the index one above the matching row, which is the first visible position that
	 * centres that day. Today sits at index 1, so it returns 0. Only year, month and day are
	 * compared, and -1 comes back when the day is not in the list.
	 */
	private int findDate(Calendar entry) {
		for (int i = 0; i < dates.size(); i++) {
			Calendar date = dates.get(i).getValue();
			
			if (date != null && 
				date.get(Calendar.YEAR) == entry.get(Calendar.YEAR) &&
				date.get(Calendar.MONTH) == entry.get(Calendar.MONTH) &&
				date.get(Calendar.DATE) == entry.get(Calendar.DATE)) {
				return i - 1; 
			}
		}
		
		return -1;
	}

	/**
	 * Hour and minute serve directly as indices because their first visible position equals the
	 * value. Each list is asked to scroll toward its end while keeping the computed index in view.
	 */
	private void updateCalendarView() {
	    int date = findDate(selectedDate);
	    int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
	    int minute = selectedDate.get(Calendar.MINUTE);

	    ((ListView) rootView.findViewById(R.id.listDates)).smoothScrollToPosition(dates.size(), date);
	    ((ListView) rootView.findViewById(R.id.listHours)).smoothScrollToPosition(hours.size(), hour);
	    ((ListView) rootView.findViewById(R.id.listMinutes)).smoothScrollToPosition(minutes.size(), minute);
	}
	
	private void updateSelectedDate() {
		ListView dateList = (ListView) rootView.findViewById(R.id.listDates);
		int date = dateList.getFirstVisiblePosition();
		int hour = ((ListView) rootView.findViewById(R.id.listHours)).getFirstVisiblePosition();
		int minute = ((ListView) rootView.findViewById(R.id.listMinutes)).getFirstVisiblePosition();
		
		// The blank row shifts the index by one: first visible position d centres dates.get(d +
		// 1). The Calendar stored in the list is reused, and only hour and minute are set on it,
		// so its seconds stay as they were when the list was built.
		selectedDate = dates.get(date + 1).getValue();
		selectedDate.set(Calendar.HOUR_OF_DAY, hour);
		selectedDate.set(Calendar.MINUTE, minute);
	}
	
	// ...:::: ON SCROLL LISTENERS ::::...
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Snaps a list to a row boundary. It compares the y offsets reported for the first two visible
	 * children and takes the one with the smaller magnitude, the first on a tie. It then scrolls
	 * by that amount over one second, unless the offset is already zero.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (view.getChildCount() > 0) {
			Point p = new Point();
			Rect r = new Rect();
			
			Point p2 = new Point();
			Rect r2 = new Rect();
			
			view.getChildVisibleRect(view.getChildAt(0), r, p);
			view.getChildVisibleRect(view.getChildAt(1), r2, p2);
			
			int dy = p2.y;
			
			if (Math.abs(p.y) <= Math.abs(dy)) dy = p.y;
			
			if (dy != 0) {
		        view.smoothScrollBy(dy, 1000);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		    // ASAP takes the current moment and OK reads the three lists. Either way the listener,
		    // if one is set, gets selectedDate before the dialog closes.
		    case R.id.btnASAP:
		    	selectedDate = Calendar.getInstance();
		    	break;
		    	
		    case R.id.btnOK:
		    	updateSelectedDate();
		    	break;
		}
		
		if (onDateSelectedListener != null) onDateSelectedListener.onDateSelected(selectedDate);
		dismiss();
	}
	
	// ...:::: DATES ADAPTER ::::...
	
	private class CalendarAdapter<T> extends ArrayAdapter<CalendarEntity<T>> {
		private List<CalendarEntity<T>> list;
		
        public CalendarAdapter(Context ctx, List<CalendarEntity<T>> dates, boolean useInternal) {
        	super(ctx, android.R.layout.simple_list_item_1, dates);
        	list = dates;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View result = convertView;
        	// Runs on every row bind and calls getDialog() directly, so the fragment must be shown
        	// as a dialog.
        	getDialog().setCanceledOnTouchOutside(false);
        	
            TextView txt = (TextView) result;
            
            if (result == null) {
            	txt = (TextView) View.inflate(getContext(), R.layout.calendar_list_item, null);
            }

            txt.setTextColor(list.get(position).isSelected() ? 0xff0000ff : 0xff000000);
            // One third of the list's height, so exactly three rows fit and the middle one lines
            // up with the selection.
            txt.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight() / 3));
            txt.setText(list.get(position).getDescription());
            
            return txt;
        }
     
	}
	
	public Calendar getSelectedDate() {
	    return selectedDate;
	}

	public void setSelectedDate(Calendar selectedDate) {
	    this.selectedDate = selectedDate;
	}

	public void setOnDateSelectedListener(DateSelectedListener onDateSelectedListener) {
		this.onDateSelectedListener = onDateSelectedListener;
	}
	
	public interface DateSelectedListener {
		public void onDateSelected(Calendar date);
	}
}
