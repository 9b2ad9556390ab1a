/*
 * Shows one category of short dramas from the DJX SDK as a three-column, paged grid with
 * pull-to-refresh and load-more. The category name in the arguments decides which SDK request
 * getDramaList makes. Each request callback ends the refresh UI, drops responses for pages that
 * are no longer current, and then either replaces the adapter data (page 1) or appends to it.
 * Setup runs once per view, from onViewCreated if the SDK has already started, or later from a
 * successful start event on the bus. pageNum is the paging state shared by refresh, load-more, bus
 * events and every callback.
 */
package com.elreto.klduanju.drama.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXLoginEvent
import com.elreto.klduanju.bus.event.DJXLogoutEvent
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.elreto.klduanju.bus.event.DramaWatchEvent
import com.elreto.klduanju.drama.adapter.DramaItemListAdapter
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.views.GridSpaceDecoration
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class DramaListFragment : Fragment() {
    /**
     * Only initView sets this, choosing HISTORY_DRAMA_LIST for "最近看过", FAVOR_DRAMA_LIST for
     * "我的收藏", and leaving DEFAULT_DRAMA_LIST for any other name.
     */
    enum class DramaItemListTYpe {
        DEFAULT_DRAMA_LIST,
        FAVOR_DRAMA_LIST,
        HISTORY_DRAMA_LIST
    }
    private lateinit var dramaItemListAdapter: DramaItemListAdapter

    /**
     * These hold the argument keys and must stay equal to the literal keys that newInstance writes
     * into the bundle.
     */
    private var CATEGORY_NAME: String  = "categoryName"
    private var FORCE_RELOAD: String  = "isForceReload"
    private var isForceReload : Boolean = false
    /**
     * Guards init so that onViewCreated and a DJXStartEvent cannot both build the view.
     * onDestroyView clears it so the next view is set up again.
     */
    private var isInited = false
    /**
     * This is created on first access through requireContext, so reading it needs an attached
     * fragment. The only access sits behind a context != null check.
     */
    private val sharedPreferences by lazy {
        requireContext().getSharedPreferences("has_favor_list", Context.MODE_PRIVATE)
    }

    /**
     * The listener is added in onViewCreated and removed in onDestroy. Watch and favor events
     * reload page 1 only when this fragment shows the matching personal list, so other tabs ignore
     * them.
     */
    private val listener = IBusListener { event ->
        if (event is DJXStartEvent) {
            if (event.isSuccess) {
                init()
            }
        } else if (event is DramaWatchEvent){
            if (categoryName == "最近看过") {
                onDramaWatchEvent(event.dramaId)
            }
        } else if (event is DramaFavorEvent) {
            if (categoryName == "我的收藏") {
                onDramaFavorEvent(event)
            }
        } else if (event is DJXLoginEvent) {
            onDJXLoginEvent(event)
        } else if (event is DJXLogoutEvent) {
            onDJXLogoutEvent(event)
        }
    }

    /**
     * The lookup reads the current view each time, so it is null while no view exists. init()
     * reads it only when view is non-null.
     */
    private val dramaItemListView
        get() = view?.findViewById<RecyclerView>(R.id.drama_item_list_recyclerview)

    /**
     * Like dramaItemListView, this finds the view again on every read and is null without a view,
     * so each use is null-safe.
     */
    private val refresh
        get() = view?.findViewById<SmartRefreshLayout>(R.id.drama_item_list_refresh)

    private var categoryName: String? = ""
    private var itemListType = DramaItemListTYpe.DEFAULT_DRAMA_LIST
    /**
     * The page the next request asks for, starting at 1. Refresh resets it, load-more increments
     * it before requesting, and the error callbacks roll it back.
     */
    private var pageNum = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.drama_item_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    /**
     * If view is null, isInited stays false, so a later start event can still complete setup.
     */
    private fun init() {
        if (isInited) {
            return
        }
        view?.let {
            initView(it)
            isInited = true

        }
    }

    private fun initView(view: View) {
        // With only the one-argument newInstance, the force-reload key is absent and the flag
        // falls back to false.
        categoryName = arguments?.getString(CATEGORY_NAME)
        isForceReload = arguments?.getBoolean(FORCE_RELOAD)?:false
        dramaItemListView?.let {
            it.setLayoutManager(GridLayoutManager(requireContext(), 3))
            // A new adapter is built for every view, so returning to a recreated view starts from
            // an empty list and reloads page 1.
            dramaItemListAdapter = DramaItemListAdapter(requireContext())
            it.setAdapter(dramaItemListAdapter)
            it.addItemDecoration(GridSpaceDecoration(5))
        }

        // This must run after the adapter exists, because it sets the adapter's infoTextType.
        // Categories other than these two keep the adapter's default info type.
        if (categoryName.equals("最近看过")) {
            itemListType = DramaItemListTYpe.HISTORY_DRAMA_LIST
            dramaItemListAdapter.infoTextType = DramaItemListAdapter.ItemInfoTYpe.HISTORY_INFO_TYPE
        } else if (categoryName.equals("我的收藏")) {
            itemListType = DramaItemListTYpe.FAVOR_DRAMA_LIST
            dramaItemListAdapter.infoTextType = DramaItemListAdapter.ItemInfoTYpe.FAVOR_INFO_TYPE
        }

        refresh?.visibility = View.VISIBLE
        refresh?.setOnRefreshListener { refreshLayout->
            pageNum = 1
            getDramaList()
        }
        // pageNum is raised before the request. If that page fails, the error callback lowers it
        // again, so the next load-more asks for the same page.
        refresh?.setOnLoadMoreListener{refreshLayout ->
            pageNum += 1
            getDramaList()
        }
        getDramaList()
    }

    private fun getDramaList() {
        // A null or unmatched categoryName fails every equals check and reaches the else branch,
        // where it is sent as a category name.
        when {
            categoryName.equals("推荐") -> {
                getRecommendDramaList()
            }
            categoryName.equals("新剧") -> {
                getNewDramaList()
            }
            categoryName.equals("爆款") -> {
                getHotDramaList()
            }
            categoryName.equals("我的收藏") -> {
                getMyFavorDramaList()
            }
            categoryName.equals("最近看过") -> {
                getMyHistoryDramaList()
            }
            else -> {
                getCategoryDramaList()
            }
        }
    }

    private fun getRecommendDramaList() {
        val requestPage = pageNum
        DJXSdk.service().requestAllDramaByRecommend(pageNum, 20, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onError(code: DJXError?) {
                ElretoLog.d(TAG, "request failed, code = $code")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                // Rollback happens only for a load-more page that is still current. For example,
                // if requestPage=3 fails while pageNum is still 3, pageNum becomes 2. If a refresh
                // has meanwhile reset pageNum to 1, it stays 1, and page 1 itself is never
                // lowered.
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }

            override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage != pageNum) return
                // Each callback keeps the page it requested and drops its response if pageNum has
                // moved on since. Page 1 replaces the list, and any other page appends to it.
                if (pageNum == 1) {
                    dramaItemListAdapter?.clear()
                }
                dramaItemListAdapter?.addData(t)
            }

        })
    }

    private fun getCategoryDramaList() {
        val requestPage = pageNum
        // This uses the same page-tracking and replace-or-append flow as getRecommendDramaList,
        // with the category name passed to the SDK.
        DJXSdk.service().requestDramaByCategory(categoryName, pageNum, 20, 1, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onError(code: DJXError?) {
                ElretoLog.d(TAG, "request failed, code = $code")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }

            override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage != pageNum) return
                if (pageNum == 1) {
                    dramaItemListAdapter?.clear()
                }
                dramaItemListAdapter?.addData(t)
            }

        })
    }

    private fun getNewDramaList() {
        val requestPage = pageNum
        DJXSdk.service().requestAllDrama(pageNum, 20, false, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onError(code: DJXError?) {
                ElretoLog.d(TAG, "request failed, code = $code")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }

            override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                // If the page changed, the stale response is discarded before any clearing, so it
                // cannot wipe data from a newer refresh.
                if (requestPage != pageNum) return
                if (pageNum == 1) {
                    dramaItemListAdapter?.clear()
                }

                // 仅仅过滤掉所有上线时间大于30天的短剧
                val filterList = arrayListOf<DJXDrama>()
                val currentTimestamp: Long = System.currentTimeMillis()  / 1000 // 获取当前时间戳（以秒为单位）
                if (t != null) {
                    for (i in 0 until t.size) {
                        ElretoLog.d(TAG, "drama create time :" + AppUtil.convertTimestampToReadableDate(t.get(i).createTime))

                        // The check compares seconds with seconds, and the limit is 30 days =
                        // 2,592,000 s. For example, now=10,000,000 and createTime=7,000,000 gives
                        // a difference of 3,000,000, which is over the limit. The loop stops at
                        // the first such drama, so later entries on that page are dropped even if
                        // they are newer.
                        if (currentTimestamp  - t.get(i).createTime > 30 * 24 * 60 * 60) {
                            break
                        }
                        filterList.add(t.get(i))
                    }
                }

                // A page in which every drama is too old appends an empty list, but pageNum still
                // advances for the next load-more.
                dramaItemListAdapter?.addData(filterList)
            }

        })
    }

    private fun getHotDramaList() {
        val requestPage = pageNum
        DJXSdk.service().requestAllDrama(pageNum, 20, true, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onError(code: DJXError?) {
                ElretoLog.d(TAG, "request failed, code = $code")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }

            override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage != pageNum) return
                if (pageNum == 1) {
                    dramaItemListAdapter?.clear()
                }

                val filterList = arrayListOf<DJXDrama>()
                if (t != null) {
                    for (drama in t) {
                        // Only dramas that meet at least one of these conditions are kept, so a
                        // load-more page may add fewer than 20 items or none.
                        if ((drama.favoriteCount >= 1500) || drama.levelLabel == 1 || drama.levelLabel == 2 || drama.isPotential) {
                            ElretoLog.d(TAG, "drama level labels:" + drama.levelLabel + ",isPotential = " + drama.isPotential + ",favoriteCount  = " + drama.favoriteCount)
                            filterList.add(drama)
                        }
                    }
                }

                dramaItemListAdapter?.addData(filterList)
            }

        })
    }

    /**
     * This is public and can be called without a view. The refresh calls are null-safe, but it
     * still uses the adapter created in initView.
     */
    fun getMyFavorDramaList() {
        try {
            val requestPage = pageNum
            DJXSdk.service().getFavorList(pageNum, 20, object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(code: DJXError?) {
                    ElretoLog.d(TAG, "request failed, code = $code")
                    refresh?.finishRefresh()
                    refresh?.finishLoadMore()
                    if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
                }

                override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                    ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                    refresh?.finishRefresh()
                    refresh?.finishLoadMore()
                    if (requestPage != pageNum) return
                    if (pageNum == 1) {
                        dramaItemListAdapter?.clear()
                    }
                    dramaItemListAdapter?.addData(t)
                    // The flag is only ever set to true here. The preference key is HAS_FAVOR_LIST
                    // followed by the uid, or the bare prefix when getUid returns null.
                    if (!t.isNullOrEmpty() && (t.size >= 1) && context != null) {
                        sharedPreferences.edit()
                            .putBoolean(HAS_FAVOR_LIST + (LoginActivity.getUid() ?: ""), true)
                            .apply()
                    }
                }

            })
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }

    /**
     * Apart from the SDK call, this mirrors getMyFavorDramaList, without the preference write.
     */
    fun getMyHistoryDramaList() {
        try {
            val requestPage = pageNum
            DJXSdk.service().getDramaHistory(pageNum, 20, object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(code: DJXError?) {
                    ElretoLog.d(TAG, "request failed, code = $code")
                    refresh?.finishRefresh()
                    refresh?.finishLoadMore()
                    if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
                }

                override fun onSuccess(t: List<DJXDrama>?, others: DJXOthers?) {
                    ElretoLog.d(TAG, "request success, drama size = ${t?.size}")
                    refresh?.finishRefresh()
                    refresh?.finishLoadMore()
                    if (requestPage != pageNum) return
                    if (pageNum == 1) {
                      dramaItemListAdapter?.clear()
                    }
                    dramaItemListAdapter?.addData(t)
                }

            })
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }

    /**
     * This only stores the page and does not request it. The next getDramaList call (for example
     * from updateDramaList) fetches that page, appending unless it is 1.
     */
    fun setCurrPageNum(pageNum: Int) {
       this.pageNum = pageNum
    }

    override fun onResume() {
        super.onResume()
        // With force reload on, every resume re-requests the list from page 1.
        if (DJXSdk.isStartSuccess() && isForceReload){
            pageNum = 1
            getDramaList()
        }
    }

    /**
     * dramaId is not used, because the whole history list is reloaded from page 1.
     */
    private fun onDramaWatchEvent(dramaId: Long) {
        pageNum = 1
        getMyHistoryDramaList()
    }

    private fun onDramaFavorEvent(event: DramaFavorEvent) {
        pageNum = 1
        getMyFavorDramaList()
    }

    /**
     * Only the three categories that depend on the user are reloaded after login. The other
     * categories keep their current data.
     */
    private fun onDJXLoginEvent(event: DJXLoginEvent) {
        if (event.isDJXSuccess) {
            if (categoryName == "最近看过") {
                pageNum = 1
                getMyHistoryDramaList()
            } else if(categoryName == "我的收藏") {
                pageNum = 1
                getMyFavorDramaList()
            } else if(categoryName == "推荐") {
                pageNum = 1
                getRecommendDramaList()
            }
        }
    }

    /**
     * This mirrors onDJXLoginEvent, so the same three categories reload page 1 after a successful
     * logout.
     */
    private fun onDJXLogoutEvent(event: DJXLogoutEvent) {
        if (event.isDJXSuccess) {
            if (categoryName == "最近看过") {
                pageNum = 1
                getMyHistoryDramaList()
            } else if (categoryName == "我的收藏") {
                pageNum = 1
                getMyFavorDramaList()
            } else if (categoryName == "推荐") {
                pageNum = 1
                getRecommendDramaList()
            }
        }
    }

    /**
     * pageNum is not reset here, so this repeats the current page. That page replaces the list if
     * it is 1 and appends to it otherwise.
     */
    fun updateDramaList() {
        if (DJXSdk.isStartSuccess()) {
            getDramaList()
        }
    }

    /**
     * Resetting both values makes the next onViewCreated run initView again and load from page 1.
     * The bus listener stays registered until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isInited = false
        pageNum = 1
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener here pairs with the add in onViewCreated, so no bus event reaches
        // the fragment after it is destroyed.
        Bus.getInstance().removeListener(listener)
    }

    companion object {
        private const val TAG = "DramaListFragment"
        /**
         * This is also the preferences file name, and it is the prefix of the per-user key written
         * after a non-empty favorites page loads.
         */
        const val HAS_FAVOR_LIST = "has_favor_list"

        /**
         * Without the force-reload key, initView reads false, so onResume never reloads this
         * instance.
         */
        fun newInstance(categoryName: String): Fragment {
            val bundle: Bundle = Bundle()
            val dateListFragment = DramaListFragment()
            bundle.putString("categoryName",categoryName)
            dateListFragment.arguments = bundle
            return dateListFragment
        }

        /**
         * With isForceReload true, every onResume while the SDK is started reloads page 1 of this
         * category.
         */
        fun newInstance(categoryName: String, isForceReload: Boolean): Fragment {
            val bundle: Bundle = Bundle()
            val dateListFragment = DramaListFragment()
            bundle.putString("categoryName",categoryName)
            bundle.putBoolean("isForceReload",isForceReload)
            dateListFragment.arguments = bundle
            return dateListFragment
        }
    }
}
