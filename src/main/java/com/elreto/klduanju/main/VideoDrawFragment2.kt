/*
 * Hosts a feed widget built by the DP SDK inside this fragment and adds a floating task fragment
 * whose timer runs only while the feed plays. The widget is built once the SDK reports it has
 * started, learned either from a bus event or by polling DPSdk. Its child fragment then goes into
 * fl_container and the floating task fragment into small_video_circle_progress_container.
 * Lifecycle, visibility and hidden changes are passed on to the widget's fragment. Play, pause and
 * continue callbacks from videos and ads set the floating fragment's timerPause flag.
 */
package com.elreto.klduanju.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DPStartEvent
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.video.utils.DPHolder
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPAdListener
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget

class VideoDrawFragment2: Fragment() {

    /**
     * Stays null until initDrawWidget builds the widget, so each forwarding call uses ?. and does
     * nothing before then.
     */
    private var dpWidget: IDPWidget? = null
    /**
     * Set once initDrawWidget returns, even if that call only scheduled a retry, so later init
     * calls never start a second build.
     */
    private var isInited = false
    /**
     * Bus listener kept in a field so that the same instance can be removed in onDestroy. Only a
     * successful DPStartEvent triggers init; other events and failed starts are ignored.
     */
    val function: (BusEvent) -> Unit = {
        if (it is DPStartEvent && it.isSuccess) {
            init()
        }
    }
    /**
     * Assigned only after the widget fragment has been attached. Every callback that touches it
     * first checks checkInitialization, because SDK callbacks could arrive before assignment.
     */
    private lateinit var floatingTaskFragment: FloatingTaskFragment

    companion object {
        const val TAG = "VideoDrawFragment2"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root view's own layout parameters are not resolved
        // against the container.
        val view = LayoutInflater.from(context).inflate(
                R.layout.media_fragment_wrapper,
                null,
                false
        )
        return view
    }

    /**
     * Both start signals are wired up: the bus listener covers a start that finishes later, and
     * the direct isStartSuccess check covers one that already finished. The isInited guard keeps
     * the two from building the widget twice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 方法2：通过广播确认DP启动
        Bus.getInstance().addListener(function)
        // 方法1：通过接口判断DP启动
        if (DPSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters in onDestroy rather than onDestroyView. The listener can therefore still
        // fire while the view is gone, and init's own checks decide what happens then.
        Bus.getInstance().removeListener(function)
    }

    /**
     * Idempotent entry point. It proceeds when a view exists or DPHolder reports the SDK started,
     * and returns early only if both are missing.
     */
    fun init() {
        if (isInited) {
            return
        }
        if (view == null && !DPHolder.isDPStarted()) {
            return
        }
        initDrawWidget()
        isInited = true
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Resume and pause are forwarded explicitly so the widget's fragment tracks this host's
        // state.
        dpWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        dpWidget?.fragment?.onPause()
    }

