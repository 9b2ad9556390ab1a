/*
 * Shows a discover screen of forum categories as a tab strip over a pager of thread-list pages,
 * and shows a task-guide widget beside them. Setup is tried from onViewCreated, onResume and a
 * successful DJX start event on the bus. It runs only once the DJX SDK has started, and isInited
 * stops it from running twice on the same view. Categories come from DiscuzAPI, with an optional
 * "推荐" entry under key "0" placed first. Good results are copied into companion caches, which are
 * used when a request fails or comes back empty. The pager adapter finds each page's category key
 * by looking up its display name in the map.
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
import com.elreto.klduanju.forum.fragment.ForumThreadListFragment
import com.elreto.klduanju.forum.model.ForumCallback
import com.elreto.klduanju.forum.model.ForumError
import com.elreto.klduanju.forum.model.ForumOthers
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.TaskGuideFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXUpdate
import com.google.android.material.tabs.TabLayout

class ForumDiscoverFragment : Fragment() , ViewPager.OnPageChangeListener {

    /**
     * These caches live in the companion object, so every instance shares them and they outlast a
     * recreated view. They are written only by a successful response with a non-null map.
     */
    companion object {
        val cachedMyCategoryList: MutableList<String> = ArrayList()
        val cachedCategoryMap = LinkedHashMap<String, String>()
    }

    /**
     * Resolved on first use, which is the failure log in fetchForumCategories. It falls back to
     * the class name when there is no context or no activity is found.
     */
    private val TAG by lazy {
        this@ForumDiscoverFragment.context?.let {
            val activity = AppUtil.findActivity(it)
            activity?.localClassName ?: "ForumDiscoverFragment"
        } ?: "ForumDiscoverFragment"
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var taskGuideFragment: TaskGuideFragment
    /**
     * Reset whenever a new view is created so the new view hierarchy gets wired up. It is set only
     * after initView has actually run.
     */
    private var isInited = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.forum_discover_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and removed in onDestroy, so a start event that arrives later can still
        // run init.
        Bus.getInstance().addListener(listener)
        isInited = false

        // If the SDK has not started yet, setup waits for onResume or a DJXStartEvent.
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        // When there is no view, isInited stays false, so a later call tries again.
        if (isInited) return
        val root = view
        if (root != null) {
            initView(root)
            isInited = true
        }
    }

    private fun initView(root: View) {
        root.let {

            val btn_search = it.findViewById<View>(R.id.btn_search_forum_discover)
            btn_search.visibility = View.VISIBLE
            btn_search.setOnClickListener {
                startActivity(Intent(it.context, SearchActivity::class.java))
            }

            tabLayout = it.findViewById(R.id.forum_discovery_tabLayout)
            viewPager = it.findViewById(R.id.forum_discover_viewPager)
            // The result is handed to the UI thread, and it is dropped if the view has been
            // destroyed while the request was running.
            fetchForumCategories { categoryList, categoryMap ->
                CommonThread.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    // 请求结果为空时沿用上次缓存的分类
                    if (categoryList.isEmpty() && cachedMyCategoryList.isNotEmpty()) {
                        setupTabsAndViewPager(cachedMyCategoryList, cachedCategoryMap)
                    } else {
                        // The fallback applies only to a truly empty list. With recommendation on
                        // and a null response, the list is just ["推荐"], so one tab is shown
                        // instead of the cache.
                        setupTabsAndViewPager(categoryList, categoryMap)
                    }

                }

            }

            // 添加任务引导挂件; one already in the container from an earlier view is reused
            taskGuideFragment = childFragmentManager
                .findFragmentById(R.id.forum_discover_task_guide_container) as? TaskGuideFragment
                ?: TaskGuideFragment.newInstance(true, true).also {
                    // A child fragment restored into the container is found by findFragmentById
                    // above, so a second guide is not added on top of it.
                    childFragmentManager.beginTransaction()
                        .add(R.id.forum_discover_task_guide_container, it)
                        .commit()
                }
        }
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

    /**
     * Created as a property initializer, so it already exists when onViewCreated registers it.
     * Repeated events are harmless because init checks isInited.
     */
    private val listener = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
            init()
        }
    }

    private fun fetchForumCategories(
        callback: (List<String>, LinkedHashMap<String, String>) -> Unit
    ) {
        // The recommend entry goes in before the response is merged, so when it is on it becomes
        // tab 0.
        val myCategoryList = ArrayList<String>()
        val categoryMap = LinkedHashMap<String, String>()

        val bPerRec = DJXUpdate.getPersonRec()
        ElretoLog.d("获取推荐状态:" + bPerRec)
        if (bPerRec) {
            myCategoryList.add("推荐")
            categoryMap["0"] = "推荐"
        }

        // The response is a key-to-name map, and its LinkedHashMap iteration order sets the tab
        // order.
        DiscuzAPI.getForumSortOption(context, 25, "duanju_classification", object : ForumCallback<LinkedHashMap<String, String>> {
            override fun onError(error: ForumError) {
                CommonThread.runOnUiThread { context?.let { Toast.makeText(it, "查询分类失败", Toast.LENGTH_SHORT).show() } }
                ElretoLog.d(TAG, "request failed, code = $error")
                // On failure the locally built recommend entry is thrown away. The tabs come from
                // the last cached success, which includes "推荐" only if it was on at that time.
                callback(cachedMyCategoryList, cachedCategoryMap)
            }

            override fun onSuccess(dataMap: LinkedHashMap<String, String>?, others: ForumOthers?) {
                if (dataMap != null) {
                    // The caches are cleared only when new data is present, so a null map leaves
                    // the earlier cache untouched.
                    cachedMyCategoryList.clear()
                    cachedCategoryMap.clear()

                    for ((key, value) in dataMap) {
                        // 将值添加到 myCategoryList
                        myCategoryList.add(value)
                        // 将键和值添加到 categoryMap
                        categoryMap[key] = value
                    }

                    // The cached copy includes the "推荐" entry when it is present, so the fallback
                    // brings it back.
                    cachedMyCategoryList.addAll(myCategoryList)
                    for ((key, value) in categoryMap) {
                        cachedCategoryMap[key] = value
                    }
                }
                // The callback is still called when the map is null, with either an empty list or
                // just "推荐".
                callback(myCategoryList, categoryMap)
            }
        })
    }

    /**
     * Each call builds a new adapter for the given categories and attaches this fragment and a tab
     * listener to the pager and tab strip.
     */
    private fun setupTabsAndViewPager(categories: List<String>, cateMap: LinkedHashMap<String, String>) {

        // 创建 ForumDiscoverPageAdapter 并设置给 ViewPager
        val adapter = ForumDiscoverPageAdapter(childFragmentManager, categories, cateMap)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)

        // 将 TabLayout 与 ViewPager 关联
        tabLayout.setupWithViewPager(viewPager)

        // This must come after setupWithViewPager, because that call rebuilds the tabs from the
        // adapter's page titles.
        initTabCustomView(tabLayout)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The old custom view is cleared before the selected-style layout is inflated and
                // given the tab's title.
                tab?.customView = null
                val customView = layoutInflater.inflate(R.layout.forum_discovery_tab_custom_selected,null)
                val textView = customView.findViewById<TextView>(R.id.forum_discover_tab_textview)
                textView.text = tab?.text
                tab?.customView = customView
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView = null
                val customView = layoutInflater.inflate(R.layout.forum_discovery_tab_custom_unselect,null)
                val textView = customView.findViewById<TextView>(R.id.forum_discover_tab_textview)
                textView.text = tab?.text
                tab?.customView = customView
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                tab?.customView = null
                val customView = layoutInflater.inflate(R.layout.forum_discovery_tab_custom_selected,null)
                val textView = customView.findViewById<TextView>(R.id.forum_discover_tab_textview)
                textView.text = tab?.text
                tab?.customView = customView
            }

        })

        // Tab 0 already became selected inside setupWithViewPager, before the listener existed.
        // Selecting it again fires onTabReselected, which swaps in the selected layout. With no
        // categories there is no tab 0, so this does nothing.
        tabLayout.getTabAt(0)?.select()
    }

    private fun initTabCustomView(tabs: TabLayout) {
        val tabCount = tabs.tabCount

        for (i in 0 until tabCount) {
            // Every tab starts with the unselected layout, including the one that is already
            // current, and the select() call in setup corrects it.
            val customView = layoutInflater.inflate(R.layout.forum_discovery_tab_custom_unselect,null)
            val textView = customView.findViewById<TextView>(R.id.forum_discover_tab_textview)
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
        // Removes the listener added in onViewCreated.
        Bus.getInstance().removeListener(listener)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // When the page's tab is already current, this fires onTabReselected, which also applies
        // the selected layout.
        tabLayout.getTabAt(position)?.select()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }


    /**
     * Pages are built on demand by getItem, and their titles feed the tab labels.
     */
    class ForumDiscoverPageAdapter(
        fm: FragmentManager,
        private val categories: List<String>,
        private val categoryMap: LinkedHashMap<String, String>
    ) : FragmentStatePagerAdapter(fm) {

        /**
         * Finds the key by the display name. For example, with the map {"0":"推荐","a":"Drama"},
         * position 1 gives "Drama", the filtered map {"a":"Drama"} and the key "a". If two keys
         * share a name, the one inserted first wins.
         */
        override fun getItem(position: Int): Fragment {
            // 根据分类名查找对应的分类 id
            val cateMap = LinkedHashMap<String, String>()
            for ((key, value) in categoryMap) {
                if (value == categories[position]) {
                    cateMap[key] = value
                }
            }
            return ForumThreadListFragment.newInstance(categories[position], cateMap.keys.first(), false)
        }

        override fun getCount(): Int {
            return categories.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return categories[position]
        }
    }

}
