/*
 * Inflates one walkthrough page chosen by the "SELECTION_TAB_INFO" argument and wires its Learn
 * More button to open a matching web page under the application link. The index is read once in
 * onCreateView and reused by the click handler.
 */
package com.zalrebex.zangi.screens.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

public class GettingStartedPageFragment extends BaseScreenFragment {
    private View pageView;
    private static String TAG = GettingStartedPageFragment.class.getCanonicalName();
    private TextView learnMoreButton;
    private int pageIndex;

    public GettingStartedPageFragment() {
        setScreenTag(TAG);
        setScreenTab(ScreenTab.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments must be set, as WhyZangiPagerAdapter.getItem does; without them getArguments()
        // returns null and this line throws.
        pageIndex = arguments.getInt("SELECTION_TAB_INFO");
        // Only indexes 0 to 3 have a layout; any other leaves pageView null and the findViewById
        // below throws.
        switch (pageIndex) {
            case 0:
                pageView = aInflater.inflate(R.layout.getting_started_first_page, aContainer, false);
                break;
            case 1:
                pageView = aInflater.inflate(R.layout.getting_started_second_page, aContainer, false);
                break;
            case 2:
                pageView = aInflater.inflate(R.layout.getting_started_third_page, aContainer, false);
                break;
            case 3:
                pageView = aInflater.inflate(R.layout.getting_started_fourth_page, aContainer, false);
                break;
        }

        learnMoreButton = (TextView) pageView.findViewById(R.id.learn_more_button);

        learnMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = null;
                // Pages 0 and 1 both open /advantages; page 2 opens the bandwidth-usage feature
                // page and page 3 the security one. E.g. with index 2, the uri is the application
                // link followed by /features/bandwidth-usage.
                switch (pageIndex) {
                    case 0:
                        uri = Uri.parse(getActivity().getString(R.string.application_link)+ "/advantages");
                        break;
                    case 1:
                        uri = Uri.parse(getActivity().getString(R.string.application_link)+ "/advantages");
                        break;
                    case 2:
                        uri = Uri.parse(getActivity().getString(R.string.application_link)+ "/features/bandwidth-usage");
                        break;
                    case 3:
                        uri = Uri.parse(getActivity().getString(R.string.application_link)+ "/features/security");
                        break;
                }


                // ACTION_VIEW asks the system to open the link in an app that handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        return pageView;
    }
}
