/*
 * Shows short-drama categories as swipeable tabs, but only after the DJX SDK has started. The
 * fragment calls init() from onViewCreated and onResume if the SDK is already up, and again when
 * the bus reports a successful DJXStartEvent. The isInited flag keeps these calls to one setup per
 * view. Setup wires the search button, adds the task guide child fragment and requests categories
 * asynchronously. When the categories arrive, it builds the pager adapter and the styled tabs.
 */
package com.elreto.klduanju.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.drama.fragment.DramaListFragment
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.TaskGuideFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXUpdate
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.google.android.material.tabs.TabLayout

/**
 * The fragment acts as its own page listener so that a swipe in the ViewPager selects the matching
 * tab.
 */
class DramaDiscoverFragment : Fragment(), ViewPager.OnPageChangeListener {

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Set only after initView succeeds and cleared in onDestroyView, so a recreated view is set up
     * again while repeated calls on the same view do nothing.
     */
    private var isInited = false

    private lateinit var taskGuideFragment: TaskGuideFragment

    /**
     * Lazy, so it is computed at first use and fixed afterwards; if context is null at that moment
     * the fallback name is kept for the fragment's lifetime.
     */
    private val TAG: String by lazy {
        context?.let { AppUtil.findActivity(it)?.localClassName } ?: "DramaDiscoverFragment"
    }

