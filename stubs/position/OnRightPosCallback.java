/* Stand-in for the highlight guide library: the tip to the right of its target, offset apart. */
package position;

import android.graphics.RectF;
import android.widget.FrameLayout;

public class OnRightPosCallback extends OnBaseCallback {
	public OnRightPosCallback(int offset) {
		super(offset);
	}

	@Override
	public void place(RectF target, int tipWidth, FrameLayout.LayoutParams lp) {
		lp.leftMargin = (int) target.right + offset;
		lp.topMargin = (int) target.top;
	}
}
