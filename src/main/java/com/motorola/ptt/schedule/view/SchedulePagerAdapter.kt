/*
 * Supplies a ViewPager with fragments and their titles from an ordered list of pairs. addFragment
 * appends a pair and clearAll empties the list.
 */
package com.motorola.ptt.schedule.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SchedulePagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    var fragmentList: ArrayList<Pair<Fragment, String>> = arrayListOf()

    override fun getItem(position: Int): Fragment = fragmentList[position].first

    override fun getCount(): Int = fragmentList.size

    override fun getPageTitle(position: Int): String = fragmentList[position].second

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(Pair(fragment, title))
    }

    fun clearAll(){
        fragmentList.clear()
    }

    /**
     * Returning POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged.
     * Pages are then recreated through getItem from the current fragmentList.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
