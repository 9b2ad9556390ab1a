/*
 * Shows one tile per episode, with a lock icon on locked episodes and an animated playing tag and
 * darker background on one selected tile. The selection starts at the first bound tile whose
 * episode index equals playingDramaIndex. Each tap records the tapped episode's index, hands the
 * position and index to the listener, then rebinds the old and new tiles. Rows are
 * DJXEpisodeStatus objects appended through addData.
 */
package com.elreto.klduanju.drama.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elreto.klduanju.R
import com.elreto.klduanju.utils.AppUtil
import com.bytedance.sdk.djx.model.DJXEpisodeStatus

class DramaNumberListAdapter(private val mContext: Context,
                             private val dramaId: Long,
                             private val playingDramaIndex: Int,
                             private val listener: OnItemClickListener) : RecyclerView.Adapter<DramaNumberListAdapter.MyViewHolder?>(){

    private val TAG by lazy {
        AppUtil.findActivity(mContext)?.localClassName ?: "DramaNumberListAdapter"
    }
    private var dataSet: MutableList<Any> = ArrayList()
    /**
     * Starts at 1 and keeps the index of the last tapped episode, which getClickedDramaIndex
     * returns; a tap while the list is empty reports this value unchanged.
     */
    private var clickedToPlayIndex: Int = 1

    /**
     * Adapter position of the highlighted tile, -1 until a bind or a tap sets it; clear leaves it
     * as it is.
     */
    private var selectedPosition = -1

    inner class MyViewHolder(val dramaView: View) : RecyclerView.ViewHolder(dramaView) {
        var itemLayout: FrameLayout = dramaView.findViewById(R.id.drama_number_item_layout)
        var dramaLockTipsView: ImageView = dramaView.findViewById(R.id.drama_lock)
        var dramaIndexNumberView: TextView = dramaView.findViewById(R.id.drama_index_number)
        var dramaPlayingTagView: ImageView = dramaView.findViewById(R.id.drama_playing_tag)

        init {
            itemView.setOnClickListener { _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    if (dataSet.isNotEmpty()) {
                        // The cast relies on every row having come from addData, which only
                        // accepts DJXEpisodeStatus.
                        val episodeStatus = dataSet[position] as DJXEpisodeStatus
                        clickedToPlayIndex = episodeStatus.index
                    }
                    listener.onItemClick(position, clickedToPlayIndex)
                    updateSelection(position)
                }
            }
        }
    }

    fun addData(newList: List<DJXEpisodeStatus>?){
        if (newList.isNullOrEmpty()){
            return
        }
        dataSet.addAll(newList)
        // Reports only the appended range: with 10 rows and 5 new ones, size becomes 15 and rows
        // 10 to 14 are inserted.
        notifyItemRangeInserted(dataSet.size - newList.size, newList.size)
    }
    fun getClickedDramaIndex() : Int{
        return clickedToPlayIndex
    }
    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val dramaView =
            LayoutInflater.from(parent.context).inflate(R.layout.drama_num_item, parent, false)
        return MyViewHolder(dramaView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (dataSet.size == 0) {
            return
        }
        val episodeStatus = dataSet[position] as DJXEpisodeStatus
        holder.dramaIndexNumberView.text = episodeStatus.index.toString()
        if (episodeStatus.isLocked) {
            holder.dramaLockTipsView.visibility = View.VISIBLE
        } else {
            holder.dramaLockTipsView.visibility = View.GONE
        }

        // The first highlight is chosen during binding, so no tile is highlighted until the
        // playing episode's tile is bound.
        if (selectedPosition == -1 && episodeStatus.index == playingDramaIndex) {
            selectedPosition = position
        }

        if (position == selectedPosition) { // 如果是当前选中的项
            holder.dramaPlayingTagView.visibility = View.VISIBLE
            // The safe cast starts the drawable only when the resource is an AnimationDrawable;
            // any other drawable is shown still.
            holder.dramaPlayingTagView.setImageDrawable(ContextCompat.getDrawable(holder.dramaPlayingTagView.context, R.drawable.drama_num_small_play))
            (holder.dramaPlayingTagView.drawable as? AnimationDrawable)?.start()

            holder.itemLayout.setBackgroundResource(R.drawable.common_round_323232)
        } else { // 如果是取消选中状态
            // Both branches set the tag and the background because holders are recycled and would
            // otherwise keep the look of the tile they showed before.
            holder.dramaPlayingTagView.visibility = View.GONE
            holder.dramaPlayingTagView.setImageDrawable(null)

            holder.itemLayout.setBackgroundResource(R.drawable.common_round_949494)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    private fun updateSelection(position: Int) {
        // 更新选中状态
        if (selectedPosition != -1) {
            // Rebinding the old position clears its tag; tapping the already highlighted tile
            // notifies the same position twice.
            notifyItemChanged(selectedPosition)
        }
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, index: Int)
    }
}
