/*
 * Fills the view with a vertical bar in the paint's color whose ends are rounded by radius, which
 * stays 0 until setRadius is called. onDraw passes the view's size to the static drawRoundBar,
 * which reuses one RectF on every draw.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a rounded bar.
 */
public class RoundBarView extends View {
    private Paint paint = new Paint();
    private float radius;
    private RectF rect = new RectF();
    
    public RoundBarView(Context context) {
        super(context);
    }
    
    // Tall bars are drawn as a rounded top cap, a plain middle and a rounded bottom cap
    public static void drawRoundBar(Canvas canvas, int w, int h, float radius, Paint paint, RectF rect) {
        rect.left = 0.0f;
        rect.top = 0.0f;
        rect.right = w;
        // Example with w=20 and r=10: for h=100 the top cap covers 0..20, the middle 10..90 and
        // the bottom cap 80..100, while for h=40 or less one rounded rect covers 0..h.
        if (h > 4.0f * radius) {
            rect.bottom = 2.0f * radius;
            canvas.drawRoundRect(rect, radius, radius, paint);
            rect.top = radius;
            rect.bottom = h - radius;
            canvas.drawRect(rect, paint);
            rect.top = h - 2.0f * radius;
        }
        rect.bottom = h;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRoundBar(canvas, getWidth(), getHeight(), radius, paint, rect);
    }
    
    public void setColor(int color) {
    	paint.setColor(color);
    }
    
    public void setRadius(float radius) {
    	this.radius = radius;
    }
}
