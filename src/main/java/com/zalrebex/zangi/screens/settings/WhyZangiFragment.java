/*
 * Presents a three-page walkthrough with a TabHost indicator strip kept in step with a ViewPager
 * through WhyZangiPagerAdapter. Swipes reach the adapter's onPageSelected, which selects the tab;
 * the tab listener from setupTabs then moves the pager and updates the Previous and Next buttons.
 * The buttons step through the same onPageSelected call, and the close button finishes the whole
 * activity.
 */
package com.zalrebex.zangi.screens.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

public class WhyZangiFragment extends BaseScreenFragment {
    private static String TAG = WhyZangiFragment.class.getCanonicalName();
    private ViewPager viewPager;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private WhyZangiPagerAdapter pagerAdapter;
    private ImageView closeButton;
    private TextView previousButton;
    private TextView nextButton;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        final View v = aInflater.inflate(R.layout.why_zangi_fragment, aContainer, false);
        closeButton = (ImageView) v.findViewById(R.id.close_button);
        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        tabHost = (TabHost) v.findViewById(R.id.tab_host);
        tabWidget = (TabWidget) v.findViewById(android.R.id.tabs);
        previousButton = (TextView) v.findViewById(R.id.preview_button_id);
        nextButton = (TextView) v.findViewById(R.id.next_button_id);


        // The adapter registers itself on tabHost and viewPager, so it must exist before setupTabs
        // adds tabs through it and replaces its tab listener.
        pagerAdapter = new WhyZangiPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);


        setupTabs();

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back one page, never below 0.
                if (pagerAdapter.getSelectedPosition() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPosition() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at getCount() - 1; e.g. with 3 pages, Next from position 2 does nothing.
                if (pagerAdapter.getSelectedPosition() < pagerAdapter.getCount() - 1) {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPosition() + 1);
                }
            }
        });
        return v;
    }

    private void updateButtonVisibility(int selectedItem) {
        // Page 0 hides Previous, page 2 hides Next, and any other value, including 1, shows both;
        // default sits with case 1, so the order of the cases does not change the result.
        switch (selectedItem) {
            case 0:
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 1:
            default:
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupTabs() {
        tabHost.setup();
        for (int j = 0; j < 3; ++j) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + j);
            // Inflated without a parent, so the layout attributes on the indicator's XML root are
            // not applied.
            RelativeLayout tabIndikator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, null);
            tabSpec.setIndicator(tabIndikator);
            Fragment fragment = pagerAdapter.getItem(j);
            pagerAdapter.addTab(tabSpec, fragment.getClass(), null);

        }

        tabHost.setCurrentTab(0);

        // Replaces the adapter's own tab listener set in its constructor; this one forwards to the
        // adapter and also updates the buttons, parsing the tab ids "0" to "2" set above.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                pagerAdapter.onTabChanged(tabId);
                updateButtonVisibility(Integer.valueOf(tabId));
            }
        });
    }

}
