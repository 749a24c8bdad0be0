// Stand-in for the tour library's shape type: draws the cut-out around a centre point.
package l8;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {
    void draw(Canvas canvas, float centerX, float centerY, Paint paint);
}
