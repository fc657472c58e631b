/*
 * Binds ButtonItem entries into RecyclerView rows inflated from downlist_item, each with a label,
 * a text-based icon and a divider. The icon is built from IconFontUtils output rendered as HTML,
 * and both texts take the tint colour, while the background colour paints the divider and the last
 * row hides it. Taps and long presses are forwarded to a DownlistListener with the row's current
 * layout position. Handlers are attached during binding, so setListener must come before rows are
 * bound.
 */
package ui.downlist;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.utils.IconFontUtils;
import com.myapp.wrap.config.ButtonItem;

import huitq.dcloud.DUSFWHVI.R;

import java.util.List;

public class DownlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setListener; rows bound while it is null receive no click handlers.
     */
    public DownlistListener listener;
    public Context context;
    public int tintColor;
    /**
     * Used only to paint each row's divider.
     */
    public int backgroundColor;

    public List<ButtonItem> items;

    public DownlistAdapter(Context context, List<ButtonItem> items, int tintColor, int backgroundColor) {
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
        ((DownlistViewHolder) holder).text.setText(item.label);

        // The icon is text, not a drawable: the string from IconFontUtils.getFontString is parsed
        // with Html.fromHtml so markup or entities in it are rendered, and it is tinted through
        // setTextColor.
        String iconStr = IconFontUtils.getFontString(item.icon);
        ((DownlistViewHolder) holder).icon.setText(Html.fromHtml(iconStr));
        ((DownlistViewHolder) holder).text.setTextColor(tintColor);
        ((DownlistViewHolder) holder).icon.setTextColor(tintColor);
        ((DownlistViewHolder) holder).divider.setBackgroundColor(backgroundColor);

        // Only the last row hides its divider, so dividers appear between items only.
        if (position == items.size() - 1) {
            ((DownlistViewHolder) holder).divider.setVisibility(View.INVISIBLE);
        }

        if(listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time so the position stays right after items move.
                    int position = holder.getLayoutPosition();
                    DownlistAdapter.this.listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getLayoutPosition();
                    DownlistAdapter.this.listener.onItemLongClick(holder.itemView, position);
                    // False leaves the long press unconsumed, so a normal click may also follow
                    // when the press ends.
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.downlist_item, parent, false);
        return new DownlistViewHolder(inflate);
    }

    public void setListener(DownlistListener listener) {
        this.listener = listener;
    }

    public class DownlistViewHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public TextView icon;
        public View divider;

        /**
         * Caches the row's three child views once, so binding does no lookups.
         */
        public DownlistViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.downlist_itemtext);
            icon = itemView.findViewById(R.id.downlist_itemicon);
            divider = itemView.findViewById(R.id.downlist_divider);
        }
    }
}
