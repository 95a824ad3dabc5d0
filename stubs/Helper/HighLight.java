/* Stand-in for the highlight guide library (no registry serves it): an overlay that dims the
 * window, leaves each target's shape clear and shows its tip layout beside it. */
package Helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import interfaces.HighLightInterface;

import java.util.ArrayList;
import java.util.List;

import position.OnBaseCallback;
import shape.BaseLightShape;

public class HighLight {
	private static class Item {
		int viewId, layoutId;
		OnBaseCallback pos;
		BaseLightShape shape;
		RectF rect;
	}

	private final Activity activity;
	private final List<Item> items = new ArrayList<Item>();
	private boolean autoRemove = true, intercept, next;
	private int index;
	private Overlay overlay;
	private HighLightInterface.OnRemoveCallback removeCallback;
	private HighLightInterface.OnClickCallback clickCallback;

	public HighLight(Activity activity) {
		this.activity = activity;
	}

	public HighLight autoRemove(boolean autoRemove) {
		this.autoRemove = autoRemove;
		return this;
	}

	public HighLight intercept(boolean intercept) {
		this.intercept = intercept;
		return this;
	}

	public HighLight enableNext() {
		next = true;
		return this;
	}

	public HighLight addHighLight(int viewId, int tipLayoutId,
			OnBaseCallback pos, BaseLightShape shape) {
		Item item = new Item();
		item.viewId = viewId;
		item.layoutId = tipLayoutId;
		item.pos = pos;
		item.shape = shape;
		items.add(item);
		return this;
	}

	public HighLight setOnRemoveCallback(HighLightInterface.OnRemoveCallback callback) {
		removeCallback = callback;
		return this;
	}

	public HighLight setClickCallback(HighLightInterface.OnClickCallback callback) {
		clickCallback = callback;
		return this;
	}

	public void show() {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		if (overlay == null) {
			overlay = new Overlay(activity);
			decor.addView(overlay, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		overlay.removeAllViews();
		int[] origin = new int[2], at = new int[2];
		decor.getLocationInWindow(origin);
		for (Item item : shown()) {
			View target = activity.findViewById(item.viewId);
			target.getLocationInWindow(at);
			item.rect = new RectF(0, 0, target.getWidth(), target.getHeight());
			item.rect.offset(at[0] - origin[0], at[1] - origin[1]);
			View tip = LayoutInflater.from(activity).inflate(item.layoutId,
					overlay, false);
			tip.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			item.pos.place(item.rect, tip.getMeasuredWidth(), lp);
			overlay.addView(tip, lp);
		}
		overlay.invalidate();
	}

	private List<Item> shown() {
		return next ? items.subList(index, index + 1) : items;
	}

	public void next() {
		if (++index < items.size()) {
			show();
		} else {
			remove();
		}
	}

	public boolean isShowing() {
		return overlay != null;
	}

	public boolean isNext() {
		return next;
	}

	public void remove() {
		if (overlay == null) {
			return;
		}
		((ViewGroup) overlay.getParent()).removeView(overlay);
		overlay = null;
		index = 0;
		if (removeCallback != null) {
			removeCallback.onRemove();
		}
	}

	private class Overlay extends FrameLayout {
		private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

		Overlay(Context context) {
			super(context);
			setWillNotDraw(false);
			clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			if (intercept) {
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickCallback != null) {
							clickCallback.onClick();
						}
						if (autoRemove) {
							remove();
						}
					}
				});
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
			canvas.drawColor(0xB0000000);
			for (Item item : shown()) {
				item.shape.draw(canvas, clear, item.rect);
			}
			canvas.restoreToCount(layer);
		}
	}
}
