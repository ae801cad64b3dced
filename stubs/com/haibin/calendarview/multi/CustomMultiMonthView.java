/*
 * Part of the small working replacement for the third-party calendar view (com.haibin.calendarview), which
 * no package registry reached here serves: the multi-select month view CreatorListRepeat sets; each
 * selected day gets a filled circle.
 */
package com.haibin.calendarview.multi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.haibin.calendarview.MonthView;

public class CustomMultiMonthView extends MonthView {
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomMultiMonthView(Context context) {
        super(context);
        mark.setColor(Color.rgb(0x3f, 0x8f, 0xe0));
    }

    @Override
    protected void onDrawSelected(Canvas canvas, float cx, float cy, float r) {
        canvas.drawCircle(cx, cy, r * 1.1f, mark);
    }
}
