// Stand-in for Android-PickerView's TimePickerView, written from the app's callers (see
// BasePickerView for the panel): wheels for month, day, hour and minute (the one type the app
// uses); the year is not shown and comes from the time last set, kept inside the range.
// "确定" calls the listener with the picked Date (seconds 0).
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
	/**
	 * Only this one type is declared, and the constructor ignores its type argument;
	 * Android-PickerView's Type also offers other wheel layouts.
	 */
	public enum Type {
		MONTH_DAY_HOUR_MIN
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final NumberPicker wvMonth;
	private final NumberPicker wvDay;
	private final NumberPicker wvHours;
	private final NumberPicker wvMins;
	private int year;
	private int startYear = 1900;
	private int endYear = 2100;
	private OnTimeSelectListener timeSelectListener;

	public TimePickerView(Context context, Type type) {
		super(context);
		wvMonth = newWheel(1, 12, "月");
		wvDay = newWheel(1, 31, "日");
		wvHours = newWheel(0, 23, "时");
		wvMins = newWheel(0, 59, "分");
		// 换月时日数跟着变
		wvMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		});
		setTime(new Date(System.currentTimeMillis()));
	}

	private NumberPicker newWheel(int min, int max, String label) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		addWheel(wheel).setText(label);
		return wheel;
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, wvMonth.getValue() - 1, 1);
		wvDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setCyclic(boolean cyclic) {
		wvMonth.setWrapSelectorWheel(cyclic);
		wvDay.setWrapSelectorWheel(cyclic);
		wvHours.setWrapSelectorWheel(cyclic);
		wvMins.setWrapSelectorWheel(cyclic);
	}

	public void setRange(int startYear, int endYear) {
		this.startYear = startYear;
		this.endYear = endYear;
		year = Math.max(startYear, Math.min(endYear, year));
		updateDays();
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		year = Math.max(startYear, Math.min(endYear, calendar.get(Calendar.YEAR)));
		wvMonth.setValue(calendar.get(Calendar.MONTH) + 1);
		updateDays();
		wvDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		wvHours.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		wvMins.setValue(calendar.get(Calendar.MINUTE));
	}

	public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
		this.timeSelectListener = timeSelectListener;
	}

	@Override
	protected void onSubmit() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, wvMonth.getValue() - 1, wvDay.getValue(), wvHours.getValue(),
				wvMins.getValue());
		timeSelectListener.onTimeSelect(calendar.getTime());
	}
}
