/*
 * Relays the drama SDK's ad lifecycle callbacks into the detail activity's unlock state, logging
 * each event with its parameter map. Show and play-start mark a reward ad as playing and, when
 * continuous unlock is off, clear isRewardArrived so that only a later reward verification can set
 * it. Play-start, pause, continue and completion toggle the floating task fragment's timer. Reward
 * verification either records the reward or, in continuous-unlock mode, schedules an automatic
 * answer to the activity's pending unlock dialog. Skip and completion then hide blockView and
 * refresh the drama widget at its current index once the unlock condition holds.
 */
package com.elreto.klduanju.drama

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener

/**
 * Keeps no state of its own: every callback reads and writes the public fields of the activity
 * passed in, so its effect depends on that activity's flags at the moment the SDK calls it.
 */
class CustomAdListener(private val activity: DramaCustomDetailActivity) : IDJXAdListener() {

    override fun onDJXAdRequest(map: Map<String, Any?>?) {
        super.onDJXAdRequest(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdRequest with  Params = $map")
    }

    override fun onDJXAdFillFail(map: Map<String, Any?>?) {
        super.onDJXAdFillFail(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdFillFail with  Params = $map")
    }

    override fun onDJXAdRequestSuccess(map: Map<String, Any?>?) {
        super.onDJXAdRequestSuccess(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdRequestSuccess with  Params = $map")
    }

    override fun onDJXAdRequestFail(i: Int, s: String?, map: Map<String, Any?>?) {
        super.onDJXAdRequestFail(i, s, map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdRequestFail with  Params :p0 = $i; p1 = $s; map = $map")
    }

    override fun onDJXAdShow(map: Map<String, Any?>?) {
        super.onDJXAdShow(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdShow with  Params = $map")
        // Clearing the flag when a new ad shows keeps a reward from an earlier ad from counting
        // for this one. In continuous-unlock mode the flag is left alone because rewards are
        // handled through the dialog instead.
        if (!activity.enableContinuesUnlock) {
            activity.isRewardArrived = false
        }
        activity.isPlayingRewardAd = true
    }

    override fun onDJXAdPlayStart(map: Map<String, Any?>?) {
        super.onDJXAdPlayStart(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdPlayStart with  Params = $map")
        // floatingTaskFragment is dereferenced with !! only after checkInitialization returns
        // true. The timer runs while the ad plays.
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = false
        }
        // Same reset as in onDJXAdShow, so the flag is cleared before verification whichever of
        // the two callbacks arrives.
        if (!activity.enableContinuesUnlock) {
            activity.isRewardArrived = false
        }
        activity.isPlayingRewardAd = true
    }

    override fun onDJXAdPlayPause(map: Map<String, Any?>?) {
        super.onDJXAdPlayPause(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdPlayPause with  Params = $map")
        // Pausing the ad pauses the floating task timer, and onDJXAdPlayContinue resumes it.
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = true
        }
    }

    override fun onDJXAdPlayContinue(map: Map<String, Any?>?) {
        super.onDJXAdPlayContinue(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdPlayContinue with  Params = $map")
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = false
        }
    }

    override fun onRewardVerify(map: Map<String, Any?>?) {
        super.onRewardVerify(map)
        ElretoLog.d("DramaCustomDetailAC", "onRewardVerify with  Params = $map")
        val msg =
            "Reward Verify =" + map?.get("reward_verify") + map?.toString()

        if (activity.enableContinuesUnlock) {
            val isEnd: Boolean = activity.isContinueUnlockEnd
            // The runnable reads continueUnlockDialog when it runs, not now. A dialog that appears
            // within the delay is still answered, and if there is no dialog then it does nothing.
            val r = Runnable {
                val dialog: AlertDialog? = activity.continueUnlockDialog
                if (dialog != null) {
                    // With unlockTimes starting at 0, the dialog is confirmed at values 0 and 1,
                    // which raises the count to 1 and then 2. From 2 on, the dialog is cancelled
                    // and the count stays the same.
                    if (activity.unlockTimes < 2) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                        // The field is cleared after the click so that a later verification does
                        // not click the same dialog again.
                        activity.continueUnlockDialog = null
                        activity.unlockTimes += 1

                        Toast.makeText(
                            activity, "onRewardVerify continueUnlockDialog is confirmed, unlockTimes = "
                                    + activity.unlockTimes, Toast.LENGTH_LONG
                        ).show()
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                        activity.continueUnlockDialog = null
                        Toast.makeText(
                            activity, "onRewardVerify continueUnlockDialog is canceled, unlockTimes = "
                                    + activity.unlockTimes, Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Delays the dialog handling by 500 ms on the activity's handler.
            activity.handler.postDelayed(r, 500)
        } else {
            // In single-unlock mode the reward is only recorded here. onSkippedVideo uses it to
            // decide whether to lift the block.
            activity.isRewardArrived = true
            Toast.makeText(activity, "解锁剧集的奖励已经发放", Toast.LENGTH_LONG).show()

        }
    }

    override fun onSkippedVideo(map: Map<String, Any?>?) {
        super.onSkippedVideo(map)
        ElretoLog.d("DramaCustomDetailAC", "onSkippedVideo with  Params = $map")
        // A skip ends the reward ad in every mode.
        activity.isPlayingRewardAd = false
        if (!activity.enableContinuesUnlock) {
            // A skip before verification leaves the episode blocked and only shows a message.
            // After verification the block is lifted as if the ad had finished.
            if (!activity.isRewardArrived) {
                Toast.makeText(activity, "广告播放跳过,未完成激励视频任务", Toast.LENGTH_LONG).show()
            } else {
                // Hides blockView, calls backRefresh, then sets the widget's current index to the
                // value it already reports. The same three steps appear in the continuous-unlock
                // branch below and in onDJXAdPlayComplete.
                activity.blockView.visibility = View.GONE
                activity.dpWidget?.backRefresh()
                if (activity.dpWidget != null) {
                    activity.dpWidget?.setCurrentDramaIndex(activity.dpWidget?.getCurrentDramaIndex()!!)
                }
            }
        } else if (activity.isContinueUnlockEnd) {
            activity.blockView.visibility = View.GONE
            activity.dpWidget?.backRefresh()
            if (activity.dpWidget != null) {
                activity.dpWidget?.setCurrentDramaIndex(activity.dpWidget?.getCurrentDramaIndex()!!)
            }
        }
    }

    override fun onDJXAdPlayComplete(map: Map<String, Any?>?) {
        super.onDJXAdPlayComplete(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdPlayComplete with  Params = $map")
        if (activity.checkInitialization()) {
            activity.floatingTaskFragment!!.timerPause = true
        }
        activity.isPlayingRewardAd = false
        // Completion needs no reward check. The block is lifted whenever continuous unlock is off,
        // or when it is on and the sequence has ended. With the mode on and isContinueUnlockEnd
        // false, blockView stays visible.
        if (!activity.enableContinuesUnlock || activity.enableContinuesUnlock && activity.isContinueUnlockEnd) {
            activity.blockView.visibility = View.GONE
            activity.dpWidget?.backRefresh()
            if (activity.dpWidget != null) {
                activity.dpWidget?.setCurrentDramaIndex(activity.dpWidget?.getCurrentDramaIndex()!!)
            }
        }
    }

    override fun onDJXAdClicked(map: Map<String, Any?>?) {
        super.onDJXAdClicked(map)
        ElretoLog.d("DramaCustomDetailAC", "onDJXAdClicked with  Params = $map")
    }
}
