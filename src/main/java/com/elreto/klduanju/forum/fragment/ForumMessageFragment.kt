/*
 * Shows a two-page message screen: a tab strip over a pager whose pages are web views, one for
 * notices and one for private messages. Setup waits until DJXSdk reports a successful start, so it
 * is tried from onViewCreated, from onResume and from a bus event, and the isInited flag keeps it
 * to once per view. Setup wires the send and back buttons, builds the adapter, replaces each tab
 * with a custom view and restyles tabs on selection by copying from two template TextViews. The
 * tab that opens first depends on a per-user flag read from shared preferences. The bus listener
 * is added when the view is created and removed only in onDestroy.
 */
package com.elreto.klduanju.forum.fragment

import android.content.Context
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
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.bytedance.sdk.djx.DJXSdk
import com.google.android.material.tabs.TabLayout

class ForumMessageFragment : Fragment() {

    companion object {

        private const val TAG = "ForumMessageFragment"

        /**
         * Used both as the preferences file name and as the key prefix, so a user with uid 42 is
         * looked up under "has_new_message42".
         */
        const val HAS_NEW_MESSAGE = "has_new_message"
    }

    /**
     * True only after initView has run on the current view, so repeated calls from onResume and
     * the bus listener do not attach a second adapter or tab listener.
     */
    private var isInited = false

    //自定义tablayout选中的view布局 样式
    private val selectedCustomView: TextView by lazy {
        // These template views are never attached; only their colors, typeface, pixel text size
        // and background are copied onto the real tab views.
        layoutInflater.inflate(R.layout.forum_message_tab_custom_selected, null) as TextView
    }

