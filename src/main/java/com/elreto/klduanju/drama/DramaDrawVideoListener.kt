/*
 * Implements the draw-feed ad's video listener by only logging custom-button clicks and retry
 * clicks.
 */
package com.elreto.klduanju.drama

import android.util.Log
import com.bytedance.sdk.openadsdk.TTDrawFeedAd

class DramaDrawVideoListener : TTDrawFeedAd.DrawVideoListener {
    override fun onClick() {
        //点击自定义按钮
        Log.d("DramaCustomDetailAC", "onClick")
    }

    override fun onClickRetry() {
        //视频加载完成后，若视频错误，点击重试
        Log.d("DramaCustomDetailAC", "onClickRetry")
    }
}
