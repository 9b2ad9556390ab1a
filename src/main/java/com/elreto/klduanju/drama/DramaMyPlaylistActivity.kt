/*
 * Hosts a drama SDK widget that lists the user's recently watched dramas, inside this screen's
 * container layout. Setup can only run once the SDK has started, so onCreate builds the widget at
 * once if start already succeeded; otherwise it waits for a successful DJXStartEvent on the app
 * Bus. Both paths go through init, which the isInited flag guards so the widget fragment is
 * attached once. The favorites and history builders work differently: they fetch a drama list
 * asynchronously first, then build a drama-home widget seeded with those ids.
 */
package com.elreto.klduanju.drama

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DefaultAdListener
import com.elreto.klduanju.utils.DefaultDramaListener
import com.elreto.klduanju.utils.DefaultDramaUnlockListener
import com.elreto.klduanju.utils.DefaultDrawListener
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaHomeListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaHistoryParam
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams

/**
 * The back button only finishes the activity. The Bus listener is added in onCreate and removed in
 * onDestroy, so each registration is paired with one removal.
 */
class DramaMyPlaylistActivity: AppCompatActivity() {
    /**
     * Holds the last widget built by any of the builders; its fragment is what sits in
     * fl_container_history_list.
     */
    var dpWidget: IDJXWidget? = null
    /**
     * Set only after a non-null widget's fragment has been committed. If the factory returns null,
     * the flag stays false and a later start event can try again.
     */
    var isInited: Boolean = false

