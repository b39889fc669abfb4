/*
 * Shows a fixed list of server hosts. Tapping one stores its name under the same settings key that
 * MoreSettingsFragment displays, then stops and restarts NotificationEngine and closes the screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.adapter.ServersListAdapter;
import com.zalrebex.zangi.items.ServerItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

import java.util.ArrayList;

public class ServersListFragment extends BaseScreenFragment{

    private static final String TAG = ServersListFragment.class.getCanonicalName();

    private ListView serverList;
    private ServersListAdapter adapter;
    private ArrayList<ServerItem> servers;
    private ServerItem currentServer;

    public ServersListFragment() {
        setScreenName(TAG);
        setScreenTab(BaseScreenFragment.ScreenTab.ABOUT_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflaterView = inflater.inflate(R.layout.server_list_fragment, container, false);
        serverList = (ListView) inflaterView.findViewById(R.id.server_list);
        adapter = new ServersListAdapter(getActivity());
        serverList.setAdapter(adapter);
        // Rebuilt on each onCreateView, in the same order as server_names, so a list position
        // indexes straight into servers.
        servers = new ArrayList<>();

        String[] server_names = {"127.0.0.1", "192.168.0.135", "server1.voip.example",  "server2.voip.example",
                "server3.voip.example", "server4.voip.example", "server5.voip.example", "server6.voip.example",
                "server7.voip.example","203.0.113.1",
                "203.0.113.2", "203.0.113.3",
                "203.0.113.4", "203.0.113.5",
                "203.0.113.6", "203.0.113.7",
                "cloud0.voip.example", "cloud.voip.example",
                "cloud1.voip.example", "cloud2.voip.example", "cloud3.voip.example", "cloud4.voip.example",
                "cloud5.voip.example", "cloud6.voip.example", "cloud7.voip.example", "cloud8.voip.example",
                "cloud9.voip.example", "cloud10.voip.example"

        };


        for (String name : server_names ) {
            // The currentServer field is reused on each pass and ends up holding the last item
            // added.
            currentServer = new ServerItem();
            currentServer.setName(name);
            servers.add(currentServer);
        }

        adapter.update(servers);
        adapter.notifyDataSetChanged();

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The value is written before the engine is stopped and started again, so it is
                // already stored when the engine restarts.
                getSettingsStore().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(position).getName(), true);
                NotificationEngine.getInstance().stop();
                NotificationEngine.getInstance().start();
                closeScreen();
            }
        });

        return inflaterView;
    }
}
