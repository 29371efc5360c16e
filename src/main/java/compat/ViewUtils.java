/*
 * Static helpers that call View methods for insets, accessibility and animation posting. At each
 * insets boundary they unwrap an InsetsWrapper into WindowInsets and wrap the result again, so
 * callers only ever see the wrapper type.
 */
package compat;

import android.view.View;
import android.view.WindowInsets;

public abstract class ViewUtils {
	/**
	 * A null wrapper reaches the view as null insets. If the view returns a different object from
	 * the one passed in, that result is copied into a new WindowInsets before wrapping; if it
	 * returns the same object, that object is wrapped directly.
	 */
	public static InsetsWrapper dispatchApplyInsets(View v, InsetsWrapper insets) {
		WindowInsets unwrapped = (WindowInsets) InsetsWrapper.unwrap(insets);
		WindowInsets applied = v.dispatchApplyWindowInsets(unwrapped);
		if(applied != unwrapped)
			unwrapped = new WindowInsets(applied);
		return InsetsWrapper.wrap(unwrapped);
	}
	public static int getImportance(View v) {
		return v.getImportantForAccessibility();
	}
	
	/**
	 * Follows the same unwrap, copy-if-changed and wrap steps as dispatchApplyInsets, but calls
	 * the view's own onApplyWindowInsets.
	 */
	public static InsetsWrapper onApplyInsets(View v, InsetsWrapper insets) {
		WindowInsets unwrapped = (WindowInsets) InsetsWrapper.unwrap(insets);
		WindowInsets applied = v.onApplyWindowInsets(unwrapped);
		if(applied != unwrapped)
			unwrapped = new WindowInsets(applied);
		return InsetsWrapper.wrap(unwrapped);
	}
	
	public static void postInvalidate(View v) {
		v.postInvalidateOnAnimation();
	}
	
	public static void postOnAnimation(View v, Runnable action) {
		v.postOnAnimation(action);
	}
	
	/**
	 * Sets the accessibility delegate of the view.
	 * @param delegate The delegate to install, null to restore default behavior.
	 */
	public static void setAccessibilityDelegate(View v, AccessibilityDelegate delegate) {
		// Passing null clears any delegate and brings back the view's default accessibility
		// handling.
		v.setAccessibilityDelegate(delegate == null ? null : delegate.getPlatformDelegate());
	}
	/**
	 * Sets the view's importance for accessibility.
	 */
	public static void setImportance(View v, int importance) {
		v.setImportantForAccessibility(importance);
	}
	/**
	 * A null listener removes the platform listener. Otherwise the platform insets are wrapped
	 * before the listener sees them, and its result is unwrapped, so a null from the listener goes
	 * back to the platform as null.
	 */
	public static void setInsetsListener(View v, final InsetsListener listener) {
		if(listener == null)
			v.setOnApplyWindowInsetsListener(null);
		else
			v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					InsetsWrapper modified = listener.onApplyInsets(v, InsetsWrapper.wrap(insets));
					
					return (WindowInsets) InsetsWrapper.unwrap(modified);
				}
			});
	}
}
