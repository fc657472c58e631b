/*
 * Callback for taps and long presses on bottom navigation rows.
 */
package ui.bottomnav;

import android.view.View;

/**
 * 底部导航栏监听器
 */

public interface BottomNavListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

}
