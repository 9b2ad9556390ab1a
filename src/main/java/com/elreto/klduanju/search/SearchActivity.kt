/*
 * Drives a search entry screen. Typed text is kept in keyWord, and a keyboard search, done or
 * Enter action or the search button checks it, records it in history and opens
 * SearchResultActivity with it under KEY_WORD. History is a string set in private
 * SharedPreferences. It is read into historyList, shown in a two-column grid and can be wiped
 * through a confirmation dialog. A three-column recommendation grid is filled from the drama SDK
 * or from a forum category, depending on recommendContentType. onResume reloads history and
 * rebuilds the recommendation grid each time the screen returns.
 */
package com.elreto.klduanju.search

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.drama.DramaCustomDetailActivity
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
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.GridSpaceDecoration
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.hjq.bar.TitleBar
import com.hjq.shape.view.ShapeEditText

class SearchActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SearchActivity"
        /**
         * KEY_WORD is the only extra put on the intent that opens the result screen.
         */
        const val KEY_WORD = "key_word"
    }

    private val searchTitleBar: TitleBar by lazy { findViewById(R.id.search_title_bar) }
    /**
     * Nullable, and every use goes through a safe call, so if the view is absent the focus,
     * watcher and editor-action setup are all skipped.
     */
    private val inputContent: ShapeEditText? by lazy { findViewById(R.id.input_content) }
    private val clearInputButton: ImageView by lazy { findViewById(R.id.btn_clear_input) }
    private val searchButton: TextView by lazy { findViewById(R.id.btn_search_main) }
    /**
     * Holds the cleaned current input. The text watcher writes it and each submit path cleans it
     * again, and it is the only value sent to history or the result screen.
     */
    private var keyWord: String = ""

    /**
     * Used both as the preferences file name and as the key of the string set stored inside that
     * file.
     */
    private val historyKey = "search_history"
    private val sharedPreferences by lazy { getSharedPreferences(historyKey, Context.MODE_PRIVATE) }
    private val searchHistoryLayout: LinearLayout by lazy { findViewById(R.id.search_history_record_layout) }
    private val rvHistory: RecyclerView by lazy { findViewById(R.id.search_history_records) }
    private val btnClearHistory: TextView by lazy { findViewById(R.id.search_clear_history) }
    private lateinit var historyAdapter: SearchHistoryAdapter
    /**
     * Replaced, not mutated, by getSearchHistory in onCreate and on every resume.
     */
    private var historyList: MutableList<String> = mutableListOf()

    private val recommendListLayout: LinearLayout by lazy { findViewById(R.id.search_recommend_layout)}
    private val btnRefreshRecommend: TextView by lazy { findViewById(R.id.search_refresh_recommend) }
    private val recommendListView: RecyclerView by lazy { findViewById(R.id.search_recommend_list) }

    /**
     * Selects the branch in initRecommendListView and getRecommendItemList. Any value other than
     * "drama" or "thread" leaves the grid without an adapter and makes no request.
     */
    private var recommendContentType = "drama"
    /**
     * Nothing here changes it, so the refresh button always asks for the same page.
     */
    private var recommendPage = 1
    /**
     * Used both as the drama page size and as the number of threads kept by getRandomItems.
     */
    private var recommendItemNum: Int = 6
    private lateinit var recommendDramaItemListAdapter: DramaItemListAdapter
    private lateinit var recommendThreadListAdapter: ForumThreadItemListAdapter

    private var isInited = false
    /**
     * Reacts only to a successful DJXStartEvent. With the isInited guard, init's body runs at most
     * once, whether the SDK had already started by onCreate or finishes starting later.
     */
    private val function = IBusListener { e ->
        if (e is DJXStartEvent) {
            if (e.isSuccess) {
                init()
            }
        }
    }

    private fun init() {
        if (isInited) {
            return
        }
        isInited = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drama_activity_search)

        // Registered before the isStartSuccess check so that a start completing afterwards still
        // reaches init(). It is removed in onDestroy.
        Bus.getInstance().addListener(function)
        if (DJXSdk.isStartSuccess()) {
            init()
        }

        searchTitleBar.leftView.setOnClickListener { finish() }

        // 获取历史记录
        historyList = getSearchHistory()
        // The adapter gets historyList once here. Later refreshes go through updateData and
        // clearData instead of a new adapter.
        historyAdapter = SearchHistoryAdapter(this, historyList)
        rvHistory.layoutManager = GridLayoutManager(this, 2)
        rvHistory.adapter = historyAdapter
        if (historyList.isNotEmpty()) {
            searchHistoryLayout.visibility = View.VISIBLE
        } else {
            searchHistoryLayout.visibility = View.GONE
        }

        // In the dialog, the disagree listener (the button titled with the clear text) does the
        // clearing and hides the section. The agree listener only dismisses.
        btnClearHistory.setOnClickListener {
            val customItem = CustomDialog.CustomItem()
            customItem.title = "清空搜索记录"
            customItem.subTitle = "请确认是否清空所有搜索历史记录"
            customItem.cancelTitle = "立即清空"
            customItem.ensureTitle = "忽略"
            val customDialog = CustomDialog(this, customItem)
            customDialog.setDisagreeListener {
                clearSearchHistory()
                searchHistoryLayout.visibility = View.GONE
                customDialog.dismiss()
            }
            customDialog.setAgreeListener {
                customDialog.dismiss()
            }
            customDialog.show()
        }

        // 获取系统输入框焦点
        inputContent?.let {
            it.requestFocus()
            // Posting on the view defers the request by 100 ms, because showSoftInput tends to be
            // ignored before the view's window has focus. SHOW_IMPLICIT lets the system decline.
            it.postDelayed({
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
            }, 100)
        }
        // 设置输入框监听
        inputContent?.let {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Non-empty text is cleaned on every change. Empty text hides the clear button as
                // INVISIBLE, keeping its layout space, and resets keyWord to "", so a submit after
                // clearing hits the blank check.
                override fun afterTextChanged(s: Editable?) {
                    if(!s.isNullOrEmpty()) {
                        clearInputButton.visibility = View.VISIBLE
                        keyWord = AppUtil.removeNonDesiredChars(s.toString())
                    } else {
                        clearInputButton.visibility = View.INVISIBLE
                        keyWord = ""
                    }
                }
            })
        }
        // 设置提交按钮监听
        inputContent?.setOnEditorActionListener(object : OnEditorActionListener {
            // Returns true only for IME_ACTION_SEARCH, IME_ACTION_DONE or an Enter key-down, and
            // false otherwise so default handling runs. The submit branch mirrors the search
            // button, so validation changes must be made in both places.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // 判断actionId是否是软键盘的提交操作（IME_ACTION_SEARCH),
                // event非空且是回车事件，通常回车事件的actionId为EditorInfo.IME_ACTION_UNSPECIFIED
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // 获取输入框中的文本
                    keyWord = AppUtil.removeNonDesiredChars(keyWord)

                    // isBlank also rejects whitespace-only input, e.g. "   " shows the prompt and
                    // neither saves history nor opens a screen.
                    if(keyWord.isBlank()) {
                        Toast.makeText(this@SearchActivity, "请输入要搜索的内容", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@SearchActivity, "开始搜索", Toast.LENGTH_LONG).show()
                        addSearchQueryToHistory(keyWord)
                        val intent = Intent(this@SearchActivity, SearchResultActivity::class.java)
                        intent.putExtra(KEY_WORD, keyWord)
                        startActivity(intent)
                    }
                    return true // 表示事件已处理
                }
                return false // 表示事件未处理
            }
        })

        // Follows the same path as the keyboard action: clean again, reject blank, save to
        // history, then launch the result screen.
        searchButton.setOnClickListener {
            keyWord = AppUtil.removeNonDesiredChars(keyWord)

            if (keyWord.isBlank()) {
                Toast.makeText(this@SearchActivity, "请输入要搜索的内容", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@SearchActivity, "开始搜索", Toast.LENGTH_LONG).show()
                // 保存搜索记录
                addSearchQueryToHistory(keyWord)
                // 跳转到搜索界面
                val intent = Intent(this@SearchActivity, SearchResultActivity::class.java)
                intent.putExtra(KEY_WORD, keyWord)
                startActivity(intent)
            }
        }
        clearInputButton.setOnClickListener {
            // Setting "" fires afterTextChanged, which hides this button and resets keyWord.
            inputContent?.setText("")
        }

        initRecommendListView()
    }

    /**
     * Runs from onCreate and again on every onResume. Each run creates a fresh adapter, rebinds
     * the refresh listener and issues a new request for recommendPage.
     */
    private fun initRecommendListView() {
        // 设置推荐列表内容
        if(recommendContentType == "drama") {
            recommendListView.layoutManager = GridLayoutManager(this, 3)
            recommendDramaItemListAdapter = DramaItemListAdapter(this)
            recommendDramaItemListAdapter.itemClickListener = object : DramaItemListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, index: Int, drama: DJXDrama) {
                    playDrama(this@SearchActivity, drama)
                }
            }
            recommendListView.adapter = recommendDramaItemListAdapter
            // The count check keeps repeated calls from stacking another spacing decoration on the
            // same RecyclerView.
            if (recommendListView.itemDecorationCount == 0) recommendListView.addItemDecoration(GridSpaceDecoration(5))
        } else if(recommendContentType == "thread") {
            recommendListView.layoutManager = GridLayoutManager(this, 3)
            recommendThreadListAdapter = ForumThreadItemListAdapter(this)
            recommendListView.adapter = recommendThreadListAdapter
            if (recommendListView.itemDecorationCount == 0) recommendListView.addItemDecoration(GridSpaceDecoration(5))
        }

        getRecommendItemList(recommendPage)
        btnRefreshRecommend.setOnClickListener {
            getRecommendItemList(recommendPage)
        }
    }

    /**
     * Dispatches on recommendContentType, and unknown values do nothing.
     */
    private fun getRecommendItemList(pageNum: Int) {
        if(recommendContentType == "drama") {
            getRecommendDramaList(pageNum)
        } else if(recommendContentType == "thread") {
            getRecommendThreadList(pageNum)
        }
    }

    private fun getRecommendThreadList(pageNum: Int) {
        try {
            // Arguments are passed through as given. Whatever page comes back is cut down to
            // recommendItemNum random threads before display.
            DiscuzAPI.getForumCategoryThreadList(this, 25, "duanju_classification", pageNum, "all", object : ForumCallback<List<ForumThreadInfo>> {
                override fun onSuccess(dataList: List<ForumThreadInfo>?, others: ForumOthers?) {
                    ElretoLog.d(TAG, "request success, drama size = ${dataList?.size}")
                    // Success UI changes are posted to the main thread. A null list leaves the
                    // grid and the section's visibility as they were.
                    CommonThread.runOnUiThread {
                        if (dataList != null) {
                            recommendListLayout.visibility = View.VISIBLE
                            recommendThreadListAdapter.clear()
                            // clear comes before addData, so each refresh replaces the grid rather
                            // than appending to it.
                            recommendThreadListAdapter.addData(getRandomItems(dataList, recommendItemNum))
                        }
                    }
                }
                override fun onError(error: ForumError) {
                    Toast.makeText(this@SearchActivity, "获取猜你想搜列表失败", Toast.LENGTH_SHORT).show()
                    ElretoLog.d(TAG, "request failed, code = ${error.msg}")
                    recommendListLayout.visibility = View.GONE
                }
            })
        } catch (e: Exception) {
            // Only the message is logged, and the recommendation section keeps its current
            // visibility.
            ElretoLog.d(TAG, "${e.message}")
        }
    }

    private fun getRecommendDramaList(pageNum: Int) {
        try {
            // If the SDK has not started, the section is hidden and no request is made. A later
            // successful start does not refill it here, only the next onResume does.
            if (DJXSdk.isStartSuccess()) {
                DJXSdk.service().requestAllDramaByRecommend(
                    pageNum,
                    recommendItemNum,
                    object : IDJXService.IDJXCallback<List<DJXDrama>>{
                        override fun onError(error: DJXError?) {
                            Toast.makeText(this@SearchActivity, "获取猜你想搜短剧列表失败", Toast.LENGTH_SHORT).show()
                            ElretoLog.d(TAG, "request failed, code = ${error}")
                            recommendListLayout.visibility = View.GONE
                        }

                        // The page is requested with recommendItemNum as its size, so it is shown
                        // as received without random picking, replacing earlier items.
                        override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                            ElretoLog.d(TAG, "request success, drama size = ${dataList?.size}")
                            dataList?.let {
                                recommendListLayout.visibility = View.VISIBLE
                                recommendDramaItemListAdapter.clear()
                                recommendDramaItemListAdapter.addData(dataList)
                            }
                        }
                    }
                )
            } else {
                recommendListLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            ElretoLog.d(TAG, "${e.message}")
        }
    }

    /**
     * Hands the drama over through static fields on DramaCustomDetailActivity rather than intent
     * extras, so they must be set before startActivity. A null currDrama throws at the groupId
     * read after the statics are assigned. The catch logs it and no screen opens.
     */
    private fun playDrama(context: Context, currDrama: DJXDrama?) {
        try {
            val dramaPlayer = Intent(context, DramaCustomDetailActivity::class.java)
            DramaCustomDetailActivity.outerDrama = currDrama
            DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
            // 隐藏续集半屏
            dramaPlayer.putExtra("key_drama_hide_reward_dialog", true)
            // 关闭连续解锁
            dramaPlayer.putExtra("key_drama_enable_continues_unlock", false)
            // 设置GID
            dramaPlayer.putExtra("from_gid", currDrama!!.groupId)
            // 展示信息流广告
            dramaPlayer.putExtra("key_drama_enable_infinity", true)
            dramaPlayer.putExtra("key_drama_insert_draw_ad", true)
            // The insert-ad configuration is derived from the drama's episode total.
            dramaPlayer.putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(currDrama!!.total))

            context.startActivity(dramaPlayer)
        } catch (e: Exception) {
            ElretoLog.d(TAG, "${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        // historyAdapter is lateinit. This relies on onCreate having assigned it, which the
        // activity lifecycle order guarantees.
        historyAdapter.clearData()
        // loadSearchHistory only ever makes the section visible. An empty history leaves whatever
        // visibility was set earlier.
        loadSearchHistory()
        initRecommendListView()
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(function)
    }

    /**
     * Reads the stored set, cleans the query once more and puts it at index 0, removing an equal
     * entry first so it is not duplicated. It then saves and pushes the list to the adapter.
     * Saving turns the list into a sorted set, so entries read back later come in natural string
     * order.
     */
    private fun addSearchQueryToHistory(query: String) {
        val history = getSearchHistory()
        val trimmedQuery = AppUtil.removeNonDesiredChars(query)

        if (!history.contains(trimmedQuery)) {
            // 将query添加到开头
            history.add(0, trimmedQuery)
        } else {
            // 否则，将query调整到0位置
            history.remove(trimmedQuery)
            history.add(0, trimmedQuery)
        }

        saveSearchHistory(history)
        historyAdapter.updateData(history)
    }

    private fun getSearchHistory(): MutableList<String> {
        // The returned set is not modified. It is copied into a sorted set and then a list, e.g.
        // {"b","a"} becomes ["a","b"], and a null result falls back to an empty list.
        val historySet = sharedPreferences.getStringSet(historyKey, mutableSetOf())
        return historySet?.toSortedSet()?.toMutableList() ?: mutableListOf()
    }

    private fun saveSearchHistory(history: List<String>) {
        val editor = sharedPreferences.edit()
        // apply writes to disk asynchronously, but the in-memory preferences reflect the change at
        // once for the next getSearchHistory.
        editor.putStringSet(historyKey, history.toSortedSet())
        editor.apply()
        editor.apply()
    }

    private fun clearSearchHistory() {
        val editor = sharedPreferences.edit()
        // Removing the key empties storage. The adapter is cleared as well, but the historyList
        // field keeps its old contents until the next load.
        editor.remove(historyKey)
        editor.apply()
        editor.apply()

        historyAdapter.clearData()
    }

    private fun loadSearchHistory() {
        historyList = getSearchHistory()
        if (historyList.isNotEmpty()) {
            searchHistoryLayout.visibility = View.VISIBLE
        }

        historyAdapter.updateData(historyList)
    }

    /**
     * If the list is no longer than selectedItemNum, every item is kept in order. Otherwise a
     * shuffled copy is cut to that count, e.g. 25 threads with 6 requested gives 6 random ones,
     * while 4 threads give all 4. Each call returns a new list, so refreshing can show a different
     * selection from the same page.
     */
    fun getRandomItems(dataList: List<ForumThreadInfo>, selectedItemNum: Int): List<ForumThreadInfo> {
        return if (dataList.size <= selectedItemNum) {
            dataList.toMutableList()
        } else {
            dataList.shuffled().take(selectedItemNum).toMutableList()
        }
    }
}