    /**
     * Covers the case where the SDK finishes starting after onCreate. Failed or unrelated events
     * are ignored.
     */
    private val function: IBusListener = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
          init()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drama_history_list)
        val backbtn = findViewById<ImageView>(R.id.djx_drama_history_list_back)
        backbtn.setOnClickListener{finish()}
        Bus.getInstance().addListener(function)
        // Without this check, an SDK that had already started before the activity opened would
        // never trigger init, because its start event would already be past.
        if (DJXSdk.isStartSuccess()) {
          init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(function)
    }

    private fun init() {
        // Both onCreate and the Bus listener can reach init, so this guard stops a second widget
        // from replacing the first.
        if (isInited) return;
        initHistoryListWidget()
    }

    /**
     * Asks the SDK service for the favorites list and builds the widget only in the success
     * callback. On error it just logs, and isInited stays false.
     */
    private fun initFavorWidget() {
        val unlockListener = DefaultDramaUnlockListener(2, null)
        val detailConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_COMMON,
            5,
            unlockListener
        )
        val detailParams = DJXWidgetDramaHomeParams.obtain(detailConfig)
        detailParams.listener(object : IDJXDramaHomeListener() {
            override fun onItemClick(drama: DJXDrama?, params: Map<String?, Any?>?) {
                super.onItemClick(drama, params)
                // Clicks with a null drama or null params stop here; otherwise the click is only
                // logged.
                if (drama == null) {
                    return
                }
                if (params == null) {
                    return
                }
                ElretoLog.d(
                    TAG, "onItemClick Drama = "
                            + drama + ", CommonParams = " + params
                )
            }
        })
        detailParams.mShowChangeBtn = false
        DJXSdk.service()
            .getFavorList(
                0, 0,
                object : IDJXService.IDJXCallback<List<DJXDrama>?> {
                override fun onError(error: DJXError) {
                    ElretoLog.e(TAG, "getFavorLists error code = $error")
                }

                override fun onSuccess(
                    dramaList: List<DJXDrama>?,
                    others: DJXOthers?
                ) {
                    ElretoLog.d(
                        TAG,
                        "getFavorList success, dramaList = $dramaList"
                    )
                    // The list is replaced with a fresh one on every success, so a null dramaList
                    // leaves an empty top-id list, not stale ids.
                    detailParams.mTopDramaIds = ArrayList<String>()
                    if (dramaList != null) {
                        // Adding at index i keeps the order of the returned list. For example, [A,
                        // B] gives [A's id, B's id].
                        for ((i, drama) in dramaList.withIndex()) {
                            detailParams.mTopDramaIds.add(i, drama.id.toInt().toString())
                        }
                    }
                    // This runs inside the async callback, so the widget and fragment commit
                    // happen only after the list has arrived.
                    dpWidget = DJXSdk.factory().createDramaHome(detailParams)
                    if (dpWidget != null) {
                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container_history_list,
                                dpWidget!!.fragment
                            )
                            .commit()
                        isInited = true
                    }
                }
            })
    }

    /**
     * Same flow as initFavorWidget, except the seed list comes from getDramaHistory.
     */
    private fun initHistoryWidget() {
        val unlockListener = DefaultDramaUnlockListener(2, null)
        val detailConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_COMMON, 5,
            unlockListener
        )
        val detailParams = DJXWidgetDramaHomeParams.obtain(detailConfig)
        detailParams.listener(object : IDJXDramaHomeListener() {
            override fun onItemClick(drama: DJXDrama?, params: Map<String?, Any?>?) {
                super.onItemClick(drama, params)
                if (drama == null) {
                    return
                }
                if (params == null) {
                    return
                }
                ElretoLog.d(
                    TAG, "onItemClick Drama = "
                            + drama + ", CommonParams = " + params
                )
            }
        })
        detailParams.mShowChangeBtn = false
        DJXSdk.service()
            .getDramaHistory(
                0, 0,
                object : IDJXService.IDJXCallback<List<DJXDrama>?> {
                override fun onError(error: DJXError) {
                    ElretoLog.e(TAG, "getHistoryList error code = $error")
                }

                override fun onSuccess(
                    dramaList: List<DJXDrama>?,
                    others: DJXOthers?
                ) {
                    ElretoLog.d(
                        TAG,
                        "getHistoryList success, dramaList = $dramaList"
                    )
                    detailParams.mTopDramaIds = ArrayList<String>()
                    if (dramaList != null) {
                        for ((i, drama) in dramaList.withIndex()) {
                            detailParams.mTopDramaIds.add(i, drama.id.toInt().toString())
                        }
                    }
                    dpWidget = DJXSdk.factory().createDramaHome(detailParams)
                    if (dpWidget != null) {
                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_container_history_list,
                                dpWidget!!.fragment
                            )
                            .commit()
                        isInited = true
                    }
                }
            })
    }

    /**
     * Builds the history page widget synchronously from a history param, with no prior fetch. This
     * is the builder init actually calls.
     */
    private fun initHistoryListWidget() {
        val unlockListener = DefaultDramaUnlockListener(2, null)
        val detailConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_COMMON, 5,
            unlockListener
        )
        val detailParams = DJXWidgetDramaHistoryParam.obtain(detailConfig)
        // The page type selects the user's drama-history page. mScene is passed through as a label
        // string.
        detailParams.mPageType = DJXWidgetDramaHistoryParam.PageType.USER_DRAMA_HISTORY_PAGE
        detailParams.mScene = "最近观看"
        detailParams.mHideCloseIcon = false
        detailParams.mWidth = 200
        detailParams.mHeight = 300
        // The draw, ad and drama callbacks all use the shared default listener classes, not inline
        // objects.
        detailParams.listener(DefaultDrawListener())
        detailParams.dramaAdListener(DefaultAdListener())
        detailParams.dramaListener(DefaultDramaListener())

        // This uses the generic factory create, not createDramaHome, because the param type here
        // is DJXWidgetDramaHistoryParam.
        dpWidget = DJXSdk.factory().create(detailParams)
        if (dpWidget != null) {
            // replace removes any fragment already in the container, so only one widget is shown
            // at a time.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container_history_list,
                    dpWidget!!.fragment
                )
                .commit()
            isInited = true
        }
    }

    companion object {
        /**
         * Log tag shared by every ElretoLog call in this activity.
         */
        private const val TAG = "DramaMyPlaylistActivity"
    }
}
