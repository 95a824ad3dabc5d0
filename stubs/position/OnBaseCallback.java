/* Stand-in for the highlight guide library: where a tip stands beside its target. */
package position;

import android.graphics.RectF;
import android.widget.FrameLayout;

public abstract class OnBaseCallback {
	protected final int offset;

	public OnBaseCallback(int offset) {
		this.offset = offset;
	}

	/* Sets the tip's margins in the overlay from the target's bounds and the tip's width. */
	public abstract void place(RectF target, int tipWidth, FrameLayout.LayoutParams lp);
}
