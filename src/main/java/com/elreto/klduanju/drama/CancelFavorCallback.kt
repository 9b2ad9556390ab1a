package com.elreto.klduanju.drama

import com.elreto.klduanju.R
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.model.DJXDrama

/** Answer to favorDrama(id, false, ...) from the player: AddFavorCallback's handling, unfavouring. */
class CancelFavorCallback(drama: DJXDrama, activity: DramaCustomDetailActivity, favorBtn: DJXLikeButton) :
    AddFavorCallback(drama, activity, favorBtn, false, R.string.drama_favor_cancel_fail_tip)
