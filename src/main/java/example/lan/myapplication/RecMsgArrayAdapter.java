/*
 * Adapts a list of MsgItem to rows of recmsg_item. It reads the list live on each call, so after a
 * change the adapter shows the list as it stands. Row ids are positions.
 */
package example.lan.myapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each received message or answer: its text and the line under it.
 */
public class RecMsgArrayAdapter extends BaseAdapter {
    private final List<MsgItem> items;
    private final Context context;

    public RecMsgArrayAdapter(List<MsgItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both text views are set on every bind, so no text
        // from the row's former item remains.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.recmsg_item, parent, false);
        // The row's first text view shows msg and the second shows additionalstr.
        MsgItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(item.msg);
        ((TextView) convertView.findViewById(R.id.tvAddress)).setText(item.additionalstr);
        return convertView;
    }
}
