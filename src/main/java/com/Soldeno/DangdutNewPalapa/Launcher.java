/*
 * Shows the app's start screen: a list of section titles read from the section_titles array.
 * Tapping a row starts the activity whose class name sits at the same position in the
 * section_classes array.
 */
package com.Soldeno.DangdutNewPalapa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio sections by title and opens the one chosen.
 */
public class Launcher extends AndromoActivity implements AdapterView.OnItemClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView sections = (ListView)findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.section_titles)));
        sections.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.launcher);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent();
        // The tapped position indexes section_classes, so that array must list class names in the
        // same order and count as section_titles; setClassName resolves the name within this app's
        // package.
        intent.setClassName(this, getResources().getStringArray(R.array.section_classes)[position]);
        startActivity(intent);
    }
}
