/*
 * Builds a list of activities named in a string array, titled by each activity's manifest label,
 * and starts the tapped one by its class name.
 */
package com.mivorio.dev763908.app1073451;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the pages' parent: lists the pages of R.array.activity_000_classes by their titles
 * and opens the one tapped.
 */
public class Activity000 extends ListActivity {

    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            try {
                // Array entries are class names relative to the package name, and the title comes
                // from that activity's manifest entry.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, getPackageName() + "." + classes[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry with no such activity in the manifest is shown by its raw class name.
                titles[i] = classes[i];
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position can index classes directly because titles was filled in the same order.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }
}