    /**
     * Covers the case where the SDK finishes starting after the view exists; init() guards make a
     * late or repeated event harmless.
     */
    private val listener = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
            init()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.drama_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the start check, so the fragment still hears about an SDK start that
        // completes later.
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        if (isInited) {
            return
        }
        // A bus event can arrive after onDestroyView; returning here leaves isInited false so a
        // later call with a live view can still initialise.
        val view = view ?: return
        initView(view)
        isInited = true
    }

    private fun initView(view: View) {
        // 设置搜索按钮点击事件
        val searchButton: View = view.findViewById(R.id.btn_search_drama_discover)
        //搜索框 显示
        searchButton.visibility = View.VISIBLE
        searchButton.setOnClickListener {
            val intent = Intent(searchButton.context, SearchActivity::class.java)
            startActivity(intent)
        }

        tabLayout = view.findViewById(R.id.drama_discovery_tabLayout)
        // The category callback below only builds tabs if the fragment is still added and its view
        // is the same one passed in here, so a reply meant for a destroyed view is dropped.
        viewPager = view.findViewById(R.id.drama_discover_viewPager)

        // 获取剧集分类并设置 ViewPager 和 TabLayout
        fetchDramaCategories { categories ->
            if (isAdded && this.view === view) setupTabsAndViewPager(categories)
        }


        // Added through childFragmentManager so its lifecycle follows this fragment. An instance
        // already in the container is reused, keeping it to one add.
        val existing = childFragmentManager.findFragmentById(
            R.id.drama_discover_task_guide_container
        ) as? TaskGuideFragment
        taskGuideFragment = existing ?: TaskGuideFragment.newInstance(true, true)

        if (existing == null) childFragmentManager.beginTransaction().add(
            R.id.drama_discover_task_guide_container,
            taskGuideFragment
        ).commit()

    }

    override fun onResume() {
        super.onResume()
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Views are discarded here, so the next onViewCreated or onResume must run initView again.
        isInited = false
    }

    /**
     * Fixed tabs come first when personal recommendation is on, and SDK categories are appended
     * after them. For example, if getPersonRec is true and the SDK returns two categories, the
     * result has five entries. The callback runs on both success and error, so the UI is always
     * built, possibly with an empty list.
     */
    private fun fetchDramaCategories(callback: (List<String>) -> Unit) {
        val myCategoryList = mutableListOf<String>()
        val person_rec = DJXUpdate.getPersonRec()
        ElretoLog.d("获取短剧推荐状态:" + person_rec)
        if (person_rec) {
            myCategoryList.add("推荐")
            myCategoryList.add("新剧")
            myCategoryList.add("爆款")
        }
        // 请求短剧分类数据
        DJXSdk.service().requestDramaCategoryList(object : IDJXService.IDJXCallback<List<String>> {
            override fun onSuccess(repeatResult: List<String>?, others: DJXOthers?) {
                // A null list from the SDK leaves only the fixed tabs.
                repeatResult?.let { list ->
                    list.forEach { category ->
                        ElretoLog.d(TAG, "Category: $category")
                        myCategoryList.add(category)
                    }
                }
                // 完成分类数据获取后，调用回调以更新UI
                callback(myCategoryList)
            }

            override fun onError(djxError: DJXError) {
                // context is null once the fragment is detached, and then the toast is skipped.
                context?.let { Toast.makeText(it, "查询短剧分类失败", Toast.LENGTH_SHORT).show() }
                ElretoLog.d(TAG, "request failed, code = $djxError")
                // 出错时也调用回调以更新UI
                callback(myCategoryList)
            }
        })
    }

    /**
     * The order of steps matters here. The adapter is set before setupWithViewPager so the tabs
     * take their titles from getPageTitle. Custom views are applied once the tabs exist. The
     * listener is added before selecting tab 0, so the first tab gets the selected style either
     * through onTabSelected or onTabReselected. With no categories, getTabAt(0) is null and
     * nothing is selected.
     */
    private fun setupTabsAndViewPager(categories: List<String>) {
        // 设置 ViewPager 的适配器
        viewPager.adapter = DramaDiscoverPageAdapter(childFragmentManager, categories)
        viewPager.addOnPageChangeListener(this)

        // 将 TabLayout 与 ViewPager 关联
        tabLayout.setupWithViewPager(viewPager)

        // 初始化每个 Tab 的自定义视图
        initTabCustomView(tabLayout)

        // 设置 Tab 选中/未选中时的自定义视图样式
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView = null
                val customView =
                    layoutInflater.inflate(R.layout.drama_discovery_tab_custom_selected, null)
                customView.findViewById<TextView>(R.id.djx_discover_tab_textview).text = tab?.text
                tab?.customView = customView
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView = null
                val customView =
                    layoutInflater.inflate(R.layout.drama_discovery_tab_custom_unselect, null)
                customView.findViewById<TextView>(R.id.djx_discover_tab_textview).text = tab?.text
                tab?.customView = customView
            }

            // Reselection keeps the selected layout, because select() on an already selected tab
            // lands here.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.customView = null
                val customView =
                    layoutInflater.inflate(R.layout.drama_discovery_tab_custom_selected, null)
                customView.findViewById<TextView>(R.id.djx_discover_tab_textview).text = tab?.text
                tab?.customView = customView
            }
        })
        tabLayout.getTabAt(0)?.select()
    }

    /**
     * Every tab starts with the unselected layout; the listener then swaps in the selected layout
     * for the active tab.
     */
    private fun initTabCustomView(tabs: TabLayout) {
        // 初始化每个 Tab 的自定义视图
        for (i in 0 until tabs.tabCount) {
            val customView =
                layoutInflater.inflate(R.layout.drama_discovery_tab_custom_unselect, null)
            customView.findViewById<TextView>(R.id.djx_discover_tab_textview).text =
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

    override fun onDestroy() {
        super.onDestroy()
        // The listener lives until onDestroy, which outlasts the view, so init()'s null-view check
        // handles events that arrive in between.
        Bus.getInstance().removeListener(listener)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        tabLayout.getTabAt(position)?.select()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * One DramaListFragment is created per category, and the position indexes straight into
     * categories, so the page count, titles and pages stay aligned.
     */
    class DramaDiscoverPageAdapter(
        fm: FragmentManager,
        private val categories: List<String>
    ) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return DramaListFragment.newInstance(categories[position])
        }

        override fun getCount(): Int {
            return categories.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return categories[position]
        }
    }
}
