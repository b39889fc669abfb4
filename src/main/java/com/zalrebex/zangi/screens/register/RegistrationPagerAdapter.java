/*
 * Feeds three walkthrough fragments to a ViewPager and keeps a TabHost in step with it. It listens
 * to both widgets: a page selection sets the current tab and records selectedPosition, and a tab
 * change moves the pager to that tab's index. addTab attaches an empty content view to each tab,
 * since the pages themselves live in the ViewPager, and stores the tab details alongside.
 */
package com.zalrebex.zangi.screens.register;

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

public class RegistrationPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private int selectedPosition;

    public RegistrationPagerAdapter(FragmentManager fm, Context context, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.context = context;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setOnPageChangeListener(this);
        // With a fixed count of 3, a limit of 4 keeps every page created and attached while the
        // user moves between them.
        this.viewPager.setOffscreenPageLimit(4);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost requires content for each tab; an empty zero-size view fills it, so the tab
        // strip serves only as a page indicator.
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
        // Builds a new GettingStartedFragment on every call, carrying the page index under
        // "SELECTION_TAB_INFO".
        Fragment fragment = new GettingStartedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTION_TAB_INFO", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // E.g. position 0 gives "Section 1".
        return "Section " + (position + 1);
    }

    @Override
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // keep the tab widget from taking focus while the tab is switched
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // setCurrentTab fires the tab listener, which moves the pager; selecting a tab that is
        // already current does not fire it, which ends the page-tab round trip.
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        this.selectedPosition = position;
    }


    @Override
    public void onTabChanged(String s) {
        // Ignores the tab id and reads the index from TabHost, so tab order must match page order.
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        // Fixed at 3 regardless of how many tabs addTab has added.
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
