/*
 * Each instance owns one platform View.AccessibilityDelegate, and its three callbacks forward to
 * this object's overridable methods. Those methods in turn fall back to a single shared platform
 * delegate, so a subclass can override one callback and call super for the default behaviour.
 */
package compat;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Accessibility callbacks of a view, to override in a subclass. The platform delegate that
 * ViewUtils.setAccessibilityDelegate installs passes each call on to this object, and the methods
 * here keep the platform's default behaviour.
 */
public class AccessibilityDelegate {
	/**
	 * One default instance serves every wrapper. The base methods delegate to it rather than to
	 * the forwarding delegate, which would call back into this object and loop.
	 */
	private static final View.AccessibilityDelegate DEFAULT = new View.AccessibilityDelegate();

	/**
	 * Created per instance and bound to it. Only these three callbacks are forwarded; all other
	 * platform callbacks keep their built-in behaviour.
	 */
	private final View.AccessibilityDelegate platformDelegate = new View.AccessibilityDelegate() {
		public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
			AccessibilityDelegate.this.onInitializeAccessibilityEvent(host, event);
		}
		public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
			AccessibilityDelegate.this.onInitializeAccessibilityNodeInfo(host, info);
		}
		public boolean performAccessibilityAction(View host, int action, Bundle args) {
			return AccessibilityDelegate.this.performAccessibilityAction(host, action, args);
		}
	};

	/**
	 * Package-private, so only code in the compat package can reach the platform object to install
	 * it on a view.
	 */
	View.AccessibilityDelegate getPlatformDelegate() {
		return platformDelegate;
	}

	public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
		DEFAULT.onInitializeAccessibilityEvent(host, event);
	}

	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
		DEFAULT.onInitializeAccessibilityNodeInfo(host, info);
	}

	public boolean performAccessibilityAction(View host, int action, Bundle args) {
		return DEFAULT.performAccessibilityAction(host, action, args);
	}
}
