/*
 * Shows a tabbed pager of drama lists with a search button and a task guide, and builds it only
 * after the DJX SDK reports a successful start. onViewCreated registers a bus listener and tries
 * init(); a successful DJXStartEvent and each onResume try again. init() builds the tabs and pager
 * once per view. A per-user SharedPreferences flag chooses the default tab. Tab views are restyled
 * by copying text attributes from two inflated template views.
 */
package com.elreto.klduanju.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.drama.fragment.DramaHomeFragment
import com.elreto.klduanju.drama.fragment.DramaListFragment
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.TaskGuideFragment
import com.bytedance.sdk.djx.DJXSdk
import com.google.android.material.tabs.TabLayout

/**
 * 追剧界面
 * 根据是否有收藏的剧，显示不同默认tab
 */
class FollowingDramaFragment : Fragment() {

    companion object {
        private const val TAG = "FollowingDramaFragment"
        /**
         * Used both as the preferences file name and as the key prefix; for uid "42" the key is
         * "has_favor_list42".
         */
        const val HAS_FAVOR_LIST = "has_favor_list"
    }

    private var isInited: Boolean = false
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var taskGuideFragment: TaskGuideFragment
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Template only, never attached. Its colors, typeface, size and background are copied onto tab
     * views. Being lazy, it is inflated on the first tab event.
     */
    private val selectedCustomView by lazy {
        layoutInflater.inflate(R.layout.drama_following_tab_custom_selected, null) as TextView
    }
    private val unselectCustomView by lazy {
        layoutInflater.inflate(R.layout.drama_following_tab_custom_unselect, null) as TextView
    }
    /**
     * Order matters: index 0 becomes DramaHomeFragment, other indices become DramaListFragment
     * with their title, and index 1 is the default when hasFavorList is true.
     */
    private val tabItemList = mutableListOf("大家在追", "我的收藏", "最近看过")
    private val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences(HAS_FAVOR_LIST, Context.MODE_PRIVATE)
    }
    /**
     * A null or empty uid gives false. Being lazy, it is read once per fragment instance, so a
     * later login or change to the stored flag only takes effect in a new instance.
     */
    private val hasFavorList by lazy {
        val uid = LoginActivity.getUid() ?: ""
        if (TextUtils.isEmpty(uid)) {
            false
        } else {
            val key = "$HAS_FAVOR_LIST$uid"
            sharedPreferences.getBoolean(key, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.drama_following_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removed again only in onDestroy.
        Bus.getInstance().addListener(listener)
        // If the SDK is already up, build now; otherwise wait for the start event or a later
        // resume.
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    /**
     * Only a successful DJXStartEvent triggers init(); failed starts and any other event are
     * ignored.
     */
    private val listener = IBusListener {
        when (it) {
            is DJXStartEvent -> {
                if (it.isSuccess) {
                    init()
                }
            }
            else -> {

            }
        }
    }

    /**
     * Needs init() to have run, or the lateinit tabLayout throws. An out-of-range position gives a
     * null tab, so nothing is selected.
     */
    fun selectTab(position: Int) {
        tabLayout.getTabAt(position)?.select()
    }

    private fun init() {
        // init() runs from onViewCreated, the SDK start event and every onResume. isInited is set
        // only once a view exists, so an event that arrives before the view is built is retried on
        // the next resume and reset when the view is destroyed. Tabs are built once per view; the
        // task guide is added at most once per fragment instance.
        if (isInited) return
        view?.let {
            initView(it)
            isInited = true
        }
    }

    private fun initView(view: View) {
        val btnSearchFollowingDrama = view.findViewById<View>(R.id.btn_search_following_drama).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, SearchActivity::class.java))
            }
        }
        tabLayout = view.findViewById(R.id.following_drama_tabLayout)
        viewPager = view.findViewById(R.id.following_drama_viewPager)
        setupTabsAndViewPager(tabItemList)
        // Keeps a single TaskGuideFragment per fragment instance even when the view is rebuilt
        // after onDestroyView.
        if (!::taskGuideFragment.isInitialized) {
            taskGuideFragment = TaskGuideFragment.newInstance(true, true)
            childFragmentManager.beginTransaction()
                .add(R.id.following_drama_task_guide_container, taskGuideFragment)
                .commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Makes the next view creation rebuild tabs and pager against the new view.
        isInited = false
    }

    override fun onResume() {
        super.onResume()
        // Calls onResume on every child fragment (pager pages and the task guide) directly, in
        // addition to their own lifecycle.
        for (i in childFragmentManager.fragments) {
            i?.onResume()
        }
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setupTabsAndViewPager(tabList: List<String>) {
        // Pages live in childFragmentManager, so they are scoped to this fragment.
        viewPager.adapter = FollowingDramaPageAdapter(childFragmentManager, tabList)
        // Creates one tab per adapter page title. This must happen before initTabCustomView, which
        // reads tabCount.
        tabLayout.setupWithViewPager(viewPager)
        // 初始化自定义tablayout
        initTabCustomView(tabLayout)
        // 监听tabitem的选择
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.customView as TextView).apply {
                    setTextColor(selectedCustomView.textColors)
                    typeface = selectedCustomView.typeface
                    // textSize is in pixels, so it is applied in PX.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedCustomView.textSize)
                    setBackgroundColor(Color.TRANSPARENT)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.customView as TextView).apply {
                    setTextColor(unselectCustomView.textColors)
                    typeface = unselectCustomView.typeface
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectCustomView.textSize)
                    background = unselectCustomView.background
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                (tab?.customView as TextView).apply {
                    setTextColor(selectedCustomView.textColors)
                    typeface = selectedCustomView.typeface
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedCustomView.textSize)
                    background = selectedCustomView.background
                }
            }
        })
        // Runs after the listener is attached, so the listener styles the chosen tab. With stored
        // favorites, the "我的收藏" tab (index 1) opens; otherwise the first tab opens.
        if (hasFavorList) {
            tabLayout.getTabAt(1)?.select()
        } else {
            tabLayout.getTabAt(0)?.select()
        }
    }

    class FollowingDramaPageAdapter(fm: FragmentManager, private val tabList: List<String>) : FragmentStatePagerAdapter(fm) {
        /**
         * Returns a new fragment each call. The state adapter calls it only when a page has to be
         * created.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    // Position 0 is always the home fragment, whatever tabList[0] says.
                    DramaHomeFragment.newInstance(true, true, true, true, true)
                }
                else -> DramaListFragment.newInstance(tabList[position], false)
            }
        }
        override fun getCount(): Int {
            return tabList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabList[position]
        }
    }

    private fun initTabCustomView(tabs: TabLayout) {
        val tabCount = tabs.tabCount
        for (i in 0 until tabCount) {
            // Each tab gets its own copy of the unselected layout. Its text comes from the tab
            // title, which the adapter's getPageTitle supplied.
            val customView = layoutInflater.inflate(R.layout.drama_following_tab_custom_unselect, null)
            val textView = customView.findViewById<TextView>(R.id.djx_following_tab_textview)
            textView.text = tabs.getTabAt(i)?.text
            tabs.getTabAt(i)?.customView = customView
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the bus from delivering start events to this fragment after it is destroyed.
        Bus.getInstance().removeListener(listener)
    }
}
