/*
 * Receives playback and paging callbacks from the drama SDK and mirrors them into the detail
 * activity's views and fields. Video pause and continue drive the floating task timer. A play
 * event does several things: it posts a watch event on the Bus when the drama id changes, syncs
 * the episode index, finds the on-screen draw controller for that index to show its like state,
 * and rewrites the top and index labels. Page changes record currPage and may push it back to the
 * widget. A drama switch rebuilds customDrama from the map, starts a request whose result is
 * copied into it, and refreshes the activity's views. When the launching intent asks for it, a
 * custom title overlay is also supplied.
 */
package com.elreto.klduanju.drama

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DramaWatchEvent
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import java.util.ArrayList

class DramaDetailListener(private val activity: DramaCustomDetailActivity) :
    IDJXDramaListener() {

    override fun createCustomView(container: ViewGroup?, map: Map<String, Any?>?): View? {
        // The overlay is opt-in through an intent extra. When the extra is false or absent, the
        // SDK's default from super is returned.
        val isCustomView = activity.intent.getBooleanExtra("key_drama_insert_custom_view", false)
        if (isCustomView) {
            // A null container or map yields no view, since the context and the title both come
            // from them.
            if (container == null) {
                return null
            }
            if (map == null) {
                return null
            }
            Log.d("DramaCustomDetailAC", "createCustomView: map=$map")
            // 由于屏幕样式差异，上边距300需自行评估适配
            val topMargin = 300
            // A missing title gives an empty label, but the overlay is still built.
            val title = map["title"]?.toString() ?: ""
            val mTextView = TextView(container.context)
            mTextView.text = title
            mTextView.setTextColor(Color.parseColor("#f1f1f1"))
            mTextView.textSize = 20f
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topMargin = topMargin
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            mTextView.layoutParams = layoutParams
            // The label is wrapped in a full-size FrameLayout so that its topMargin and
            // CENTER_HORIZONTAL gravity apply across the whole container.
            val mFrameLayout = FrameLayout(container.context)
            mFrameLayout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            mFrameLayout.addView(mTextView)

            return mFrameLayout
        } else {
            return super.createCustomView(container, map)
        }
    }

    override fun onDJXRequestSuccess(map: List<Map<String, Any>>?) {
        super.onDJXRequestSuccess(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXRequestSuccess with  Params = $map")
    }

    override fun onDJXVideoPause(map: Map<String, Any?>?) {
        super.onDJXVideoPause(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXVideoPause with  Params = $map")
        // The timer pauses with the episode video and resumes in onDJXVideoContinue.
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = true
        }
    }

    override fun onDJXVideoContinue(map: Map<String, Any?>?) {
        super.onDJXVideoContinue(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXVideoContinue with  Params = $map")
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = false
        }
    }

    override fun onDJXVideoPlay(map: Map<String, Any?>?) {
        super.onDJXVideoPlay(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXVideoPlay with  Params = $map")
        // Resuming also requires isVisibleToUser, so a play event while the screen is not shown
        // does not restart the timer.
        if(activity.isVisibleToUser && activity.checkInitialization()){
            activity.floatingTaskFragment!!.timerPause = false
        }
        // A regular episode is playing, so the draw-ad flag is cleared and the top label is shown.
        activity.isPlayingDrawAd = false
        activity.dramaTopInfoTextView.visibility = View.VISIBLE
        if (map != null) {
            val drama_id = map["drama_id"] as Long
            // A watch event is sent only when the id differs from preDramaId. Plays of ids 7, 7, 9
            // send events for 7 and 9 (if preDramaId did not start at 7). onDramaSwitch stores the
            // outgoing id here, so the first play of a new drama always differs.
            if (drama_id != activity.preDramaId) {
                val evtWatch = DramaWatchEvent(drama_id)
                Bus.getInstance().sendEvent(evtWatch)
                activity.preDramaId = drama_id
            }

            // 同步剧集信息
            activity.customDrama?.index = map["index"] as Int

            try {

                // Searches the widget fragment's view tree for every DJXDrawControllerLayout2 and
                // takes the first one whose dramaDetail index equals the index just synced.
                if (activity.dpWidget != null && activity.dpWidget!!.fragment != null &&
                    activity.dpWidget!!.fragment.view != null
                ) {
                    var currentDramaController: DJXDrawControllerLayout2? = null
                    val list = ArrayList<DJXDrawControllerLayout2>()
                    AppUtil.getAllChildViewsOfType(
                        activity.dpWidget!!.fragment.view!!, list,
                        DJXDrawControllerLayout2::class.java
                    )

                    for (o in list) {
                        val controller = o as DJXDrawControllerLayout2
                        val detail = controller.dramaDetail
                        if (detail?.index == activity.customDrama?.index) {
                            // 从满足条件的controller对象获取
                            currentDramaController = controller
                            break
                        }
                    }

                    // With no matching controller this becomes null. If the widget or its view is
                    // missing, the previous controller is kept.
                    activity.drawController = currentDramaController
                }

                if (activity.drawController != null) {
                    val drama = activity.drawController!!.dramaDetail
                    // Draw-ad items are skipped so that their like data never overwrites the like
                    // button and count.
                    if (drama != null && !drama.isDrawAd()) {
                        activity.currIndexLikeStatus = drama.isLiked()
                        activity.likeBtn.setLiked(activity.currIndexLikeStatus)
                        activity.likeNumView.text =
                            AppUtil.formatNumber(drama.getLikeCount())
                    }
                }

            } catch (e: Exception) {
                // Any failure in the lookup is logged and shown as a message, and the label
                // updates below still run.
                ElretoLog.e("DramaCustomDetailActivity", e.message)
                Toast.makeText(
                    activity,
                    "onDJXVideoPlay exception = " + e.message,
                    Toast.LENGTH_LONG
                ).show()
            }

            // The labels use customDrama's index and desc. If customDrama is null, they keep their
            // old text.
            activity.customDrama?.let {
                activity.dramaTopInfoTextView.text =
                    activity.getResources().getString(
                        R.string.drama_detail_activity_top_index,
                        it.index
                    )
                activity.dramaIndexView.text =
                    activity.getResources().getString(
                        R.string.drama_detail_holder_index,
                        it.index,
                        it.desc
                    )
            }
        }
    }

    override fun onDJXPageChange(i: Int, map: Map<String, Any?>?) {
        super.onDJXPageChange(i, map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXPageChange with  Params = $map")
        // currPage is always recorded. needSetCurrPage decides whether it is also sent back to the
        // widget.
        activity.currPage = i
        if (activity.needSetCurrPage) {
            activity.dpWidget?.setCurrentPage(activity.currPage)
        }
        if (map != null) {
            // Here the labels come from the map's index and desc, not from customDrama.
            activity.dramaTopInfoTextView.text =
                activity.getResources().getString(
                    R.string.drama_detail_activity_top_index,
                    map["index"] as Int
                )
            activity.dramaIndexView.text =
                activity.getResources().getString(
                    R.string.drama_detail_holder_index,
                    map["index"] as Int, map["desc"] as String
                )
        }
    }

    override fun onDramaSwitch(map: Map<String, Any?>?) {
        super.onDramaSwitch(map)
        ElretoLog.d("DramaCustomDetailAC", "onDramaSwitch with  Params = $map")
        //切换剧集时更新当前剧信息

        if (map != null) {
            if(activity.customDrama !=null){
                // Storing the outgoing drama's id makes onDJXVideoPlay treat the next play of the
                // new drama as a change and send a watch event.
                activity.preDramaId = activity.customDrama!!.id
            }
            activity.customDrama = AppUtil.createDJXDramaWithMap(map)
            activity.customDrama?.let { newDrama ->
                activity.dramaDuration = 0
                AppUtil.requestDrama(activity, "DramaCustomDetailAC", newDrama.id){
                    // The map's index and group_id are applied after the copy, so they win over
                    // the fetched values.
                    AppUtil.copyDramaProperties(newDrama,it)
                    newDrama.index = map["index"] as Int
                    newDrama.groupId = map["group_id"] as Long
                }
            }
            // Called right after requestDrama returns, not inside its callback.
            activity.refreshViewInfo()
        }
    }
}
