/*
 * Adapts a KeepHashMap of Item to a list of check box rows. Each row is looked up by position with
 * getByPos and shows the item's name and checked flag. A tap writes straight back into that Item,
 * so the map itself holds the user's ticks. Row ids are positions, not the map's keys.
 */
package example.lan.myapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows the groups by position, each with a check box that shows and sets its checked state.
 */
public class CheckArrayAdapter extends BaseAdapter {
    private final KeepHashMap<Long, Item> items;
    private final Context context;

    public CheckArrayAdapter(KeepHashMap<Long, Item> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.getByPos(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and only a null convertView inflates a new one.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.checkbox_item, parent, false);
        final Item item = items.getByPos(position);
        final CheckBox check = (CheckBox) convertView.findViewById(R.id.cbCheck);
        check.setChecked(item.checked);
        // A new listener is set on every bind, so a recycled box writes to the item it now shows,
        // not the one it showed before. The box has already toggled when onClick runs, so
        // isChecked gives the new state.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.checked = check.isChecked();
            }
        });
        ((TextView) convertView.findViewById(R.id.tvName)).setText(item.name);
        return convertView;
    }
}
