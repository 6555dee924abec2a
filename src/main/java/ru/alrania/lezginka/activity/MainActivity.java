/*
 * Shows the titles from the tracks string array as a plain list. Tapping a row opens
 * PlayerActivity and passes four extras: the row's one-based number as the id, its title, and that
 * same number as both the audio name and the cover name.
 */
package ru.alrania.lezginka.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.alrania.lezginka.R;

/**
 * Track list. Track n (from 1) plays audio n.mp3 with cover n.jpg.
 */
public class MainActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.tracks)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions start at 0, so the second row (position 1) becomes track 2, and "2" names both
        // its audio and its cover.
        String n = String.valueOf(position + 1);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("id", position + 1);
        i.putExtra("title", (String) l.getItemAtPosition(position));
        i.putExtra("audio", n);
        i.putExtra("img", n);
        startActivity(i);
    }
}
