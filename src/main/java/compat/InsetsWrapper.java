/*
 * Keeps a platform WindowInsets behind a plain Object field so the rest of the app handles insets
 * through one wrapper type. The package-level wrap and unwrap methods convert in both directions
 * and turn null into null. The getters cast the held object to WindowInsets and delegate to it.
 */
package compat;

import android.view.WindowInsets;

public class InsetsWrapper {
	private final Object insets;
	
	private InsetsWrapper(Object insets) {
		this.insets = insets;
	}
	
	static Object unwrap(InsetsWrapper wrapper) {
		return wrapper == null ? null : wrapper.insets;
	}
	static InsetsWrapper wrap(Object insets) {
		return insets == null ? null : new InsetsWrapper(insets);
	}
	
	public int getSystemWindowInsetBottom() {
		return ((WindowInsets)insets).getSystemWindowInsetBottom();
	}
	public int getSystemWindowInsetLeft() {
		return ((WindowInsets)insets).getSystemWindowInsetLeft();
	}
	
	public int getSystemWindowInsetRight() {
		return ((WindowInsets)insets).getSystemWindowInsetRight();
	}
	public int getSystemWindowInsetTop() {
		return ((WindowInsets)insets).getSystemWindowInsetTop();
	}
	
	public boolean isConsumed() {
		return ((WindowInsets)insets).isConsumed();
	}
	/**
	 * Equality goes only by the held insets object, and hashCode below follows the same rule, so
	 * two wrappers around equal insets compare and hash alike.
	 */
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null || getClass() != obj.getClass())
			return false;
		InsetsWrapper other = (InsetsWrapper)obj;
		if(insets == null) {
			if(other.insets != null)
				return false;
		} else if(!insets.equals(other.insets))
			return false;
		return true;
	}
	
	/**
	 * Builds a new wrapper around the platform result, and this wrapper's final field keeps its
	 * old insets.
	 */
	public InsetsWrapper replaceSystemWindowInsets(int left, int top, int right, int bottom) {
		return new InsetsWrapper(
			((WindowInsets)insets).replaceSystemWindowInsets(
				left, top,	right,bottom)
		);
	}
	
	public int hashCode() {
		return insets == null ? 0 : insets.hashCode();
	}
	

}
