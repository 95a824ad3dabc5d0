/* Stand-in for the highlight guide library: an oval on the target's bounds, grown by -dx and -dy, its edge blurred. */
package shape;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalLightShape extends BaseLightShape {
	private final float dx, dy, blurRadius;

	public OvalLightShape(float dx, float dy, float blurRadius) {
		this.dx = dx;
		this.dy = dy;
		this.blurRadius = blurRadius;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, RectF target) {
		RectF oval = new RectF(target);
		oval.inset(dx, dy);
		paint.setMaskFilter(blurRadius > 0 ? new BlurMaskFilter(blurRadius,
				BlurMaskFilter.Blur.NORMAL) : null);
		canvas.drawOval(oval, paint);
	}
}
