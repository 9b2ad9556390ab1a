/*
 * Shows the user's favorited dramas from the DJX SDK in a three-column grid, with pull-to-refresh
 * and an automatic reload after a detail screen reports a favor change. onCreate registers a bus
 * listener and calls init right away if the SDK has already started; otherwise a successful
 * DJXStartEvent triggers it later. initFavorListWidget fetches the favorites and installs a fresh
 * MyGridAdapter. Tapping a card re-requests that drama by id, then opens DramaCustomDetailActivity
 * for a result, passing the drama through its static fields. onActivityResult records whether
 * favorites changed, and the following onResume reloads once and clears that flag.
 */
package com.elreto.klduanju.drama

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DefaultDramaUnlockListener
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.bytedance.sdk.djx.core.business.view.loading.DJXDoubleColorBallAnimationView
import com.bytedance.sdk.djx.core.business.view.refresh.DJXRefreshLayout2
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams
import com.squareup.picasso.Picasso

class DramaMyFavorListActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DramaMyFavorListActivity"
    }

    /**
     * Written in onActivityResult and read in onResume. Android delivers the result before
     * resuming the activity, so the reload happens on the same return from the detail screen.
     */
    private var isFavorListChanged = false
    /**
     * Guard checked by init. It is set to true only in initFavorWidget, after the drama-home
     * fragment is attached.
     */
    private var isInited = false
    private var dpWidget: IDJXWidget? = null
    /**
     * Handles the SDK finishing startup after onCreate has run. This exact instance must be kept
     * so onDestroy can remove it.
     */
    private val function = IBusListener { busEvent ->
        if (busEvent is DJXStartEvent && busEvent.isSuccess) {
            init()
        }
    }
    private val FAVOR_LIST_REQUEST_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated layout picks it up.
        this.setTheme(R.style.AppTheme)
        setContentView(R.layout.drama_favor_list)
        findViewById<ImageView>(R.id.djx_drama_favor_list_back).setOnClickListener { finish() }
        // A pull shows the loading view and refetches. Both the success and error callbacks in
        // initFavorListWidget stop the spinner and hide the loading view.
        findViewById<DJXRefreshLayout2>(R.id.djx_draw_favor_list_refresh).setOnRefreshListener {
            findViewById<DJXDoubleColorBallAnimationView>(R.id.djx_drama_favor_list_loading).visibility = View.VISIBLE
            initFavorListWidget()
        }
        // The listener is registered before isStartSuccess is checked, so a start that completes
        // in between is still delivered.
        Bus.getInstance().addListener(function)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same listener instance so the bus stops referencing this activity.
        Bus.getInstance().removeListener(function)
    }

    override fun onResume() {
        super.onResume()
        // The reload runs once per reported change, then the flag resets.
        if (isFavorListChanged) {
            initFavorListWidget()
            isFavorListChanged = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FAVOR_LIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // If data is missing or lacks the extra, the flag becomes false. A result that is not
            // RESULT_OK leaves the flag as it was.
            isFavorListChanged = data?.getBooleanExtra("isFavorStatusChanged", false) ?: false
        }
    }

    /**
     * Declared inner so the click handler can call the activity's startActivityForResult.
     */
    inner class MyGridAdapter(private val mContext: Context, val dataSet: List<DJXDrama>) :
        RecyclerView.Adapter<MyGridAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val hv: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.djx_item_drama_vertical_card_custom, parent, false)
            // These values are raw pixels, not dp.
            hv.setPadding(8, 8, 8, 8)
            return MyViewHolder(hv)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            holder.dramaTitle.setText(dataSet[position].title)

            val dramaCoverImage = holder.dramaCoverImage
            // cover size of 140 x 210 dp, converted to pixels
            val dramaCoverWidth = TypedValue.applyDimension(
                1, 140f,
                mContext.resources.displayMetrics
            ).toInt()
            // At a density of 2.0 this gives a 280 x 420 px cover. toInt truncates any fraction.
            val dramaCoverHeight = TypedValue.applyDimension(
                1, 210f,
                mContext.resources.displayMetrics
            ).toInt()
            // Exceptions thrown while building the Picasso request are only logged, and the card
            // keeps whatever image its recycled view already had.
            try {
                Picasso.get().load(Uri.parse(dataSet[position].coverImage))
                    .resize(dramaCoverWidth, dramaCoverHeight).centerCrop()
                    .into(dramaCoverImage)
            } catch (e: Exception) {
                ElretoLog.d(TAG, e.message ?: "")
            }

            // The info text is filled with the saved episode index and the total number of
            // episodes.
            holder.dramaInfo.setText(
                mContext.getString(
                    R.string.djx_drama_favor_history_info,
                    dataSet[position].index, dataSet[position].total
                )
            )
            holder.dramaFavorNum.setText(dataSet[position].favoriteCount.toString())
            // The lambda captures the bind-time position and reads dataSet at that position when
            // clicked.
            holder.itemView.setOnClickListener {
                // The drama is fetched fresh by id before the detail screen opens. If the request
                // fails or returns nothing, no screen opens.
                requestDrama(dataSet[position].id) {
                    val intent = Intent(mContext, DramaCustomDetailActivity::class.java)
                    // The drama is handed over through a static field rather than the intent. Its
                    // index is overwritten with the favorite's saved index so playback resumes at
                    // that episode.
                    DramaCustomDetailActivity.outerDrama = it.apply { index = dataSet[position].index }
                    DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
                    intent.putExtra("key_drama_hide_reward_dialog", true)
                    intent.putExtra("key_drama_enable_continues_unlock", false)
                    intent.putExtra("key_drama_enable_infinity", true)
                    intent.putExtra("key_drama_insert_draw_ad", true)
                    // Ad insert positions are derived from the drama's total episode count.
                    val insertList = AppUtil.getInsertPositions(dataSet[position].total)
                    intent.putExtra("key_drama_insert_draw_ad_config", insertList)
                    // Started for a result so the detail screen's isFavorStatusChanged extra
                    // reaches onActivityResult.
                    startActivityForResult(intent, FAVOR_LIST_REQUEST_CODE)
                }
            }
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        inner class MyViewHolder(val dramaView: View) :
            RecyclerView.ViewHolder(dramaView) {
            var dramaCoverImage: DJXRoundImageView = dramaView.findViewById(R.id.djx_drama_cover_custom)
            var dramaTitle: TextView = dramaView.findViewById(R.id.djx_drama_title_custom)
            var dramaInfo: TextView = dramaView.findViewById(R.id.djx_drama_info_custom)
            var dramaFavorNum: TextView = dramaView.findViewById(R.id.djx_favor_num_custom)
        }

        /**
         * Sends a single-id request. The callback runs only for the first drama of a non-empty
         * success list. A null or empty list does nothing, and an error shows a short toast and
         * logs the error.
         */
        private fun requestDrama(dramaId: Long, callback: (DJXDrama) -> Unit) {
            DJXSdk.service().requestDrama(listOf(dramaId), object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(error: DJXError) {
                    Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show()
                    ElretoLog.d(TAG, "request failed, code = $error")
                }

                override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                    dataList?.takeIf {
                        it.isNotEmpty()
                    }?.let {
                        it.firstOrNull()?.let { drama ->
                            ElretoLog.d(TAG, "request success, $drama")
                            drama.index = dataList[0].index
                            callback.invoke(drama)
                        }
                    }
                }
            })
        }
    }

    /**
     * Returns early once isInited is set; otherwise it loads the favorites grid.
     */
    private fun init() {
        if (isInited) {
            return
        }
        initFavorListWidget()
    }

    /**
     * Each success replaces the layout manager and adapter with new ones. A null list keeps the
     * current grid but still stops the refresh and loading indicators. The adapter gets the
     * application context, so its toasts, string lookups and detail intents use that context.
     */
    private fun initFavorListWidget() {
        val context = applicationContext
        DJXSdk.service().getFavorList(0, 0,
            object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(error: DJXError) {
                    ElretoLog.e(TAG, "getFavorLists error code = $error")
                    findViewById<DJXRefreshLayout2>(R.id.djx_draw_favor_list_refresh).setRefreshing(false)
                    findViewById<DJXDoubleColorBallAnimationView>(R.id.djx_drama_favor_list_loading).visibility = View.INVISIBLE
                }

                override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                    ElretoLog.d(TAG, "getFavorList success, dramaList = $dataList")
                    dataList?.let { dramaList ->
                        val recyclerView = findViewById<RecyclerView>(R.id.djx_drama_favor_list_recyclerview)
                        val layoutManager = GridLayoutManager(context, 3)
                        recyclerView.setLayoutManager(layoutManager)
                        val adapter = MyGridAdapter(context, dramaList)
                        recyclerView.setAdapter(adapter)
                    }
                    findViewById<DJXRefreshLayout2>(R.id.djx_draw_favor_list_refresh).setRefreshing(false)
                    findViewById<DJXDoubleColorBallAnimationView>(R.id.djx_drama_favor_list_loading).visibility = View.INVISIBLE
                }
            })
    }

    /**
     * Builds drama-home params with a common-mode unlock config. It then fetches the favorites,
     * feeds their ids to the params as top dramas and attaches the resulting SDK fragment.
     */
    private fun initFavorWidget() {
        val unlockListener: IDJXDramaUnlockListener = DefaultDramaUnlockListener(
            2,
            null
        )
        val detailConfig: DJXDramaDetailConfig =
            DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_COMMON, 5, unlockListener)
        val listener: IDJXDramaHomeListener = object : IDJXDramaHomeListener() {
            override fun onItemClick(drama: DJXDrama?, commonParams: Map<String, Any>?) {
                super.onItemClick(drama, commonParams)
                // The click override only logs. It returns early when either argument is null.
                if (drama == null) return
                if (commonParams == null) return
                ElretoLog.d(TAG, "onItemClick Drama = $drama, CommonParams = $commonParams")
            }
        }
        val dpParams = DJXWidgetDramaHomeParams.obtain(detailConfig)
            .listener(listener)
        dpParams.mShowChangeBtn = false
        DJXSdk.service().getFavorList(0, 0,
            object : IDJXService.IDJXCallback<List<DJXDrama>> {
                override fun onError(error: DJXError) {
                    ElretoLog.e(TAG, "getFavorLists error code = $error")
                }

                override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                    ElretoLog.d(TAG, "getFavorList success, dramaList = $dataList")
                    // A new list is created on each success, so repeated calls do not accumulate
                    // ids. Ids are added in the order the SDK returned the favorites.
                    dpParams.mTopDramaIds = ArrayList()
                    dataList?.forEachIndexed { index, drama ->
                        dpParams.mTopDramaIds.add(index, drama.id.toInt().toString())
                    }
                    // The widget is still created when dataList is null, with an empty top-drama
                    // list.
                    dpWidget = DJXSdk.factory().createDramaHome(dpParams)
                    dpWidget?.let {
                        // replace, rather than add, keeps a single fragment in the container.
                        // commit is asynchronous, so the fragment appears after this callback
                        // returns.
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.fl_container_favor_list, it.fragment).commit()
                        isInited = true
                    }
                }
            })
    }
}
