// Stand-in for the AVLoadingIndicatorView loading-animation library, which no registry serves here:
// a plain indeterminate (spinning) ProgressBar that is shown and hidden around page loads.
package com.wang.avi;

import android.content.Context;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Shows instantly, where the library fades in.
     */
    public void smoothToShow() {
        setVisibility(VISIBLE);
    }

    public void smoothToHide() {
        setVisibility(GONE);
    }
}
