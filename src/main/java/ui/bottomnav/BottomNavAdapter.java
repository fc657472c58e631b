/*
 * Binds a list of ButtonItem entries into RecyclerView rows inflated from navlist_item, each
 * showing a label, a drawable icon looked up by name and a divider. The tint colour is applied to
 * both icon and label, the background colour paints the divider, and the last row hides its
 * divider. Taps and long presses go to a BottomNavListener with the row's current layout position.
 * Click handlers are attached during binding, so setListener must be called before rows are bound.
 */
package ui.bottomnav;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wrap.config.ButtonItem;

import huitq.dcloud.DUSFWHVI.R;

import java.util.List;

/**
 * 底部导航栏适配器
 */

public class BottomNavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setListener is called; rows bound while it is null get no click handlers.
     */
    public BottomNavListener listener;
    public Context context;
    /**
     * Colour int used both as the icon's colour filter and as the label text colour.
     */
    public int tintColor;
    /**
     * Used only to paint each row's divider view.
     */
    public int backgroundColor;

    public List<ButtonItem> items;

    public BottomNavAdapter(Context context, List<ButtonItem> items, int tintColor, int backgroundColor) {
        this.context = context;
        this.tintColor = tintColor;
        this.backgroundColor = backgroundColor;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ButtonItem item = items.get(position);
        ((BottomNavViewHolder) holder).label.setText(item.label);

        // The item's icon is a drawable resource name resolved at bind time in the app's own
        // package, e.g. an icon value "home" looks up the drawable named home.
        int resourceId = context.getResources().getIdentifier(item.icon, "drawable", context.getPackageName());
        ((BottomNavViewHolder) holder).icon.setImageDrawable(context.getResources().getDrawable(resourceId));
        ((BottomNavViewHolder) holder).icon.setColorFilter(tintColor);
        ((BottomNavViewHolder) holder).label.setTextColor(tintColor);
        ((BottomNavViewHolder) holder).divider.setBackgroundColor(backgroundColor);

        // Only the final row hides its divider, so dividers separate items without one after the
        // last.
        if (position == items.size() - 1) {
            ((BottomNavViewHolder) holder).divider.setVisibility(View.INVISIBLE);
        }

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than captured from bind, so it
                    // stays right after items move without a rebind.
                    int position = holder.getLayoutPosition();
                    BottomNavAdapter.this.listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getLayoutPosition();
                    BottomNavAdapter.this.listener.onItemLongClick(holder.itemView, position);
                    // Returning false leaves the long press unconsumed, so Android may also
                    // deliver the normal click when the press ends.
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        View inflate = LayoutInflater.from(context).inflate(R.layout.navlist_item, parent, false);
        return new BottomNavViewHolder(inflate);
    }

    public void setListener(BottomNavListener listener) {
        this.listener = listener;
    }

    public class BottomNavViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public ImageView icon;
        public View divider;

        /**
         * Looks up the three child views once per inflated row, so binding does no view lookups.
         */
        public BottomNavViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.bottom_navlist_text);
            icon = itemView.findViewById(R.id.bottom_navlist_icon);
            divider = itemView.findViewById(R.id.navlist_divider);
        }
    }
}
