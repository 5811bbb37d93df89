/*
 * Lists the shared LoginActivity.g_items with checkboxes, lets the user check or clear every row
 * at once, and opens ManualSendMsg for a tapped row. A tapped row index is turned into a key
 * through KeepHashMap's insertion order, and that key into a group number through
 * LoginActivity.m_RealGidNummap.
 */
package example.lan.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

public class CheckListView extends Activity{
    ListView lv;
    CheckBox select;
    private KeepHashMap<Long, Item> items;
    CheckArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checklistview_main);
        select = (CheckBox) findViewById(R.id.select);
        lv =(ListView)findViewById(R.id.lv);
        // This is the same map object that LoginActivity holds, so checked flags changed here are
        // seen there too.
        items = LoginActivity.g_items;

        adapter = new CheckArrayAdapter(items,
                this);
        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getPosKey gives the key at this index in insertion order; a row whose key has no
                // entry in the group map opens nothing.
                long realnum=items.getPosKey(position);
                Long groupuin=LoginActivity.m_RealGidNummap.get(realnum);

                if(groupuin!=null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // sendqq 0 with qunflag true opens ManualSendMsg aimed at the group alone, and
                    // position -1 is passed on unchanged in its message.
                    bundle.putLong("groupuin", groupuin);
                    bundle.putLong("sendqq",0L);
                    bundle.putBoolean("qunflag", true);
                    bundle.putInt("position",-1);
                    intent.putExtras(bundle);
                    intent.setClass(CheckListView.this, ManualSendMsg.class);
                    startActivity(intent);
                }
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all box's new state is copied to every item, then the adapter is told
                // to redraw the rows.
                final boolean  m_initallchecked=((CheckBox) v).isChecked();


                int k=items.size();
                for(int i=0;i<k;++i) {
                        Item temp=items.getByPos(i);
                        temp.checked = m_initallchecked;
                    }
                adapter.notifyDataSetChanged();
            }
        });
    }


};
