/*
 * Launcher activity that turns its starting intent into a news item and shows it in a detail
 * fragment. On a fresh start it appends a NewsIteam, built from the intent's extras and data
 * string, to the shared DataHolder list. It then opens a NewsDetailViewActivity fragment in the
 * content view and passes it that item's list index as "pos".
 */
package com.elroren.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elroren.vo.DataHolder;
import com.elroren.xmlpullparser.NewsIteam;

import java.util.ArrayList;

/**
 * The launcher: opens the article that the intent names (its data is the article link).
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdBlocker.init(this);
        if (savedInstanceState != null) {
            return; // the fragment manager restores the open article
        }
        Intent intent = getIntent();
        ArrayList<NewsIteam> items = DataHolder.getInstance().getData();
        items.add(new NewsIteam(intent.getStringExtra("title"), intent.getDataString(),
                intent.getStringExtra("imageLink"), intent.getStringExtra("articleID")));

        Bundle arguments = new Bundle();
        // The item was just appended, so its index is size - 1; a list that now holds 3 items
        // gives pos 2.
        arguments.putInt("pos", items.size() - 1);
        NewsDetailViewActivity fragment = new NewsDetailViewActivity();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
