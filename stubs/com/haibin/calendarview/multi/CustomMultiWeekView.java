/*
 * Part of the small working replacement for the third-party calendar view (com.haibin.calendarview), which
 * no package registry reached here serves: the week view CreatorListRepeat sets, the row of the week's day
 * names (Sunday first, in the device's language) above the month.
 */
package com.haibin.calendarview.multi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.DateFormatSymbols;

public class CustomMultiWeekView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] names = new DateFormatSymbols().getShortWeekdays();

    public CustomMultiWeekView(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / 7f;
        paint.setTextSize(getHeight() * 0.45f);
        for (int i = 0; i < 7; i++)   // names[1] is Sunday
            canvas.drawText(names[i + 1], (i + 0.5f) * w, getHeight() * 0.65f, paint);
    }
}
