// Stand-in for the WebProgress page-loading bar library (me.jingbin:WebProgress), which no registry serves here:
// a plain horizontal ProgressBar (max 100) that shows, hides and follows the page's load progress.
package me.jingbin.progress;

import android.content.Context;
import android.widget.ProgressBar;

public class WebProgress extends ProgressBar {

    public WebProgress(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setWebProgress(int progress) {
        setProgress(progress);
    }
}
