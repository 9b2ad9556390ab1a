package com.elreto.klduanju.drama

import android.widget.Toast
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers

/**
 * Answer to favorDrama(id, true, ...) from the player (CancelFavorCallback: false). On success the
 * drama and button are set and DramaFavorEvent goes out (the player's favour text follows it); on
 * error the button goes back.
 */
open class AddFavorCallback(
    private val drama: DJXDrama,
    private val activity: DramaCustomDetailActivity,
    private val favorBtn: DJXLikeButton,
    private val favor: Boolean = true,
    private val failTip: Int = R.string.drama_favor_fail_tip
) : IDJXService.IDJXCallback<Any> {

    override fun onSuccess(data: Any?, others: DJXOthers?) {
        drama.isFavor = favor
        favorBtn.isLiked = favor
        Bus.getInstance().sendEvent(DramaFavorEvent(drama.id, favor, drama))
    }

    override fun onError(error: DJXError) {
        favorBtn.isLiked = drama.isFavor
        Toast.makeText(
            activity,
            activity.getString(failTip, "code=${error.code}, msg=${error.msg}"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
