package compat;

import android.view.View;

/**
 * Callback invoked when window insets are applied to a view.
 */
public interface InsetsListener {

    /**
     * @param v The view the insets are being applied to.
     * @param insets The current insets to be applied.
     * @return The insets to pass on.
     */
    InsetsWrapper onApplyInsets(View v, InsetsWrapper insets);
}
