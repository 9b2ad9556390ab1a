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
 * Answer to favorDrama(id, false, ...) from the player. On success the drama and button are set and
 * DramaFavorEvent goes out (the player's favour text follows it); on error the button goes back.
 */
class CancelFavorCallback(
    private val drama: DJXDrama,
    private val activity: DramaCustomDetailActivity,
    private val favorBtn: DJXLikeButton
) : IDJXService.IDJXCallback<Any> {

    override fun onSuccess(data: Any?, others: DJXOthers?) {
        drama.isFavor = false
        favorBtn.isLiked = false
        Bus.getInstance().sendEvent(DramaFavorEvent(drama.id, false, drama))
    }

    override fun onError(error: DJXError) {
        favorBtn.isLiked = drama.isFavor
        Toast.makeText(
            activity,
            activity.getString(R.string.drama_favor_cancel_fail_tip, "code=${error.code}, msg=${error.msg}"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
