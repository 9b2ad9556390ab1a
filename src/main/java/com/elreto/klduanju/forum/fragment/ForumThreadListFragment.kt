/*
 * Shows a paged three-column grid of forum threads for one category, picked by the name and id in
 * the fragment arguments. Setup waits until the DJX SDK has started. It runs either when the view
 * is created or on a later DJXStartEvent from the bus, and only once per view. Three fixed
 * category names select the user's published, favorited or replied threads from DiscuzAPI; any
 * other name loads a category list. The shared pageNum drives paging: page 1 replaces the adapter
 * contents, a higher page appends, and a failed page request steps it back.
 */
package com.elreto.klduanju.forum.fragment

import android.content.Context
import android.content.SharedPreferences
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
import com.elreto.klduanju.bus.event.ForumFavorEvent
import com.elreto.klduanju.bus.event.ForumThreadPublishEvent
import com.elreto.klduanju.bus.event.ForumThreadReplyEvent
import com.elreto.klduanju.forum.adapter.ForumThreadItemListAdapter
import com.elreto.klduanju.forum.model.ForumCallback
import com.elreto.klduanju.forum.model.ForumError
import com.elreto.klduanju.forum.model.ForumFavorInfo
import com.elreto.klduanju.forum.model.ForumOthers
import com.elreto.klduanju.forum.model.ForumThreadInfo
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.GridSpaceDecoration
import com.elreto.klduanju.views.StatusLayout
import com.bytedance.sdk.djx.DJXSdk
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class ForumThreadListFragment : Fragment() {
    /**
     * Bus handler, registered in onViewCreated and removed in onDestroy. Publish, favor and reply
     * events are forwarded only in the fragment whose category name shows that personal list, so
     * other tabs ignore them. Login and logout events reach every instance and are filtered by
     * their handlers.
     */
    private val listener = IBusListener { event ->
        when (event) {
            is DJXStartEvent -> {
                if(event.isSuccess) {
                    init()
                }
            }
            is ForumThreadPublishEvent -> {
                if(categoryName == "我发布的") {
                    onForumThreadPublishEvent(event)
                }
            }
            is ForumFavorEvent -> {
                if(categoryName == "我的收藏") {
                    onForumFavorEvent(event)
                }
            }
            is ForumThreadReplyEvent -> {
                if(categoryName == "最近回复") {
                    onForumThreadReplyEvent(event)
                }
            }
            is DJXLoginEvent -> {
                onDJXLoginEvent(event)
            }
            is DJXLogoutEvent -> {
                onDJXLogoutEvent(event)
            }

        }
    }
    /**
     * Each lookup reads the current view, so it is null while no view exists.
     */
    private val threadItemListView: RecyclerView?
        get() = view?.findViewById(R.id.forum_thread_item_list_recyclerview)

    private val refresh: SmartRefreshLayout?
        get() = view?.findViewById(R.id.forum_thread_item_list_refresh)

    private val statusLayout: StatusLayout?
        get() = view?.findViewById(R.id.forum_thread_item_list_status_layout)
    /**
     * Taken from the arguments in initView, so it stays false until setup has run.
     */
    private var isForceReload = false
    /**
     * Nullable because Bundle.getString can return null; a null name falls through to the category
     * list request in getForumThreadList.
     */
    private var categoryName: String? = ""
    /**
     * Stays "all" when the arguments carry no id.
     */
    private var categoryId: String = "all"

    /**
     * Created in initView only if the recycler view is found. Every request callback uses it, so
     * no request may complete before that.
     */
    private lateinit var threadItemListAdapter: ForumThreadItemListAdapter
    /**
     * Set from the category name in initView, but requests are dispatched by categoryName, not by
     * this value.
     */
    private var itemListType: ThreadItemListTYpe = ThreadItemListTYpe.DEFAULT_THREAD_LIST


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.forum_thread_item_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Bus.getInstance().addListener(listener)
        // If the SDK has not started yet, setup is deferred to the DJXStartEvent handled by
        // listener.
        if(DJXSdk.isStartSuccess()) {
            init()
        }
    }

    /**
     * Guards init so the grid, adapter and refresh listeners are set up once per view.
     * onDestroyView clears it so a recreated view is set up again.
     */
    private var isInited: Boolean = false

    private fun init() {
        if(isInited) return
        // With no view the flag stays false, so a later DJXStartEvent can still initialize.
        view?.let {
            initView(it)
            isInited = true
        }
    }

    private fun initView(view: View) {
        // Arguments are read here, so categoryName and categoryId keep their defaults until setup
        // runs.
        arguments?.let {
            categoryName = it.getString(CATEGORY_NAME)
            categoryId = it.getString(CATEGORY_ID) ?: "all"
            isForceReload = it.getBoolean(FORCE_RELOAD,false)
        }

        threadItemListView?.let {
            it.layoutManager = GridLayoutManager(requireContext(), 3)
            threadItemListAdapter = ForumThreadItemListAdapter(requireContext())
            it.adapter = threadItemListAdapter
            it.addItemDecoration(GridSpaceDecoration(5))
        }

        categoryName?.let {
            // Names that match none of these keep DEFAULT_THREAD_LIST and the adapter's default
            // info text type.
            when (it) {
                "最近回复" -> {
                    itemListType = ThreadItemListTYpe.REPLY_THREAD_LIST
                    threadItemListAdapter.setInfoTextType(ForumThreadItemListAdapter.ItemInfoTYpe.REPLY_INFO_TYPE)
                }
                "我的收藏" -> {
                    itemListType = ThreadItemListTYpe.FAVOR_THREAD_LIST
                    threadItemListAdapter.setInfoTextType(ForumThreadItemListAdapter.ItemInfoTYpe.FAVOR_INFO_TYPE)
                }
                "我发布的" -> {
                    itemListType = ThreadItemListTYpe.PUBLISH_THREAD_LIST
                    threadItemListAdapter.setInfoTextType(ForumThreadItemListAdapter.ItemInfoTYpe.PUBLISH_INFO_TYPE)
                }
            }
        }

        refresh?.let {
            it.visibility = View.VISIBLE
            // Pull-to-refresh restarts at page 1, so the success handler clears the adapter before
            // adding items.
            it.setOnRefreshListener {
                pageNum = 1
                getForumThreadList()
            }
            it.setOnLoadMoreListener {
                // The page number is advanced before the request is sent, and stepped back if it
                // fails. The response handler treats this as an append because pageNum is not 1.
                pageNum++
                getForumThreadList()
            }
        }

        // Initial load uses the current pageNum, which is 1 on a new view because onDestroyView
        // resets it.
        getForumThreadList()
    }

    companion object {
        private const val TAG = "ForumThreadListFragment"
        private const val CATEGORY_NAME = "categoryName"
        private const val CATEGORY_ID = "categoryId"
        private const val FORCE_RELOAD = "isForceReload"
        /**
         * Public; names the preferences file and is the prefix of the per-user key written when a
         * favorites page returns items.
         */
        const val HAS_FAVOR_LIST = "has_forum_favor_list"

        /**
         * Leaves categoryId and isForceReload out, so initView falls back to "all" and false.
         */
        fun newInstance(categoryName: String): Fragment {
            val fragment = ForumThreadListFragment()
            val bundle = Bundle().apply {
                putString(CATEGORY_NAME, categoryName)
            }
            fragment.arguments = bundle

            return fragment
        }

        /**
         * Leaves categoryId out, so category requests use "all".
         */
        fun newInstance(categoryName: String, isForceReload:Boolean): Fragment {
            val fragment = ForumThreadListFragment()
            val bundle = Bundle().apply {
                putString(CATEGORY_NAME, categoryName)
                putBoolean(FORCE_RELOAD, isForceReload)
            }
            fragment.arguments = bundle

            return fragment
        }

        fun newInstance(categoryName: String, categoryId: String, isForceReload:Boolean): Fragment {
            val fragment = ForumThreadListFragment()
            val bundle = Bundle().apply {
                putString(CATEGORY_NAME, categoryName)
                putString(CATEGORY_ID, categoryId)
                putBoolean(FORCE_RELOAD, isForceReload)
            }
            fragment.arguments = bundle

            return fragment
        }
    }

    enum class ThreadItemListTYpe {
        DEFAULT_THREAD_LIST, PUBLISH_THREAD_LIST, FAVOR_THREAD_LIST, REPLY_THREAD_LIST
    }

    /**
     * Page to request next, starting at 1. Paths that rebuild the list set it to 1 first, load
     * more increments it, and onError can decrement it.
     */
    private var pageNum: Int = 1

    /**
     * Chooses the request by category name; each branch reads pageNum to decide which page to
     * fetch.
     */
    private fun getForumThreadList() {
        when (categoryName) {
            "最近回复" -> {
                getMyRepliedThreadList()
            }
            "我的收藏" -> {
                getMyForumFavorList()
            }
            "我发布的" -> {
                getMyPublishedThreadList()
            }
            else -> {
                getCategoryThreadList()
            }
        }
    }

    fun getCategoryThreadList() {
        var id = categoryId
        // An id of "0" is sent as "all", the same value used when no id was given.
        if (categoryId == "0") {
            id = "all"
        }

        // Captured so onError can tell whether pageNum still holds the page that failed. Example:
        // load more moves pageNum from 2 to 3. If that request fails and nothing else changed
        // pageNum, it drops back to 2, and the next load more asks for 3 again. If a refresh set
        // pageNum to 1 meanwhile, it is left at 1.
        val requestPage = pageNum
        DiscuzAPI.getForumCategoryThreadList(context, 25, "duanju_classification", pageNum, id, object : ForumCallback<List<ForumThreadInfo>> {
            override fun onSuccess(dataList: List<ForumThreadInfo>?, others: ForumOthers?) {

                ElretoLog.d(TAG, "request success, dataList size = ${dataList?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                CommonThread.runOnUiThread {
                    // pageNum is read when this block runs, not when the request was sent; page 1
                    // replaces the list, later pages append.
                    if (pageNum == 1) {
                        threadItemListAdapter.clear()
                    }

                    dataList?.apply {
                        threadItemListAdapter.addData(this)
                    }

                    statusLayout?.let {
                        // An empty adapter shows the empty state with no retry action. A non-empty
                        // adapter hides the status layout only if it is showing.
                        if (threadItemListAdapter.itemCount == 0) {
                            it.show()
                            it.setIcon(R.drawable.status_empty)
                            it.setHint("暂时没有该类型的内容")
                            it.setOnRetryListener(null)
                        } else if (it.isShow) {
                            it.hide()
                        }
                    }
                }
            }

            override fun onError(error: ForumError) {
                ElretoLog.d(TAG, "request failed, code = $error")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                // Pages above 1 only, so a failed first page leaves pageNum at 1.
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }

        })
    }

    fun getMyPublishedThreadList() {
        val uid = LoginActivity.getUid()

        val requestPage = pageNum
        // A null uid is sent as 0; "thread" and "me" select the user's own threads here, as
        // opposed to "reply" in getMyRepliedThreadList.
        DiscuzAPI.getMySpaceThreads(context,"thread", "me", uid?.toInt() ?: 0,  pageNum, object : ForumCallback<List<ForumThreadInfo>> {
            override fun onSuccess(dataList: List<ForumThreadInfo>?, others: ForumOthers?) {
                ElretoLog.d(TAG, "request success, dataList size = ${dataList?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                CommonThread.runOnUiThread {
                    if (pageNum == 1) {
                        threadItemListAdapter.clear()
                    }

                    dataList?.apply {
                        threadItemListAdapter.addData(this)
                    }
                    statusLayout?.let {
                        if (threadItemListAdapter.itemCount == 0) {
                            it.show()
                            it.setIcon(R.drawable.status_empty)
                            it.setHint("暂时没有发布的内容")
                            it.setOnRetryListener(null)
                        } else if (it.isShow) {
                            it.hide()
                        }
                    }
                }
            }

            override fun onError(error: ForumError) {
                ElretoLog.d(TAG, "request failed, code = $error")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }
        })
    }
    /**
     * The preferences file is named by HAS_FAVOR_LIST. The first access needs the fragment
     * attached, because requireContext throws otherwise; the favorites callback checks for it.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        requireContext().getSharedPreferences(HAS_FAVOR_LIST, Context.MODE_PRIVATE)
    }

    fun getMyForumFavorList() {
        val uid = LoginActivity.getUid()

        val requestPage = pageNum
        // Unlike the other requests, this passes requireContext, so calling it while the fragment
        // is detached throws.
        DiscuzAPI.getFavThreads(requireContext(), uid?.toInt() ?: 0, pageNum, object : ForumCallback<List<ForumFavorInfo>> {
            override fun onSuccess(dataList: List<ForumFavorInfo>?, others: ForumOthers?) {
                ElretoLog.d(TAG, "request success, dataList size = ${dataList?.size}")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                CommonThread.runOnUiThread {
                    if (pageNum == 1) {
                        threadItemListAdapter.clear()
                    }

                    dataList?.apply {
                        // The flag is written only when this page has at least one item and the
                        // fragment is attached. The key is HAS_FAVOR_LIST followed by the uid,
                        // e.g. "has_forum_favor_list42" for uid 42. Nothing here sets it back to
                        // false.
                        if (size >= 1 && context != null) {
                            val uid = LoginActivity.getUid()
                            sharedPreferences.edit().putBoolean(HAS_FAVOR_LIST + (uid ?: ""), true).apply()
                        }
                        threadItemListAdapter.addData(this)

                        // In this request the status layout is updated inside the dataList block,
                        // so a null list leaves it as it was.
                        statusLayout?.let {
                            if (threadItemListAdapter.itemCount == 0) {
                                it.show()
                                it.setIcon(R.drawable.status_empty)
                                it.setHint("暂时没有收藏的内容")
                                it.setOnRetryListener(null)
                            } else if (it.isShow) {
                                it.hide()
                            }
                        }
                    }
                }
            }

            override fun onError(error: ForumError) {
                ElretoLog.d(TAG, "request failed, code = $error")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }
        })
    }

    fun getMyRepliedThreadList() {
        val uid = LoginActivity.getUid()

        val requestPage = pageNum
        DiscuzAPI.getMySpaceThreads(context,"reply", "me", uid?.toInt() ?: 0, pageNum, object : ForumCallback<List<ForumThreadInfo>> {
            override fun onSuccess(dataList: List<ForumThreadInfo>?, others: ForumOthers?) {
                ElretoLog.d(TAG, "request success, dataList size = ${dataList?.size}")
                // Exceptions thrown while finishing the refresh layout or handing the block to
                // CommonThread are logged with their message instead of reaching the caller of
                // onSuccess.
                try {
                    refresh?.finishRefresh()
                    refresh?.finishLoadMore()
                    CommonThread.runOnUiThread {
                        if (pageNum == 1) {
                            threadItemListAdapter.clear()
                        }

                        dataList?.apply {
                            threadItemListAdapter.addData(this)
                        }

                        statusLayout?.let {
                            if (threadItemListAdapter.itemCount == 0) {
                                it.show()
                                it.setIcon(R.drawable.status_empty)
                                it.setHint("暂时没有回复的内容")
                                it.setOnRetryListener(null)
                            } else if (it.isShow) {
                                it.hide()
                            }
                        }
                    }
                }catch (e:java.lang.Exception) {
                    ElretoLog.d(e.message)
                }
            }

            override fun onError(error: ForumError) {
                ElretoLog.d(TAG, "request failed, code = $error")
                refresh?.finishRefresh()
                refresh?.finishLoadMore()
                if (requestPage > 1 && requestPage == pageNum) pageNum -= 1
            }
        })
    }

    /**
     * Only stores the page; nothing is fetched until the next refresh, load more or
     * updateDramaList call.
     */
    fun setCurrPageNum(pageNum: Int) {
        this.pageNum = pageNum
    }

    override fun onResume() {
        super.onResume()
        // Skipped until the SDK has started, because setup and the adapter come from init, which
        // also waits for it.
        if(DJXSdk.isStartSuccess()) {
            // Reloads only for fragments created with isForceReload true, from page 1.
            if (isForceReload) {
                pageNum = 1
                getForumThreadList()
            }
        }
    }

    private fun onForumThreadPublishEvent(event: ForumThreadPublishEvent) {
        // The event's contents are not used; any publish event reloads the published list from
        // page 1.
        pageNum = 1
        getMyPublishedThreadList()
    }

    private fun onForumFavorEvent(event: ForumFavorEvent) {
        // Any favor event reloads the favorites from page 1, which also refreshes the per-user
        // flag when items come back.
        pageNum = 1
        getMyForumFavorList()
    }

    private fun onForumThreadReplyEvent(event: ForumThreadReplyEvent) {
        // Any reply event reloads the replied list from page 1.
        pageNum = 1
        getMyRepliedThreadList()
    }

    private fun onDJXLoginEvent(event: DJXLoginEvent) {
        // Only a successful login reloads, and only in the three personal lists; category lists
        // keep their data.
        if(event.isDJXSuccess) {
            when (categoryName) {
                "我发布的" -> {
                    pageNum = 1
                    getMyPublishedThreadList()
                }
                "我的收藏" -> {
                    pageNum = 1
                    getMyForumFavorList()
                }
                "最近回复" -> {
                    pageNum = 1
                    getMyRepliedThreadList()
                }
            }
        }

    }

    private fun onDJXLogoutEvent(event: DJXLogoutEvent) {
        // Mirrors the login handler, so after a successful logout the personal lists are reloaded
        // from page 1 with the uid LoginActivity then returns.
        if(event.isDJXSuccess) {
            when (categoryName) {
                "我发布的" -> {
                    pageNum = 1
                    getMyPublishedThreadList()
                }
                "我的收藏" -> {
                    pageNum = 1
                    getMyForumFavorList()
                }
                "最近回复" -> {
                    pageNum = 1
                    getMyRepliedThreadList()
                }
            }
        }

    }


    /**
     * Requests the current pageNum without resetting it. On page 1 the list is replaced; on page
     * 3, page 3 is fetched again and appended.
     */
    fun updateDramaList() {
        getForumThreadList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both lets the next view run init again and start from page 1.
        isInited = false
        pageNum = 1
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener lives until here, so bus events can arrive between onDestroyView and
        // onDestroy. View lookups then return null.
        Bus.getInstance().removeListener(listener)
    }
}
