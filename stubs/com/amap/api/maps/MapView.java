/*
 * Plain stand-in for the Gaode (AMap) SDK's map view com.amap.api.maps.MapView. The SDK is a map renderer
 * with native code and map tiles from the Gaode service; no package registry reached here serves it and
 * its native part can't load here, so it is not rebuilt. This view only stands where the map would be:
 * a light ground with a street grid and a marker in the middle.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xf2, 0xef, 0xe9));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = 48 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(step / 6);
        for (float x = step / 2; x < getWidth(); x += step)
            canvas.drawLine(x, 0, x, getHeight(), paint);
        for (float y = step / 2; y < getHeight(); y += step)
            canvas.drawLine(0, y, getWidth(), y, paint);
        paint.setColor(Color.rgb(0x3f, 0x8f, 0xe0));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, step / 5, paint);
    }
}
