package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.ServerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server hosts by name, one text row each.
 */
public class ServersListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ServerItem> servers = new ArrayList<>();

    public ServersListAdapter(Context context) {
        this.context = context;
    }

    public void update(List<ServerItem> list) {
        servers.clear();
        if (list != null) {
            servers.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public ServerItem getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return view;
    }
}
