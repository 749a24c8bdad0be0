// Stand-in for the tour library's circle shape.
package l8;

import android.graphics.Canvas;
import android.graphics.Paint;

public class a_2 implements Shape {
    private final float radius;

    public a_2(float radius) { this.radius = radius; }

    @Override
    public void draw(Canvas canvas, float centerX, float centerY, Paint paint) {
        // Always draws the full radius; the library scales it by the animation progress.
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
