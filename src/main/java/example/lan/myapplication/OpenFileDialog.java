/*
 * Holds the app's folder paths on external storage and builds a file picker dialog. The picker's
 * File list and its adapter run in parallel: row i of the adapter names files.get(i). A tap on a
 * folder refills both lists in place. A tap on a file dismisses the dialog and passes the file's
 * absolute path to the callback under the key "path".
 */
package example.lan.myapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's folder on external storage, its reply file, and a dialog that lists folders and the
 * files with a given suffix, enters a folder on a tap and hands a chosen file's path on.
 */
public class OpenFileDialog {
    /**
     * These are not final. Both paths are computed once when the class loads and may be
     * reassigned, and selfpath must then be rebuilt from the new selfrootpath.
     */
    public static String selfrootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/示例qq机器人/";
    public static String selfpath = selfrootpath + "autoreply.txt";

    public static Dialog createDialog(Context context, final CallbackBundle callback, final String suffix) {
        final ListView list = new ListView(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(list).create();
        final List<File> files = new ArrayList<File>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The folder being shown. The initializer block below fills the list with external
            // storage's root before the dialog is ever shown.
            File folder = Environment.getExternalStorageDirectory();

            {
                show(folder);
            }

            void show(File dir) {
                folder = dir;
                dialog.setTitle(dir.getAbsolutePath());
                files.clear();
                adapter.clear();
                // The parent goes first as "..", so row 0 leads up. The file system root has no
                // parent and gets no such row.
                if (dir.getParentFile() != null) {
                    files.add(dir.getParentFile());
                    adapter.add("..");
                }
                // listFiles gives null for a folder that cannot be read, which leaves only the
                // ".." row.
                File[] children = dir.listFiles();
                if (children != null) {
                    Arrays.sort(children);
                    for (File f : children) {
                        // The name is lowercased but the suffix is not, so the suffix must be
                        // lowercase. For example, ".txt" matches "NOTES.TXT", while ".TXT" would
                        // match nothing.
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(suffix)) {
                            files.add(f);
                            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                        }
                    }
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                if (f.isDirectory()) {
                    show(f);
                } else {
                    Bundle out = new Bundle();
                    out.putString("path", f.getAbsolutePath());
                    dialog.dismiss();
                    callback.callback(out);
                }
            }
        });
        return dialog;
    }
}
