/*
 * Builds a bottom-anchored dialog whose whole view is made in code when the dialog is created: an
 * optional title row, one row for each visible item of the supplied MenuBuilder with a thin line
 * above it, then a wider gap and a cancel row. buildView reads the fields once, in onCreate, so
 * the setters must be called before the dialog is first shown. Tapping an item dismisses the
 * dialog and then hands the item, wrapped in an ActionSheetItem, to the listener. The cancel row
 * calls cancel and notifies no listener.
 */
package ui.sheet.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * 底部弹出的菜单：列出 MenuBuilder 中可见的项，最后一行“取消”
 */
public class ActionSheetDialog extends Dialog {

    private String title;
    /**
     * Zero means no override, and the row keeps the color makeRow gave it. Because of this, a
     * fully transparent color value of 0 cannot be chosen.
     */
    private int titleColor = 0; // 0 = 默认颜色
    private int itemColor = 0;  // 0 = 默认颜色
    /**
     * May stay null, in which case the sheet holds only the optional title and the cancel row.
     */
    private MenuBuilder menu;
    /**
     * May be null, in which case item rows only dismiss. This field is read again at click time,
     * not when the view is built.
     */
    private OnItemClickListener listener;

    public ActionSheetDialog(Context context) {
        super(context);
        // A window feature has to be requested before content is set, so this is done here and not
        // in onCreate after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int color) {
        this.titleColor = color;
    }

    public void setItemColor(int color) {
        this.itemColor = color;
    }

    /**
     * The menu is read once, when the view is built in onCreate. The listener is read each time a
     * row is clicked.
     */
    public void setMenu(MenuBuilder menu, OnItemClickListener listener) {
        this.menu = menu;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is set first and the window adjusted afterwards. The transparent background
        // removes the default dialog frame, so only the white root shows. The window then spans
        // the full width at the bottom and is as tall as its rows.
        setContentView(buildView());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * MenuBuilder and its size and getItem are restricted to the support library, which is why
     * this lint check is suppressed.
     */
    @SuppressLint("RestrictedApi")
    private View buildView() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // An empty title is treated like null: there is no title row, and the first item divider
        // sits at the top edge.
        if (title != null && !title.isEmpty()) {
            TextView titleView = makeRow(title, 14, Color.GRAY);
            if (titleColor != 0) {
                titleView.setTextColor(titleColor);
            }
            root.addView(titleView);
        }

        if (menu != null) {
            // Each visible item gets a 1-pixel line (raw pixels, not dp) above its row. When there
            // is a title, this line separates the title from the first item.
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                // A hidden item skips both its divider and its row, so no doubled lines are left
                // behind.
                if (!item.isVisible()) {
                    continue;
                }
                root.addView(makeLine(1, 0xFFEEEEEE));
                TextView row = makeRow(item.getTitle(), 16, Color.BLACK);
                if (itemColor != 0) {
                    row.setTextColor(itemColor);
                }
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This uses dismiss, not cancel, so an OnCancelListener set on the dialog
                        // is not called when an item is chosen.
                        dismiss();
                        if (listener != null) {
                            listener.onItemClick(new ActionSheetItem(item));
                        }
                    }
                });
                root.addView(row);
            }
        }

        // The gap before the cancel row is 8 dp converted to pixels, unlike the 1-pixel item
        // lines.
        root.addView(makeLine(dp(8), 0xFFF2F2F2));
        TextView cancelRow = makeRow("取消", 16, Color.BLACK);
        cancelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel also dismisses, and it fires any OnCancelListener, unlike an item tap.
                cancel();
            }
        });
        root.addView(cancelRow);
        return root;
    }

    private TextView makeRow(CharSequence text, int textSize, int color) {
        TextView row = new TextView(getContext());
        row.setText(text);
        // The size is in scaled pixels, the TextView default unit. Rows stay 50 dp tall whatever
        // the text size.
        row.setTextSize(textSize);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        return row;
    }

    private View makeLine(int height, int color) {
        View line = new View(getContext());
        line.setBackgroundColor(color);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return line;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 50 dp at density
        // 1.33 gives 66.5 + 0.5 = 67.0, so 67; at density 1.32 it gives 66.0 + 0.5 = 66.5,
        // truncated to 66.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
