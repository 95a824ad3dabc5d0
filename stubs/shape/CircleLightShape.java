/* Stand-in for the highlight guide library: a circle around the target. */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CircleLightShape extends BaseLightShape {
	@Override
	public void draw(Canvas canvas, Paint paint, RectF target) {
		paint.setMaskFilter(null);
		canvas.drawCircle(target.centerX(), target.centerY(),
				Math.max(target.width(), target.height()) / 2, paint);
	}
}
