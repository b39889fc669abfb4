/*
 * Shows one of four introductory pages, chosen by the integer argument "SELECTION_TAB_INFO".
 * Values 0 to 3 each inflate their own layout and hide its learn-more view. Any other value
 * inflates nothing and returns whatever pageView already holds, which is null on first creation.
 */
package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

public class GettingStartedFragment extends BaseScreenFragment {

    private static String logTag = GettingStartedFragment.class.getCanonicalName();
    private int selectedTab;
    private View pageView;
    private TextView learnMoreButton;

    /**
     * Registers the log tag and the screen tab with the base class when the fragment is
     * instantiated.
     */
    public GettingStartedFragment() {
        setLogTag(logTag);
        setScreenTab(ScreenTab.GETTING_STARTED_FRAGMENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments must be set before the view is created; a bundle without this key yields 0 and
        // so the first page.
        selectedTab = getArguments().getInt("SELECTION_TAB_INFO");
        switch (selectedTab) {
            case 0:
                pageView = inflater.inflate(R.layout.getting_started_first_page, container, false);
                learnMoreButton = (TextView)pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 1:
                pageView = inflater.inflate(R.layout.getting_started_second_page, container, false);
                learnMoreButton = (TextView)pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 2:
                pageView = inflater.inflate(R.layout.getting_started_third_page, container, false);
                learnMoreButton = (TextView)pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            case 3:
                pageView = inflater.inflate(R.layout.getting_started_fourth_page, container, false);
                learnMoreButton = (TextView)pageView.findViewById(R.id.learn_more_button);
                learnMoreButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Null when the argument is outside 0 to 3 and no page was inflated before.
        return pageView;
    }
}
