package com.elreto.klduanju.drama

import com.elreto.klduanju.R
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.model.DJXDrama

/** Answer to likeEpisode(id, index, false, ...) from the player: LikeEpisodeCallback's handling, unliking. */
class UnlikeEpisodeCallback(activity: DramaCustomDetailActivity, drama: DJXDrama, likeBtn: DJXLikeButton) :
    LikeEpisodeCallback(activity, drama, likeBtn, false, R.string.drama_like_cancel_fail_tip)
