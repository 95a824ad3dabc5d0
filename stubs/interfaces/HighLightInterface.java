/* Stand-in for the highlight guide library: its callbacks. */
package interfaces;

public interface HighLightInterface {
	interface OnRemoveCallback {
		void onRemove();
	}

	interface OnClickCallback {
		void onClick();
	}
}
