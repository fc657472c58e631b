/*
 * Wraps the MenuItem behind a tapped row so listeners can read its id and a title string that is
 * never null; a null title becomes "".
 */
package ui.sheet.dialog;

import android.view.MenuItem;

/**
 * 底部菜单的一项
 */
public class ActionSheetItem {

    public MenuItem menuItem;

    public ActionSheetItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public int getItemId() {
        return menuItem.getItemId();
    }

    public String getTitle() {
        CharSequence title = menuItem.getTitle();
        return title == null ? "" : title.toString();
    }
}
