package com.zennorel.tech.chilat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennorel.tech.chilat.model.Episode;

import java.util.List;

/**
 * One row an entry, showing its title. It keeps the caller's list, so entries added to it later
 * are listed too.
 */
public class EpisodeAdapter extends ArrayAdapter<Episode> {

    public EpisodeAdapter(Context context, List<Episode> episodes) {
        super(context, android.R.layout.simple_list_item_1, episodes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }
}
