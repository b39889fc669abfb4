package com.zalrebex.zangi.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.SparseArray
import android.view.ViewGroup
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.recent.RecentTabFragment
import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment
import com.zalrebex.zangi.screens.sms.SmsTabFragment

/**
 * The home screen's pages, in tab order: 0 chats, 1 recent calls, 2 contacts, 3 settings.
 * [getFragment] gives the page fragment the pager holds (also one the fragment manager restored).
 */
class HomeTabsAdapter(fragmentManager: FragmentManager, private val tabCount: Int) : FragmentPagerAdapter(fragmentManager) {

    private val fragments = SparseArray<Fragment>()

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SmsTabFragment()
        1 -> RecentTabFragment()
        2 -> ContactsTabFragment()
        else -> MoreSettingsFragment()
    }

    override fun getCount(): Int = tabCount

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    /** The page fragment at [position], or null before the pager made it. */
    fun getFragment(position: Int): Fragment? = fragments.get(position)
}