    //自定义tablayout未选中的view布局 样式
    private val unselectCustomView: TextView by lazy {
        layoutInflater.inflate(R.layout.forum_message_tab_custom_unselect, null) as TextView
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * Order matters: index 0 becomes the notice page and index 1 the message page, because getItem
     * picks the page by position and getCount uses this list's size.
     */
    private val tabItemList: MutableList<String> = mutableListOf("系统通知", "我的消息")

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.forum_message_fragment, container, false)
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered before the start check, so a DJXStartEvent that arrives later can still run
        // init.
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        if (isInited) {
            return
        }
        // The view is null when the event arrives before onViewCreated or after onDestroyView;
        // setup is skipped and isInited stays false so a later call can retry.
        val view = view
        if (view != null) {
            initView(view)
            isInited = true
        }
    }

    private fun initView(mainView: View) {
        //发消息按钮
        mainView.findViewById<View>(R.id.btn_send_forum_message).run {
            visibility = View.VISIBLE
            setOnClickListener {
                if (viewPager.currentItem == 0) {
                    tabLayout.getTabAt(1)?.select()
                }
                // For a page the adapter already holds, instantiateItem returns that fragment
                // instead of making a new one; if the cast fails, the load is skipped.
                val fragment = viewPager.adapter?.instantiateItem(viewPager,1) as? BusinessRecommendFragment

                fragment?.loadNewUrl("https://www.shortplay-forum.example/home.php?mod=spacecp&ac=pm&mobile=2")
            }
        }
        //返回按钮
        mainView.findViewById<View>(R.id.btn_back_forum_message).run {
            visibility = View.VISIBLE
            setOnClickListener { activity?.onBackPressed() }
        }
        tabLayout = mainView.findViewById(R.id.forum_message_tabLayout)
        viewPager = mainView.findViewById(R.id.forum_message_viewPager)

        setupTabsAndViewPager(tabItemList)
    }

    override fun onResume() {
        super.onResume()
        // Every child fragment, including the pager pages, receives onResume again each time this
        // fragment resumes.
        childFragmentManager.fragments.forEach {
            it?.onResume()
        }
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A recreated view needs the full setup again, since tabLayout and viewPager still point
        // at the old views.
        isInited = false
    }

    private fun setupTabsAndViewPager(tabList: MutableList<String>) {
        // The child fragment manager ties the pages' lifetime to this fragment.
        viewPager.adapter = ForumMessagePageAdapter(childFragmentManager, tabList)
        tabLayout.setupWithViewPager(viewPager)
        // Must follow setupWithViewPager, which creates the tabs from the page titles; before that
        // the tab count is zero.
        initTabCustomView(tabLayout)
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

                (tab?.customView as TextView).run {
                    setTextColor(selectedCustomView.textColors)
                    typeface = selectedCustomView.typeface
                    // textSize is in pixels, so it is set again in PX.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedCustomView.textSize)
                    background = selectedCustomView.background
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

                (tab?.customView as TextView).run {
                    setTextColor(unselectCustomView.textColors)
                    typeface = unselectCustomView.typeface

                    setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectCustomView.textSize)
                    background = unselectCustomView.background
                }

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.customView as TextView).run {
                    setTextColor(selectedCustomView.textColors)
                    typeface = selectedCustomView.typeface
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedCustomView.textSize)
                    // Unlike a reselection, a fresh selection clears the background instead of
                    // copying the template's.
                    setBackgroundColor(Color.TRANSPARENT)
                }
            }

        })
        // If the chosen tab is already selected, TabLayout reports a reselection, which is why
        // onTabReselected also applies the selected style.
        if (hasNewMessage) {
            tabLayout.getTabAt(1)?.select()
        } else {
            tabLayout.getTabAt(0)?.select()
        }
    }

    //初始化TabLayout自定义的View
    private fun initTabCustomView(tabs: TabLayout) {
        //遍历tablayout
        for (i in 0 until tabs.tabCount) {
            // Each tab gets its own view from the unselected layout, titled with the text that
            // setupWithViewPager took from getPageTitle.
            val tabView = layoutInflater.inflate(R.layout.forum_message_tab_custom_unselect, null)
            val tvTextView = tabView.findViewById<TextView>(R.id.forum_message_tab_textview)
            //设置title
            tvTextView.text = tabs.getTabAt(i)?.text
            //将view赋值给tablayout item
            tabs.getTabAt(i)?.customView = tabView
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    //isVisibleToUser 是否可见 true可见  false 不可见
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    class ForumMessagePageAdapter(fm: FragmentManager, private val tabList: MutableList<String>): FragmentStatePagerAdapter(fm) {
        /**
         * Each page stores its position in its arguments, but only when newInstance has set an
         * arguments bundle.
         */
        override fun getItem(position: Int): Fragment {

            return if (position == 0) {
                BusinessRecommendFragment.newInstance("https://www.shortplay-forum.example/home.php?mod=space&do=notice&mobile=2").apply {
                    arguments?.putInt("POSITION", position)
                }
            } else {
                BusinessRecommendFragment.newInstance("https://www.shortplay-forum.example/home.php?mod=space&do=pm&mobile=2").apply {
                    arguments?.putInt("POSITION", position)
                }
            }
        }

        override fun getCount(): Int {
            return tabList.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabList[position]
        }

    }

    /**
     * The first read calls requireContext, so it must happen while the fragment is attached.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences(HAS_NEW_MESSAGE, Context.MODE_PRIVATE)
    }

    //按当前用户读取是否有新消息，首次读取后缓存
    private val hasNewMessage: Boolean by lazy {
        // A null or empty uid gives false without reading preferences. Because the value is lazy,
        // it is read once and later preference changes are not seen by this fragment instance.
        val id = LoginActivity.getUid() ?: ""
        if (id.isNotEmpty()) {
            val key = "${HAS_NEW_MESSAGE}${id}"
            sharedPreferences.getBoolean(key, false)
        } else {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because removal happens here and not in onDestroyView, the listener can fire while no
        // view exists; init's null-view check covers that case.
        Bus.getInstance().removeListener(listener)
    }

    private val listener = IBusListener { busEvent ->
        if (busEvent is DJXStartEvent) {
            // A failed start is ignored; setup then waits for the next successful event or for
            // onResume.
            if (busEvent.isSuccess) {
                init()
            }
        }
    }

    fun selectTab(position: Int) {
        // tabLayout is lateinit, so this throws if setup has not run yet; a position with no tab
        // does nothing.
        tabLayout.getTabAt(position)?.select()
    }

}
