/* Stand-in for the highlight guide library: the tip to the left of its target, offset apart. */
package position;

import android.graphics.RectF;
import android.widget.FrameLayout;

public class OnLeftPosCallback extends OnBaseCallback {
	public OnLeftPosCallback(int offset) {
		super(offset);
	}

	@Override
	public void place(RectF target, int tipWidth, FrameLayout.LayoutParams lp) {
		lp.leftMargin = (int) target.left - offset - tipWidth;
		lp.topMargin = (int) target.top;
	}
}
