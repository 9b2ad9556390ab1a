/*
 * Shows a three-tab pager of the user's forum thread lists, plus a search button and a task-guide
 * child fragment, but builds none of it until the DJX SDK has started. Three paths lead to init():
 * onViewCreated, onResume and the bus listener's successful DJXStartEvent. The isInited flag makes
 * initView run at most once per fragment instance. Tab styling copies text color, typeface, size
 * and background from two template TextViews in the selection listener. A per-user preference flag
 * decides whether the second tab is selected first.
 */
package com.elreto.klduanju.main

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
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
import com.elreto.klduanju.forum.fragment.ForumThreadListFragment
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.TaskGuideFragment
import com.bytedance.sdk.djx.DJXSdk
import com.google.android.material.tabs.TabLayout

class ForumFollowingFragment : Fragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set only after initView has run with a non-null view, so later calls to init() return at
     * once.
     */
    private var isInited = false
    private lateinit var taskGuideFragment: TaskGuideFragment

    /**
     * Template views that are never attached; the tab listener only copies their colors, typeface,
     * text size and background onto the tab views.
     */
    private val selectedCustomView: TextView by lazy {
        layoutInflater.inflate(R.layout.forum_following_tab_custom_selected, null) as TextView
    }
    private val unselectCustomView: TextView by lazy {
        layoutInflater.inflate(R.layout.forum_following_tab_custom_unselect, null) as TextView
    }
    /**
     * Order fixes adapter positions: index 1 is the tab selected when hasFavorList is true, and
     * each title is also the argument passed to ForumThreadListFragment.newInstance.
     */
    private val tabItemList: MutableList<String> =
        mutableListOf("我发布的", "我的收藏", "最近回复")

    /**
     * The file name reuses HAS_FAVOR_LIST, which also serves as the key prefix in hasFavorList.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences(HAS_FAVOR_LIST, Context.MODE_PRIVATE)
    }

    /**
     * Computed once on first access and then cached for the fragment's lifetime. The key is the
     * prefix plus the uid, so uid "42" reads "has_forum_favor_list42". A null or empty uid gives
     * false without touching preferences.
     */
    private val hasFavorList: Boolean by lazy {
        LoginActivity.getUid()?.let {
            if (it.isNotEmpty()) {
                val KEY = "$HAS_FAVOR_LIST$it"
                return@lazy sharedPreferences.getBoolean(KEY, false)
            } else {
                return@lazy false
            }
        } ?: kotlin.run {
            return@lazy false
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.forum_following_fragment, container, false)
    }

    /**
     * Created with the fragment, so the same instance is added in onViewCreated and removed in
     * onDestroy; start events with isSuccess false are ignored.
     */
    private val listener = IBusListener { event ->
        if (event is DJXStartEvent) {
            val isSuccess = event.isSuccess
            if (isSuccess) {
                init()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the SDK check, so a start that completes after this point still
        // triggers init through the listener.
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        if (isInited) {
            return
        }
        // When view is null, isInited stays false, so a later call from the listener or onResume
        // can retry.
        view?.let {
            initView(it)
            isInited = true
        }
    }

    private fun initView(view: View) {
        view.findViewById<View>(R.id.btn_search_forum_following).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, SearchActivity::class.java))
            }
        }

        tabLayout = view.findViewById(R.id.forum_following_tabLayout)
        viewPager = view.findViewById(R.id.forum_following_viewPager)

        // Must come after both findViewById assignments, because setup reads the tabLayout and
        // viewPager lateinit fields.
        setupTabsAndViewPager(tabItemList)

        // Added only once; a child restored with the activity is reused.
        taskGuideFragment = childFragmentManager
            .findFragmentById(R.id.forum_following_task_guide_container) as? TaskGuideFragment
            ?: TaskGuideFragment.newInstance(true, true).also {
                childFragmentManager.beginTransaction()
                    .add(R.id.forum_following_task_guide_container, it).commit()
            }
    }

    override fun onResume() {
        super.onResume()
        // Calls onResume directly on every child fragment, including the pager pages and the task
        // guide.
        val list = childFragmentManager.fragments
        for (item in list) {
            item?.onResume()
        }
        // Repeated calls are harmless because init() returns early once isInited is set.
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    private fun setupTabsAndViewPager(tabList: MutableList<String>) {
        // Using childFragmentManager makes the pages children of this fragment, so they appear in
        // the loop in onResume.
        val pagerAdapter = ForumFollowingPageAdapter(childFragmentManager, tabList)
        viewPager.adapter = pagerAdapter

        // 将自定义布局应用于Tabs
        tabLayout.setupWithViewPager(viewPager)
        initTabCustomView(tabLayout)

        // 选中时更新自定义View
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The cast assumes the tab carries the custom view set in initTabCustomView and
                // that its root is a TextView.
                val customView = tab?.customView as TextView
                customView.setTextColor(selectedCustomView.textColors)
                customView.typeface = selectedCustomView.typeface
                // textSize is in pixels, so it is applied in PX.
                customView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    selectedCustomView.textSize
                )
                // The selected state clears the background to transparent, while onTabReselected
                // copies the selected template's background instead.
                customView.setBackgroundColor(Color.TRANSPARENT)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val customView = tab?.customView as TextView
                customView.setTextColor(unselectCustomView.textColors)
                customView.typeface = unselectCustomView.typeface
                customView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    unselectCustomView.textSize
                )
                customView.setBackground(unselectCustomView.background)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // 重新选中时更新自定义View
                val customView = tab?.customView as TextView
                customView.setTextColor(selectedCustomView.textColors)
                customView.typeface = selectedCustomView.typeface
                customView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    selectedCustomView.textSize
                )
                customView.setBackground(selectedCustomView.background)
            }
        })
        // Runs after the listener is attached so the first tab gets its style. If the flag is
        // false, tab 0 is usually already selected by setupWithViewPager, so select() fires
        // onTabReselected, which applies the selected style.
        if (hasFavorList) {
            tabLayout.getTabAt(1)?.select()
        } else {
            tabLayout.getTabAt(0)?.select()
        }
    }

    private fun initTabCustomView(tabs: TabLayout) {
        // Every tab starts with the unselected layout; the listener restyles it once selection
        // changes.
        for (i in 0 until tabs.tabCount) {
            // 自定义布局
            val customView =
                layoutInflater.inflate(R.layout.forum_following_tab_custom_unselect, null)
            customView.findViewById<TextView>(R.id.forum_following_tab_textview).text =
                tabs.getTabAt(i)?.text
            tabs.getTabAt(i)?.customView = customView
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * A nested class, so it holds no reference to the fragment. It shares the fragment's tabList,
     * so the count and titles follow that list.
     */
    class ForumFollowingPageAdapter(fm: FragmentManager, private val tabList: MutableList<String>) :
        FragmentStatePagerAdapter(fm) {

        /**
         * Builds a new fragment for the title at this position whenever the state adapter needs to
         * create that page.
         */
        override fun getItem(position: Int): Fragment {
            return ForumThreadListFragment.newInstance(tabList[position], false)
        }

        override fun getCount() = tabList.size

        override fun getPageTitle(position: Int): CharSequence {
            return tabList[position]
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(listener)
    }

    /**
     * Requires initView to have run first; before that, tabLayout is an uninitialized lateinit and
     * accessing it throws.
     */
    fun selectTab(position: Int) {
        tabLayout.getTabAt(position)?.select()
    }

    companion object {
        private const val TAG = "ForumFollowingFragment"
        const val HAS_FAVOR_LIST = "has_forum_favor_list"
    }
}
