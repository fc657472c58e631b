/*
 * Receives the tapped item from ActionSheetDialog, after the dialog has been dismissed.
 */
package ui.sheet.dialog;

/**
 * 底部菜单点击监听
 */
public interface OnItemClickListener {

    void onItemClick(ActionSheetItem item);

}
