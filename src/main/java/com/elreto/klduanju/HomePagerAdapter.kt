/*
 * Serves a fixed list of fragments to a ViewPager by position. It tags positions 0 and 2 with an
 * argument flag and saves no pager state.
 */
package com.elreto.klduanju

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class HomePagerAdapter(
    val fragments: List<Fragment>,
    val fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // 位置 0 和 2 的 Fragment 标记 addToBackStack=true，其余原样返回
        return when (position) {
            0 -> {
                val fragment = fragments[0]
                // Existing arguments are reused, so keys set by the caller survive and only
                // addToBackStack is added.
                val args = fragment.arguments ?: Bundle()
                args.putBoolean("addToBackStack", true)
                fragment.arguments = args
                fragment
            }
            1 -> {
                fragments[1]  // 不加入回退栈
            }
            2 -> {
                val fragment = fragments[2]
                val args = fragment.arguments ?: Bundle()
                args.putBoolean("addToBackStack", true)
                fragment.arguments = args
                fragment
            }
            else -> {
                // Positions past 2 index the list directly. A position at or beyond fragments.size
                // throws IndexOutOfBoundsException.
                fragments[position]
            }
        }
    }

    override fun getCount(): Int = fragments.size

    /**
     * With no saved state, getItem is asked again after recreation and the list's own fragment
     * instances are reused.
     */
    override fun saveState(): Parcelable? {
        // 禁用 ViewPager 的状态保存
        return null
    }
}
