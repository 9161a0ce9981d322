/*
 * Draws a growing translucent circle over the children while a touch is held. A press records the
 * point and the time and asks for a redraw. Each draw sizes the circle by the elapsed time and
 * asks for another frame until the circle reaches full size. Release or cancel clears the start
 * time, so the next draw skips the circle.
 */
package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that, while pressed, reveals a translucent circle growing from the touch point.
 */
public class RevealLayout extends LinearLayout {
    private static final int DURATION = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY;
    /**
     * -1 marks that no press is in progress; dispatchDraw skips the circle for any negative value.
     */
    private long startTime = -1;

    public RevealLayout(Context context) {
        this(context, null);
    }

    public RevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x22000000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                startTime = System.currentTimeMillis();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startTime = -1;
                invalidate();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the circle lies over them.
        super.dispatchDraw(canvas);
        if (startTime < 0) {
            return;
        }
        // After 150 ms the rate is 0.5. In a 300 by 400 view the diagonal is 500, so the radius is
        // 250.
        float rate = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) DURATION);
        canvas.drawCircle(touchX, touchY, rate * (float) Math.hypot(getWidth(), getHeight()), paint);
        if (rate < 1f) {
            invalidate();
        }
    }
}
