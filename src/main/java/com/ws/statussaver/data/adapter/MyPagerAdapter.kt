/*
 * FragmentPagerAdapter fed by addFragment, which appends to two parallel lists so a fragment and
 * its tab title share one index; the page count comes from fragments.
 */
package com.ws.statussaver.data.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MyPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(
    fm, behavior
) {
    private val fragments = ArrayList<Fragment>()

    val titles = ArrayList<String>()
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    fun addFragment(frag: Fragment, name: String) {
        fragments.add(frag)
        titles.add(name)
    }

    /**
     * Indexing titles by fragment position holds only while both lists grow together through
     * addFragment.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
