package com.elreto.klduanju.drama

import android.widget.Toast
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DramaLikeEvent
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers

/**
 * Answer to likeEpisode(id, index, true, ...) from the player (UnlikeEpisodeCallback: false). On
 * success the player's like state is set and DramaLikeEvent goes out with the new count from the SDK
 * (-1 if none), which the player and the other screens apply; on error the button goes back.
 */
open class LikeEpisodeCallback(
    private val activity: DramaCustomDetailActivity,
    private val drama: DJXDrama,
    private val likeBtn: DJXLikeButton,
    private val like: Boolean = true,
    private val failTip: Int = R.string.drama_like_fail_tip
) : IDJXService.IDJXCallback<Any> {

    override fun onSuccess(data: Any?, others: DJXOthers?) {
        activity.currIndexLikeStatus = like
        likeBtn.isLiked = like
        val likeNum = (data as? Number)?.toInt() ?: -1
        Bus.getInstance().sendEvent(DramaLikeEvent(drama.id, drama.index, like, likeNum, SENDER_ID))
    }

    override fun onError(error: DJXError) {
        likeBtn.isLiked = activity.currIndexLikeStatus
        Toast.makeText(
            activity,
            activity.getString(failTip, "code=${error.code}, msg=${error.msg}"),
            Toast.LENGTH_SHORT
        ).show()
    }

    companion object {
        private const val SENDER_ID = "LikeEpisodeCallback"
    }
}
