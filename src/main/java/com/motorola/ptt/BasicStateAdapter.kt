/*
 * Feeds ViewPager2 a list of fragments in the order they were added; null fragments are skipped,
 * so positions count only added ones.
 */
package com.motorola.ptt

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.motorola.ptt.setup.view.SetupActivity

class BasicStateAdapter(activity: SetupActivity) : FragmentStateAdapter(activity) {
    private var fragments = mutableListOf<Fragment>()

    fun addFragment(fragment: Fragment?) {
        if (fragment != null) fragments.add(fragment)
    }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
