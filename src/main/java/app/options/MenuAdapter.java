/*
 * Supplies the seven rows of a channel options menu to a list view, each with a label and an icon.
 * The constructor fixes the labels, and getView picks the icon by row position, so the order of
 * the items array and the cases of its switch must stay in step. The Sort row takes its label from
 * the chSortType preference instead of the array. The favourite row's icon follows whether its
 * label offers adding or removing.
 */
package app.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.stream.Prefs;

import ixnolix.app.R;
import ixnolix.app.common.App;

public class MenuAdapter extends BaseAdapter {

    /**
     * Always holds seven entries, and a row's position in this array is also the id that getItemId
     * returns.
     */
    private final String[] items;

    public MenuAdapter(boolean favsOn, boolean showAllChOn) {
        // "Add Favourite" appears only when both flags are false; if either one is true, the row
        // offers removal instead.
        items = new String[]{"Info", !favsOn && !showAllChOn ? "Add Favourite" : "Remove Favourite", "EPG", "Sort", "All channels",
                "Groups", "External Player"};
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        // A new row is inflated and its child views looked up once; a recycled view already
        // carries its holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_contents, parent, false);
            holder = new MenuViewHolder();
            holder.icon = convertView.findViewById(R.id.optionsIcon);
            holder.label = convertView.findViewById(R.id.optionsLabel);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        String label = getItem(position);

        switch (position) {
            case 0: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.info_mod));
                break;
            }
            case 1: {
                // The icon is chosen from the label the constructor picked, so the icon and the
                // text always agree.
                if (label.toLowerCase().contains("add")) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.favs2_add_2));
                } else {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.favs2_minus_2));
                }
                break;
            }
            case 2: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.epg_mod));
                break;
            }
            case 3: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.sort));
                break;
            }
            case 4: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.channels_list));
                break;
            }
            case 5: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.gropus_menu));
                break;
            }
            case 6: {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(App.context, R.drawable.open_link_2));
                break;
            }
        }

        if (position == 3) {
            int valueIndex = 0;
            // The preference holds the sort index as text, and 0, 1 and 2 map to A-Z, Z-A and
            // unsorted.
            String chType = Prefs.readFile("chSortType");
            if (!chType.isEmpty()) {
                try {
                    valueIndex = Integer.parseInt(chType);
                } catch (NumberFormatException ignore) {
                }
                if (valueIndex == 0) holder.label.setText("Sort A-Z");
                else if (valueIndex == 1) holder.label.setText("Sort Z-A");
                else if (valueIndex == 2) holder.label.setText("Unsort");

            } else {
                // With no stored sort type, the plain "Sort" label is shown.
                holder.label.setText("Sort");
            }
        } else holder.label.setText(label);

        return convertView;
    }

    /**
     * Stored in each row view's tag so that recycled rows skip findViewById.
     */
    private static class MenuViewHolder {
        ImageView icon;
        TextView label;
    }

}
