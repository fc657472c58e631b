/*
 * Callback for taps and long presses on dropdown list rows.
 */
package ui.downlist;

import android.view.View;

public interface DownlistListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

}
