/*
 * Hosts a short-video feed widget built through the DP SDK, plus a floating task fragment whose
 * timer is paused and resumed to follow video and ad playback. Setup runs once. It starts in
 * onViewCreated when the SDK already reports start success, or later when a successful
 * DPStartEvent arrives on the Bus. initDrawWidget also retries every 100 ms until DPHolder reports
 * the SDK started. Resume, pause, visibility and hidden changes are passed to the widget's
 * fragment and, once it exists, to the task fragment. The listener and lifecycle callbacks that
 * read floatingTaskFragment check checkInitialization first, because the field stays null until
 * initDrawWidget creates it.
 */
package com.elreto.klduanju.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DPStartEvent
import com.elreto.klduanju.task.ShortVideoTaskFragment
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.video.utils.DPHolder
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPAdListener
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget

class VideoDrawFragment : Fragment() {

    /**
     * Null until initDrawWidget builds it, so the forwarding calls use safe calls and do nothing
     * before then.
     */
    private var dpWidget: IDPWidget? = null

    /**
     * Stops a late or repeated start event from building a second widget after onViewCreated has
     * already started setup.
     */
    private var isInited = false
    /**
     * Set only inside initDrawWidget, after the widget fragment is committed; checkInitialization
     * tests this field.
     */
    private var floatingTaskFragment: ShortVideoTaskFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view. initDrawWidget places child fragments into fl_container and
        // small_video_circle_progress_container from this layout.
        val inflate = LayoutInflater.from(context).inflate(R.layout.media_fragment_wrapper, container, false)
        return inflate
    }

    /**
     * Kept in a property so that onDestroy can pass the same instance to removeListener. Only a
     * DPStartEvent with isSuccess triggers init; every other event is ignored.
     */
    val function: (BusEvent) -> Unit = {
        if (it is DPStartEvent && it.isSuccess) {
            init()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is registered before the start check, so a start that finishes after the
        // check still reaches init. If both paths fire, isInited absorbs the second call.
        Bus.getInstance().addListener(function)
        if (DPSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onViewCreated.
        Bus.getInstance().removeListener(function)
    }

    fun init() {
        if (isInited) return
        initDrawWidget()
        // Set even when initDrawWidget only scheduled a retry, so later init calls return early
        // and the posted retry is the only way the widget gets built.
        isInited = true
    }

    override fun onResume() {
        super.onResume()
        ElretoLog.d(TAG, "onResume")
        // Lets the SDK fragment resume playback along with this page. timerPause is not cleared
        // here; play or continue callbacks do that.
        dpWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        ElretoLog.d(TAG, "onPause")
        dpWidget?.fragment?.onPause()
        // Pauses the task fragment and stops its timer together with the video.
        if (checkInitialization()) {
            floatingTaskFragment!!.onPause()
            floatingTaskFragment!!.timerPause = true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        ElretoLog.d(TAG, "setUserVisibleHint $isVisibleToUser")
        dpWidget?.fragment?.setUserVisibleHint(isVisibleToUser)
        // The child manager is used only while attached. The task fragment is found by the tag it
        // was added under in initDrawWidget.
        if (isAdded) {
            val childAt = childFragmentManager.findFragmentByTag("short_video_task_fragment")
            childAt?.let {
                if (childAt.isAdded) {
                    childAt.userVisibleHint = isVisibleToUser
                    // Hiding the page stops the timer. Becoming visible leaves timerPause alone
                    // until a play or continue callback clears it.
                    if (!isVisibleToUser) {
                        (childAt as ShortVideoTaskFragment).timerPause = true
                    }
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        ElretoLog.d(TAG, "onHiddenChanged $hidden")
        // Forwarded the same way as visibility so that the widget and the task fragment both see
        // show and hide.
        dpWidget?.fragment?.onHiddenChanged(hidden)
        if (checkInitialization()) {
            floatingTaskFragment!!.onHiddenChanged(hidden)
        }
    }

    private fun initDrawWidget() {
        // Retry shortly until the DP SDK has started
        if (!DPHolder.isDPStarted()) {
            // The retry is posted on the view, so when the view is null no retry is scheduled and
            // the widget is never built.
            view?.postDelayed({ initDrawWidget() }, 100);
            return;
        }
        // The guide is turned off, the title is placed 50 from the top and the close button is
        // hidden. The numeric settings go to the SDK as they stand.
        dpWidget = DPHolder.buildDrawWidget(
            DPWidgetDrawParams.obtain()
                .showGuide(false)
                .titleTopMargin(50)
                .adOffset(0)
                .drawContentType(1)
                .hideClose(true, null).adListener(object : IDPAdListener {
                    // A finished ad stops the task timer. Play start and continue set it running
                    // again, and pause stops it.
                    override fun onDPAdPlayComplete(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdPlayComplete map = $map")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = true
                        }
                    }

                    // Request, show, click and fill callbacks only log and leave the timer
                    // untouched.
                    override fun onDPAdRequest(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdRequest map =  $map")
                    }

                    override fun onDPAdRequestSuccess(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdRequestSuccess map = $map")
                    }

                    override fun onDPAdRequestFail(code: Int, msg: String, map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdRequestFail code = $code,msg = $msg,map = $map")
                    }

                    override fun onDPAdShow(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdShow map = $map")
                    }

                    override fun onDPAdClicked(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdClicked map = $map")
                    }

                    override fun onDPAdPlayStart(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdPlayStart map = $map")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = false
                        }
                    }

                    override fun onDPAdPlayPause(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdPlayPause map = $map")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = true
                        }
                    }

                    override fun onDPAdPlayContinue(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdPlayContinue map = $map")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = false
                        }
                    }

                    override fun onDPAdFillFail(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPAdFillFail map = $map")
                    }
                })
                .listener(object : IDPDrawListener {
                    override fun onDPRefreshFinish() {
                        ElretoLog.d(TAG, "onDPRefreshFinish")
                    }

                    // Completion and over only log. The timer keeps its last state until a pause,
                    // play or continue callback changes it.
                    override fun onDPVideoCompletion(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPVideoCompletion: ")
                    }

                    override fun onDPVideoOver(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPVideoOver")
                    }

                    @Deprecated("deprecated in java")
                    override fun onDPPageChange(position: Int) {
                        ElretoLog.d(TAG, "onDPPageChange: $position")
                    }

                    override fun onDPClickShare(map: MutableMap<String, Any>?) {
                        ElretoLog.d(TAG, "onDPClickShare $map")
                    }

                    override fun onDPClickComment(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPClickComment")
                    }

                    override fun onDPClickLike(isLike: Boolean, map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPClickLike")
                    }

                    override fun onChannelTabChange(channel: Int) {
                        ElretoLog.d(TAG, "onChannelTabChange, is $channel")
                    }

                    override fun onDPClickAvatar(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPClickAvatar")
                    }

                    override fun onDPClickAuthorName(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPClickAuthorName")
                    }

                    override fun onDPRequestStart(map: Map<String, Any>?) {
                        ElretoLog.d(TAG, "onDPRequestStart")
                    }

                    override fun onDPRequestSuccess(list: List<Map<String, Any>>) {
                        ElretoLog.d(TAG, "onDPRequestSuccess")
                    }

                    override fun onDPRequestFail(code: Int, msg: String, map: Map<String, Any>?) {
                        ElretoLog.d(TAG, "onDPRequestFail")
                    }

                    // Feed videos drive the timer the same way ads do: play and continue clear
                    // timerPause, and pause sets it.
                    override fun onDPVideoPlay(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPVideoPlay")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = false
                        }
                    }

                    override fun onDPVideoPause(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPVideoPause")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = true
                        }
                    }

                    override fun onDPVideoContinue(map: Map<String, Any>) {
                        ElretoLog.d(TAG, "onDPVideoContinue")
                        if (checkInitialization()) {
                            floatingTaskFragment!!.timerPause = false
                        }
                    }

                    override fun onDPClose() {
                        ElretoLog.d(TAG, "onDPClose")
                    }
                }
                )
        )

        // Copies this page's current visibility hint, so a widget built while the page is off
        // screen does not start as visible.
        dpWidget?.fragment?.setUserVisibleHint(userVisibleHint)

        dpWidget?.let {
            // If this fragment was detached during the retries, nothing is attached and
            // floatingTaskFragment stays null.
            if (!isAdded) return@let

            val ft = childFragmentManager.beginTransaction()
            ft.replace(R.id.fl_container, it.fragment)
            // Committed synchronously while allowing state loss, so the widget fragment is in
            // place at once even if state was already saved.
            ft.commitNowAllowingStateLoss()

            // The arguments are passed as they stand. The tag used below must match the lookup in
            // setUserVisibleHint.
            floatingTaskFragment = ShortVideoTaskFragment.newInstance(
                false, true, 1800, "source_tag_short_video"
            )

            // This commit is asynchronous, so the field is set before the fragment is actually
            // added. checkInitialization can return true while the child is still pending.
            childFragmentManager.beginTransaction().add(
                R.id.small_video_circle_progress_container, floatingTaskFragment!!, "short_video_task_fragment"
            ).commit()
        }
    }

    companion object {
        const val TAG = "VideoDrawFragment"
    }

    /**
     * Reports only that the task fragment has been created, not that its add transaction has run.
     */
    private fun checkInitialization(): Boolean {
        return floatingTaskFragment != null
    }

}
