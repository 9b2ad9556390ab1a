/*
 * Searches short dramas through the DJX SDK, or forum threads through DiscuzAPI, by keyword, and
 * shows the results in a three-column grid with pull-to-refresh and load-more paging. Setup waits
 * for the SDK: onCreate calls init at once if the SDK has already started, and otherwise the bus
 * listener calls it when a successful start event arrives. The text watcher, the buttons, the
 * refresh listeners and the search callbacks all read and change the shared keyWord and pageNum
 * fields. Each search that gets past the blank check is saved to a SharedPreferences string set.
 */
package com.elreto.klduanju.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.drama.adapter.DramaItemListAdapter
import com.elreto.klduanju.forum.adapter.ForumThreadItemListAdapter
import com.elreto.klduanju.forum.model.ForumCallback
import com.elreto.klduanju.forum.model.ForumError
import com.elreto.klduanju.forum.model.ForumOthers
import com.elreto.klduanju.forum.model.ForumThreadInfo
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.GridSpaceDecoration
import com.elreto.klduanju.views.StatusLayout
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.hjq.bar.TitleBar
import com.hjq.shape.view.ShapeEditText
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchResultActivity : AppCompatActivity() {
    private val searchTitleBar by lazy { findViewById<TitleBar>(R.id.search_title_bar) }
    private val inputContent by lazy { findViewById<ShapeEditText?>(R.id.input_content) }
    private val clearInputButton by lazy { findViewById<ImageView>(R.id.btn_clear_input) }
    private val searchButton by lazy { findViewById<TextView>(R.id.btn_search_main) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout?>(R.id.refresh) }
    private val statusLayout by lazy { findViewById<StatusLayout?>(R.id.status_layout) }
    private val dramaItemList by lazy { findViewById<RecyclerView?>(R.id.dj_list) }
    /**
     * Only the adapter that matches contentType is created in init, so touching the other lateinit
     * adapter would throw UninitializedPropertyAccessException.
     */
    private lateinit var dramaItemListAdapter: DramaItemListAdapter
    /**
     * This uses the same view id as dramaItemList, so both fields resolve to one RecyclerView, and
     * init gives it exactly one adapter, chosen by contentType.
     */
    private val threadItemList by lazy { findViewById<RecyclerView?>(R.id.dj_list) }
    private lateinit var threadItemListAdapter: ForumThreadItemListAdapter
    /**
     * This decides which adapter init creates and which search searchContentByKeyword runs; values
     * other than "drama" or "thread" match neither branch.
     */
    private var contentType = "drama"
    private val supportedContentType = listOf("drama", "thread")
    private var keyWord = ""
    /**
     * The page number starts at 1. A new query, the search button or pull-to-refresh resets it to
     * 1, load-more increments it, and a failed load-more rolls it back.
     */
    private var pageNum = 1

    /**
     * init can be reached from both onCreate and the bus listener, so this flag stops it from
     * adding listeners and item decorations a second time.
     */
    private var isInited = false
    /**
     * This holds the pending debounced search; it is cancelled on each new keystroke and in
     * onDestroy.
     */
    private var searchJob: Job? = null
    private val historyKey = "search_history"
    private val sharedPreferences by lazy { getSharedPreferences(historyKey, MODE_PRIVATE) }

    /**
     * The listener is registered in onCreate and removed in onDestroy, so a start event can only
     * trigger init while the activity is alive.
     */
    private val function = IBusListener { event ->
        when (event) {
            is DJXStartEvent -> {
                if (event.isSuccess) {
                    init()
                }
            }
        }
    }

    companion object {
        private const val TAG = "SearchResultActivity"
        const val KEY_WORD = "key_word"
        /**
         * A null keyWord is allowed; init falls back to the default keyword string resource.
         */
        fun start(context: Context, keyWord: String?) {
            Intent(context, SearchResultActivity::class.java).also { intent ->
                intent.putExtra(KEY_WORD, keyWord)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context such as an Application or a Service.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drama_activity_search_result)
        searchTitleBar.leftView.setOnClickListener {
            finish()
        }
        // The listener is registered before the start check, so a start that completes after this
        // point still reaches init through a DJXStartEvent.
        Bus.getInstance().addListener(function)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(function)
        searchJob?.cancel()
    }

    private fun init() {
        if (isInited) {
            return
        }
        // The keyword comes from the launch intent, or from the default string resource when the
        // extra is missing.
        keyWord = intent.getStringExtra(KEY_WORD) ?: resources.getString(R.string.search_default_keyword)

        inputContent?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Each non-empty edit cancels the previous job and schedules a new one, so typing "a",
            // "ab", "abc" within 500 ms runs only one search, for "abc". Clearing the field hides
            // the clear button and schedules no search.
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    clearInputButton.visibility = View.VISIBLE
                    keyWord = AppUtil.removeNonDesiredChars(s.toString())
                    pageNum = 1
                    searchJob?.cancel()
                    // Debounce: search only after input has settled
                    searchJob = CoroutineScope(Dispatchers.Main).launch {
                        delay(500)
                        searchContentByKeyword()
                    }
                } else {
                    clearInputButton.visibility = View.INVISIBLE
                    keyWord = ""
                }
            }
        })
        // The search runs on the IME search or done actions, and on a hardware Enter key-down;
        // returning true consumes the event.
        inputContent?.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                searchContentByKeyword()
                true
            } else {
                false
            }
        }
        // The watcher is already attached, so this setText fires afterTextChanged and schedules
        // the first debounced search for the initial keyword, unless that keyword is empty.
        inputContent?.let {
            it.setText(keyWord)
            // This puts the cursor at the end of the prefilled keyword.
            it.setSelection(keyWord.length)
        }
        searchButton.setOnClickListener {
            // keyWord here is the value last set by the watcher; searchContentByKeyword reads the
            // field text again and runs the blank check again.
            if (keyWord.isBlank()) {
                Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            } else {
                Toast.makeText(this, "开始搜索", Toast.LENGTH_LONG).show()
            }
            pageNum = 1
            searchContentByKeyword()
        }
        clearInputButton.setOnClickListener {
            inputContent?.setText("")
        }
        if (contentType == "drama") {
            dramaItemList?.let {
                // Both adapters use the same three-column grid with 5 spacing between items.
                it.layoutManager = GridLayoutManager(this, 3)
                dramaItemListAdapter = DramaItemListAdapter(this)
                it.adapter = dramaItemListAdapter
                it.addItemDecoration(GridSpaceDecoration(5))
            }
        } else if (contentType == "thread") {
            threadItemList?.let {
                it.layoutManager = GridLayoutManager(this, 3)
                threadItemListAdapter = ForumThreadItemListAdapter(this)
                it.adapter = threadItemListAdapter
                it.addItemDecoration(GridSpaceDecoration(5))
            }
        }
        refreshLayout?.setOnRefreshListener {
            pageNum = 1
            searchContentByKeyword()
        }
        refreshLayout?.setOnLoadMoreListener {
            // For example, after loading page 1, pulling up requests page 2; if page 2 fails, the
            // error callback sets pageNum back to 1.
            pageNum += 1
            searchContentByKeyword()
        }
        isInited = true
    }

    /**
     * This does the same steps as searchContentByKeyword, but it always searches dramas, whatever
     * contentType is.
     */
    private fun searchDramaByKeyword() {
        inputContent?.let {
            keyWord = it.text.toString()
        }
        keyWord = AppUtil.removeNonDesiredChars(keyWord)
        if (keyWord.isBlank()) {
            Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_LONG).show()
            return
        }
        addSearchQueryToHistory(keyWord)
        searchDramaByKeyword(keyWord, pageNum)
    }

    /**
     * This reads the current field text, strips unwanted characters, rejects blank input with a
     * toast, records the query in history, and then sends the request with the current pageNum to
     * the backend chosen by contentType.
     */
    private fun searchContentByKeyword() {
        inputContent?.let {
            keyWord = it.text.toString()
        }
        keyWord = AppUtil.removeNonDesiredChars(keyWord)
        if (keyWord.isBlank()) {
            Toast.makeText(this, "请输入要搜索的内容", Toast.LENGTH_LONG).show()
            return
        }
        addSearchQueryToHistory(keyWord)
        if (contentType == "drama") {
            searchDramaByKeyword(keyWord, pageNum)
        } else if (contentType == "thread") {
            searchForumThreadByKeyword(keyWord, pageNum)
        }
    }

    /**
     * 通过关键字搜索短剧列表
     */
    private fun searchDramaByKeyword(searchKeyword: String, searchPageNum: Int) {
        // Pages hold 20 items, and searchPageNum is captured so that the callback knows which page
        // it answers.
        DJXSdk.service().searchDrama(searchKeyword, true, searchPageNum, 20, object : IDJXService.IDJXCallback<List<DJXDrama?>> {
            override fun onError(error: DJXError) {
                ElretoLog.e(TAG, "获取短剧列表失败:$error")
                // This rolls back only the page this request incremented: if load-more moved
                // pageNum to 3 and page 3 fails, pageNum becomes 2, so the next load-more retries
                // page 3. If pageNum has since changed, for example reset to 1 by a refresh, it is
                // left alone.
                if (searchPageNum > 1 && pageNum == searchPageNum) pageNum -= 1
                // Both indicators are finished because the caller may have been either the refresh
                // listener or the load-more listener.
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }

            override fun onSuccess(dataList: List<DJXDrama?>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "获取短剧列表成功 : $dataList")
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
                // This reads the page that was requested. Page 1 replaces the list, and later pages
                // append to it.
                if (searchPageNum == 1) {
                    dramaItemListAdapter.clear()
                }
                dataList?.let {
                    dramaItemListAdapter.addData(it.filterNotNull())
                }
                statusLayout?.let { statusLayout ->
                    if (dramaItemListAdapter.getItemCount() == 0) {
                        statusLayout.show()
                        statusLayout.setIcon(R.drawable.status_empty)
                        statusLayout.setHint("空空如也")
                        statusLayout.setOnRetryListener(null)
                    } else if (statusLayout.isShow) {
                        statusLayout.hide()
                    }
                }
            }
        })
    }

    /**
     * 通过关键字搜索帖子列表
     */
    private fun searchForumThreadByKeyword(searchKeyword: String, searchPageNum: Int) {
        DiscuzAPI.searchForumThreads(
            this@SearchResultActivity,
            "all",
            searchKeyword,
            "dateline",
            "desc",
            "fulltext",
            pageNum,
            object : ForumCallback<List<ForumThreadInfo?>> {
                override fun onSuccess(dataList: List<ForumThreadInfo?>?, others: ForumOthers?) {
                    ElretoLog.d(TAG, "获取帖子列表成功 : $dataList.size")
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                    // The adapter and status-layout updates are posted through
                    // CommonThread.runOnUiThread, while the refresh indicators above are finished
                    // directly in the callback.
                    CommonThread.runOnUiThread {
                        if (searchPageNum == 1) {
                            threadItemListAdapter.clear()
                        }
                        dataList?.let {
                            threadItemListAdapter.addData(it.filterNotNull())
                        }
                        statusLayout?.let { statusLayout ->
                            if (threadItemListAdapter.itemCount == 0) {
                                statusLayout.show()
                                statusLayout.setIcon(R.drawable.status_empty)
                                statusLayout.setHint("空空如也")
                                statusLayout.setOnRetryListener(null)
                            } else if (statusLayout.isShow) {
                                statusLayout.hide()
                            }
                        }
                    }
                }

                override fun onError(error: ForumError) {
                    ElretoLog.e(TAG, "获取帖子列表失败:$error")
                    // This uses the same rollback rule as the drama error path, so a failed
                    // load-more can be retried on the same page.
                    if (searchPageNum > 1 && pageNum == searchPageNum) pageNum -= 1
                    refreshLayout?.finishRefresh()
                    refreshLayout?.finishLoadMore()
                }
            })
    }

    /**
     * The cleaned query is moved to index 0 of the list, whether or not it was already there, so
     * it never appears twice.
     */
    private fun addSearchQueryToHistory(query: String) {
        val searchHistory = getSearchHistory()
        val cleanQuery = AppUtil.removeNonDesiredChars(query)
        if (!searchHistory.contains(cleanQuery)) {
            searchHistory.add(0, cleanQuery)
        } else {
            // 如果记录已存在，将其提前
            searchHistory.remove(cleanQuery)
            searchHistory.add(0, cleanQuery)
        }
        saveSearchHistory(searchHistory)
    }

    private fun getSearchHistory(): MutableList<String> {
        // This returns an empty list when nothing is stored yet; the stored set comes back sorted
        // alphabetically.
        val historySet = sharedPreferences.getStringSet(historyKey, mutableSetOf())
        return historySet?.toSortedSet()?.toMutableList() ?: mutableListOf()
    }

    private fun saveSearchHistory(history: List<String>) {
        sharedPreferences.edit {
            // History is stored as a string set under historyKey, so each query is kept only once.
            putStringSet(historyKey, history.toSortedSet())
            apply()
        }
    }
}
