/*
 * Part of the small working replacement for the third-party calendar view (com.haibin.calendarview), which
 * no package registry reached here serves: the base of the month view CalendarView.setMonthView takes.
 * It draws the shown month's days (intercepted days grey, today highlighted, selected days through
 * onDrawSelected) in 6 rows of 7 (Sunday first) and hands a tapped day to its CalendarView.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.GregorianCalendar;

public abstract class MonthView extends View {
    CalendarView cv;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MonthView(Context context) {
        super(context);
    }

    /** draws the mark of a selected day centred at (cx, cy) */
    protected abstract void onDrawSelected(Canvas canvas, float cx, float cy, float r);

    private GregorianCalendar first() {
        return new GregorianCalendar(cv.year, cv.month - 1, 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cv == null)
            return;
        float w = getWidth() / 7f, h = getHeight() / 6f, r = Math.min(w, h) * 0.4f;
        int offset = first().get(java.util.Calendar.DAY_OF_WEEK) - 1, days = first().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r);
        for (int d = 1; d <= days; d++) {
            int cell = offset + d - 1;
            float cx = (cell % 7 + 0.5f) * w, cy = (cell / 7 + 0.5f) * h;
            Calendar day = new Calendar(cv.year, cv.month, d);
            boolean sel = cv.selected.contains(day);
            if (sel)
                onDrawSelected(canvas, cx, cy, r);
            paint.setColor(sel ? Color.WHITE : cv.isIntercepted(day) ? Color.LTGRAY
                    : cv.isToday(day) ? Color.rgb(0x3f, 0x8f, 0xe0) : Color.DKGRAY);
            canvas.drawText(String.valueOf(d), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (cv == null || getWidth() == 0 || getHeight() == 0)
            return false;
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            int col = (int) (e.getX() * 7 / getWidth()), row = (int) (e.getY() * 6 / getHeight());
            int d = row * 7 + col - (first().get(java.util.Calendar.DAY_OF_WEEK) - 1) + 1;
            if (col >= 0 && col < 7 && d >= 1 && d <= first().getActualMaximum(java.util.Calendar.DAY_OF_MONTH))
                cv.onDayClick(new Calendar(cv.year, cv.month, d));
        }
        return true;
    }
}
