/*
 * Runs a three-page getting-started pager for the registration flow, with a TabHost kept in step
 * with a ViewPager through RegistrationPagerAdapter. A swipe reaches the adapter's onPageSelected,
 * which sets the current tab; the tab listener installed in setupTabs then moves the pager through
 * the adapter and updates the Previous button. Previous and Next call onPageSelected directly, so
 * they travel the same path, and Next on the last page hands control to the host through
 * gettingStartedEnded. The fragment and adapter share the selected position read from
 * getSelectedPosition, and the adapter has to exist before setupTabs adds tabs through it.
 */
package com.zalrebex.zangi.screens.register;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

public class GettingStartedFragment2 extends BaseScreenFragment {
    private final String tag = GettingStartedFragment2.class.getCanonicalName();

    private ViewPager viewPager;
    private TabHost tabHost;
    private TextView previousButton;
    private TextView nextButton;

    /**
     * Number of tabs setupTabs builds; it matches the adapter's fixed count of 3, and the tab ids
     * "0" to "2" come from it.
     */
    private final int pageCount = 3;

    private RegistrationPagerAdapter pagerAdapter;

    public GettingStartedFragment2() {
        Logger.d(tag, "Constructor");
    }

    /**
     * Casts the hosting activity, so this fragment can only be attached to a RegistrationActivity;
     * any other host throws ClassCastException.
     */
    public RegistrationHost getRegistrationScreen() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        Logger.d(tag, "onCreateView");
        View layout = aInflater.inflate(R.layout.getting_started_screen, aContainer, false);

        getRegistrationScreen().setTitle(R.string.titel_zangi);
        getRegistrationScreen().setToolbarVisibility(false);

        viewPager = (ViewPager) layout.findViewById(R.id.view_pager);
        tabHost = (TabHost) layout.findViewById(R.id.tab_host);
        previousButton = (TextView) layout.findViewById(R.id.preview_button_id);
        // Hidden on the first page; Next reveals it, and updateButtonVisibility hides it again
        // when tab 0 is selected.
        previousButton.setVisibility(View.GONE);
        nextButton = (TextView) layout.findViewById(R.id.next_button_id);

        // The adapter registers itself as listener on both tabHost and viewPager, so it must be
        // built before setupTabs, which replaces the tab listener with its own.
        pagerAdapter = new RegistrationPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            pagerAdapter.getItem(i);
        }

        setupTabs(null);

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guard keeps the position from going below 0, and the step goes through
                // onPageSelected so that tab, pager and selected position move together.
                if (pagerAdapter.getSelectedPosition() > 0) {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPosition() - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!previousButton.isShown()) {
                    previousButton.setVisibility(View.VISIBLE);
                }
                // Position 2 is the last of the 3 pages, so Next there ends the walkthrough
                // instead of advancing; e.g. from 1, Next selects 2, and the following press calls
                // gettingStartedEnded.
                if (pagerAdapter.getSelectedPosition() == 2) {
                    getRegistrationScreen().gettingStartedEnded();
                } else {
                    pagerAdapter.onPageSelected(pagerAdapter.getSelectedPosition() + 1);
                }

            }
        });

        return layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        previousButton.setText(getString(R.string.prev_btn));
        nextButton.setText(getString(R.string.next_btn));
        // Building a new adapter makes it the TabHost's tab-change listener. The tabs are rebuilt
        // through setupTabs so they register with it and the listener is installed again.
        pagerAdapter = new RegistrationPagerAdapter(getChildFragmentManager(), getActivity(), tabHost, viewPager);
        viewPager.setAdapter(pagerAdapter);

        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            pagerAdapter.getItem(i);
        }

        tabHost.clearAllTabs();
        setupTabs(null);
        updateButtonVisibility(0);
    }

    private void setupTabs(final ViewGroup container) {
        tabHost.setup();
        for (int j = 0; j < pageCount; ++j) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + j);
            RelativeLayout tabIndikator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.getting_starred_tab_indikator, container, false);
            tabSpec.setIndicator(tabIndikator);
            Fragment fragment = pagerAdapter.getItem(j);
            pagerAdapter.addTab(tabSpec, fragment.getClass(), null);
        }

        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                pagerAdapter.onTabChanged(tabId);
                // Tab ids are the strings "0" to "2" set in setupTabs, so Integer.valueOf turns
                // them back into page positions.
                updateButtonVisibility(Integer.valueOf(tabId));
            }
        });
    }

    private void updateButtonVisibility(int selectedItem) {
        switch (selectedItem) {
            case 0:
                previousButton.setVisibility(View.GONE);
                break;
            case 1:

                previousButton.setVisibility(View.VISIBLE);
                break;
            case 2:
            default:

                previousButton.setVisibility(View.VISIBLE);
                break;
        }
    }
}
