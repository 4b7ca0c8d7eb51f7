/*
 * Reads this package's declared activities from the PackageManager, skips its own class, and fills
 * two parallel lists in one loop: class names in screens and labels for the adapter. A tap's row
 * position then picks the class name to start.
 */
package com.pelverel.mp3suaraayamhutan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, and the parent screen that activity_000_classes names: it lists the screens
 * declared in the manifest by their labels and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Filled once in onCreate; the entry at index i is the screen whose label is shown at row i.
     */
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipping this class keeps the menu from listing itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // onCreate cannot declare the checked exception, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes screens directly because both lists were built in the same
        // order.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
