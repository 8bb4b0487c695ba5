/*
 * Builds five NumberPicker wheels once in the constructor and lays them side by side in an
 * AlertDialog when show is called. Changes to the year or month wheel re-run fitDays, so the day
 * wheel offers no day past the month's end. setRange and setSelectedItem prepare the wheels before
 * show. The positive button reads the wheels and hands them to the listener as strings, so the
 * listener must be set before the user confirms.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.view.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog of number wheels that picks a date and a 24-hour time. The picked parts are handed on
 * two-digit (the year four-digit), so "year-month-day hour:minute" reads as "yyyy-MM-dd HH:mm".
 */
public class DateTimePicker {
    private final Activity activity;
    private final NumberPicker year, month, day, hour, minute;
    private OnYearMonthDayTimePickListener listener;

    /**
     * @param mode 3 picks year, month, day, hour and minute, the only mode there is
     */
    public DateTimePicker(Activity activity, int mode) {
        this.activity = activity;
        // The year wheel covers 1970 to 2100 until setRange changes it.
        year = wheel(1970, 2100);
        month = wheel(1, 12);
        day = wheel(1, 31);
        hour = wheel(0, 23);
        minute = wheel(0, 59);
        // Only year and month decide a month's length: February gives 29 days in 2024 and 28 in
        // 2023.
        NumberPicker.OnValueChangeListener monthLength = (picker, oldVal, newVal) -> fitDays();
        year.setOnValueChangedListener(monthLength);
        month.setOnValueChangedListener(monthLength);
    }

    private NumberPicker wheel(int min, int max) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        return picker;
    }

    /** The day wheel ends on the last day of the picked month. */
    private void fitDays() {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time and other fields, so only the year, month and day set below
        // decide the result.
        calendar.clear();
        // Calendar months count from 0 and the wheel from 1: wheel month 2 is Calendar.FEBRUARY.
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setRange(int startYear, int endYear) {
        year.setMinValue(startYear);
        year.setMaxValue(endYear);
    }

    /**
     * @param month 1 to 12
     * @param hour  0 to 23
     */
    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        this.year.setValue(year);
        this.month.setValue(month);
        // Order matters: fitDays runs after year and month are set and before the day, so the day
        // meets the length of the chosen month.
        fitDays();
        this.day.setValue(day);
        this.hour.setValue(hour);
        this.minute.setValue(minute);
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        LinearLayout wheels = new LinearLayout(activity);
        for (NumberPicker picker : new NumberPicker[]{year, month, day, hour, minute}) {
            // Width 0 with weight 1 shares the row equally among the five wheels.
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // The negative button has no listener and only closes the dialog.
        new AlertDialog.Builder(activity)
                .setView(wheels)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Month 3 and minute 7 become "03" and "07"; the year is written as is.
                        listener.onDateTimePicked(String.valueOf(year.getValue()), twoDigits(month),
                                twoDigits(day), twoDigits(hour), twoDigits(minute));
                    }
                })
                .show();
    }

    private static String twoDigits(NumberPicker picker) {
        return String.format(Locale.US, "%02d", picker.getValue());
    }

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }
}
