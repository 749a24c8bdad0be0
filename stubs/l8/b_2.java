// Stand-in for the tour library's rounded rectangle shape.
package l8;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class b_2 implements Shape {
    private final float height;
    private final float width;
    private final float radius;

    public b_2(float height, float width, float radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, float centerX, float centerY, Paint paint) {
        // Always drawn at full size; the library scales the rectangle by the animation progress.
        RectF rect = new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
