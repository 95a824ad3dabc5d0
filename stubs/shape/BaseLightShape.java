/* Stand-in for the highlight guide library: the clear shape cut around a target. */
package shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class BaseLightShape {
	public abstract void draw(Canvas canvas, Paint paint, RectF target);
}