    /**
     * The hint goes first to the widget's fragment and then to the floating task fragment, which
     * keeps its visibility in step with this tab.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Log.d(TAG, "setUserVisibleHint $isVisibleToUser")
        dpWidget?.fragment?.setUserVisibleHint(isVisibleToUser)

        // 手动同步浮标 Fragment 的可见状态, 不可见时暂停倒计时
        if (isAdded) {
            childFragmentManager.findFragmentByTag("floating_task_fragment")?.run {
                if (isAdded) {
                    setUserVisibleHint(isVisibleToUser)
                    // The timer is only paused here when the tab is hidden. Becoming visible does
                    // not resume it; the next play or continue callback does.
                    if (!isVisibleToUser) {
                        (this as FloatingTaskFragment).timerPause = true
                    }
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged $hidden")
        dpWidget?.fragment?.onHiddenChanged(hidden)
    }

    /**
     * Polls every 100 ms through the view's message queue until DPHolder reports the SDK started.
     * If view is null, no retry is posted and the build stops.
     */
    private fun initDrawWidget() {
        if (!DPHolder.isDPStarted()) {
            view?.postDelayed({ initDrawWidget() }, 100)
            return
        }
        dpWidget = DPHolder.buildDrawWidget(
                DPWidgetDrawParams.obtain()
                        .showGuide(false)
                        .titleTopMargin(50)
                        .adOffset(0)
                        .drawContentType(1)
                        .hideClose(true, null) // 隐藏关闭按钮
                        .adListener(object : IDPAdListener {
                            override fun onDPAdRequest(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdRequest map =  $map" )
                            }

                            override fun onDPAdRequestSuccess(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdRequestSuccess map = $map" )
                            }

                            override fun onDPAdRequestFail(
                                code: Int,
                                msg: String,
                                map: MutableMap<String, out Any>
                            ) {
                                ElretoLog.d(TAG, "onDPAdRequestFail code = $code,msg = $msg,map = $map")
                            }

                            override fun onDPAdFillFail(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdFillFail map = $map" )
                            }

                            override fun onDPAdShow(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdShow map = $map" )
                            }

                            override fun onDPAdPlayStart(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdPlayStart map = $map")

                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = false
                            }

                            override fun onDPAdPlayPause(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdPlayPause map = $map")

                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = true
                            }

                            override fun onDPAdPlayContinue(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdPlayContinue map = $map")
                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = false
                            }

                            override fun onDPAdPlayComplete(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdPlayComplete map = $map")
                            }

                            override fun onDPAdClicked(map: MutableMap<String, out Any>) {
                                ElretoLog.d(TAG, "onDPAdClicked map = $map")
                            }

                        })
                        .listener(object: IDPDrawListener {
                            override fun onDPRefreshFinish() {
                                Log.d(TAG, "onDPRefreshFinish")

                            }

                            override fun onDPPageChange(position: Int) {
                                Log.d(TAG, "onDPPageChange: $position")
                            }

                            override fun onDPVideoPlay(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPVideoPlay")

                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = false
                            }

                            override fun onDPVideoCompletion(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPVideoCompletion: ")
                            }

                            override fun onDPVideoOver(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPVideoOver")
                            }

                            override fun onDPClose() {
                                Log.d(TAG, "onDPClose")
                            }

                            override fun onDPRequestStart(map: MutableMap<String, Any>?) {
                                Log.d(TAG, "onDPRequestStart")
                            }

                            override fun onDPRequestSuccess(list: MutableList<MutableMap<String, Any>>) {
                                Log.d(TAG, "onDPRequestSuccess")
                            }

                            override fun onDPRequestFail(code: Int, msg: String, map: MutableMap<String, Any>?) {
                                Log.d(TAG, "onDPRequestFail")
                            }

                            override fun onDPClickAuthorName(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPClickAuthorName")
                            }

                            override fun onDPClickAvatar(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPClickAvatar")
                            }

                            override fun onDPClickComment(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPClickComment")
                            }

                            override fun onDPClickLike(isLike: Boolean, map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPClickLike")
                            }

                            override fun onDPVideoPause(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPVideoPause")

                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = true
                            }

                            override fun onDPVideoContinue(map: MutableMap<String, Any>) {
                                Log.d(TAG, "onDPVideoContinue")
                                if(checkInitialization())
                                    floatingTaskFragment.timerPause = false
                            }

                            override fun onDPClickShare(map: MutableMap<String, Any>?) {
                                Log.d(TAG, "onDPClickShare $map")

                            }

                            override fun onChannelTabChange(channel: Int) {
                                //通知 tab 的改变
                                Log.d(TAG, "onChannelTabChange, is $channel")
                            }
                        })
        )
        // Copies the host's current visibility onto the widget's fragment before it is attached,
        // so a widget built on a hidden tab does not start as visible.
        dpWidget?.fragment?.setUserVisibleHint(userVisibleHint)


        // Inside run, isAdded and childFragmentManager belong to this host fragment, while
        // fragment is the widget's own fragment. If the host is not added, nothing is attached and
        // floatingTaskFragment stays uninitialized.
        dpWidget?.run {
            if (!isAdded) return@run
            // Committed synchronously so the widget's fragment is in place before the floating
            // fragment is queued.
            childFragmentManager.beginTransaction()
                .replace(R.id.fl_container, fragment)
                .commitNowAllowingStateLoss()

            // The four arguments are passed through to FloatingTaskFragment.newInstance unchanged.
            // The tag given to it below must match the one setUserVisibleHint looks up.
            floatingTaskFragment = FloatingTaskFragment.newInstance(
                false,
                true,
                1800,
                "source_tag_short_video"
            )

            // This is a plain commit, so the add runs later on the main thread, and
            // findFragmentByTag can miss it until then.
            childFragmentManager.beginTransaction()
                .add(
                    R.id.small_video_circle_progress_container,
                    floatingTaskFragment,
                    "floating_task_fragment"
                )
                .commit()
        }
    }

    /**
     * Uses the property reference's isInitialized, which reads the lateinit field without throwing
     * when it is still unassigned.
     */
    private fun checkInitialization() : Boolean = ::floatingTaskFragment.isInitialized

}
