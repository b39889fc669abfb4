/*
 * Serves the three GettingStartedPageFragment pages to a ViewPager while keeping a TabHost on the
 * same index. As listener of both widgets, a page selection moves the tab and stores
 * selectedPosition, and a tab change moves the pager to the TabHost's current index. Tabs get an
 * empty content view from addTab because the visible pages come from the ViewPager.
 */
package com.zalrebex.zangi.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class WhyZangiPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private int selectedPosition;

    public WhyZangiPagerAdapter(FragmentManager fm, Context context, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.context = context;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setOnPageChangeListener(this);
        // Any limit of 2 or more covers all 3 pages, so none is destroyed while paging.
        this.viewPager.setOffscreenPageLimit(4);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost.addTab throws if a tab has no content, so each tab gets a zero-size placeholder
        // view.
        tabSpec.setContent(new EmptyTabContentFactory(context));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        tabInfos.add(info);
        tabHost.addTab(tabSpec);
        fragments.add(Fragment.instantiate(context, info.tabClass.getName(), info.args));
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a fresh fragment on each call; its index argument decides which page layout and
        // link it uses.
        Fragment fragment = new GettingStartedPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTION_TAB_INFO", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // E.g. position 2 gives "Section 3".
        return "Section " + (position + 1);
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // keep the tab widget from taking focus while the tab is switched
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Fires the tab listener, which brings the pager to the same index; TabHost skips the
        // listener when the tab is already current, so the exchange ends there.
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        this.selectedPosition = position;
    }


    @Override
    public void onTabChanged(String s) {
        // The tag argument is not consulted; the index comes from TabHost, so tabs must be added
        // in page order.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // Constant 3, independent of tabs added; the fragment's Next bound depends on it.
        return 3;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    static final class TabInfo {
        private final String tag;
        private final Class<?> tabClass;
        private final Bundle args;

        TabInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            tabClass = _class;
            args = _args;
        }
    }

    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
