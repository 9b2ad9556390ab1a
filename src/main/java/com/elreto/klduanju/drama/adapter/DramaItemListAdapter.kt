/*
 * Shows DJX SDK drama entries as cards in a RecyclerView and opens the custom detail screen when a
 * card is tapped. Callers append pages with addData or empty the list with clear, and
 * onBindViewHolder fills each card with the title, cover, info line, favourite count and a "new"
 * badge. The colour and info-type properties are read on every bind, so changes reach only rows
 * bound afterwards. A tap goes to itemClickListener only inside DramaCustomDetailActivity;
 * otherwise it fetches a fresh drama record through requestDrama and hands it to the detail
 * activity via its static fields before starting it.
 */
package com.elreto.klduanju.drama.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.elreto.klduanju.R
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Picasso

class DramaItemListAdapter(private val mContext: Context): RecyclerView.Adapter<DramaItemListAdapter.MyViewHolder>() {

    /**
     * Typed as Any but filled only by addData with DJXDrama items, which onBindViewHolder relies
     * on when it casts each entry.
     */
    private val dataSet = mutableListOf<Any>()

    var itemClickListener: OnItemClickListener? = null

    var titleTextColor: Int = Color.DKGRAY
    var infoTextColor: Int = Color.GRAY
    var infoTextType: ItemInfoTYpe = ItemInfoTYpe.DEFAULT_INFO_TYPE

    /**
     * Uses the hosting activity's class name as the log tag when AppUtil.findActivity resolves
     * one, else a fixed name; lazy, so it is resolved on first log.
     */
    private val tag by lazy { AppUtil.findActivity(mContext)?.localClassName ?: "DramaItemListAdapter" }

    enum class ItemInfoTYpe {
        DEFAULT_INFO_TYPE,
        FAVOR_INFO_TYPE,
        HISTORY_INFO_TYPE
    }

    inner class MyViewHolder(val dramaView: View) : RecyclerView.ViewHolder(dramaView) {
        var dramaCoverImage: DJXRoundImageView
        var dramaTitle: TextView
        var dramaInfo: TextView
        var dramaFavorNum: TextView
        /**
         * Nullable, and bind sets its visibility only through safe calls.
         */
        val dramaNewTips: ShapeTextView?

        init {
            dramaCoverImage = dramaView.findViewById(R.id.djx_drama_cover_custom)
            dramaTitle = dramaView.findViewById(R.id.djx_drama_title_custom)
            dramaInfo = dramaView.findViewById(R.id.djx_drama_info_custom)
            dramaFavorNum = dramaView.findViewById(R.id.djx_favor_num_custom)
            dramaNewTips = dramaView.findViewById(R.id.djx_drama_new_tips_custom)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, index: Int, drama: DJXDrama)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.djx_item_drama_vertical_card_custom, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Guards the cast and index below when the list has been cleared.
        if (dataSet.isEmpty()) return
        val drama = dataSet[position] as DJXDrama
        holder.dramaTitle.text = drama.title
        holder.dramaTitle.setTextColor(titleTextColor)

        val cover = holder.dramaCoverImage
        // Converts dp to pixels for the Picasso resize; at density 2.0 this gives 270 by 360 px,
        // which centerCrop then fills.
        val coverW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135f, mContext.resources.displayMetrics)
        val coverH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, mContext.resources.displayMetrics)

        try {
            Picasso.get()
                .load(Uri.parse(drama.coverImage))
                .placeholder(R.drawable.default_cover_img)
                .resize(coverW.toInt(), coverH.toInt())
                .centerCrop()
                .into(cover)

            // Any exception while building the load request is only logged, so binding continues
            // with the remaining fields.
            cover.background = mContext.getDrawable(R.color.transparent)
        } catch (e: Exception) {
            ElretoLog.d(tag, e.message)
        }

        // DEFAULT shows the drama type with the episode total, while HISTORY and FAVOR show the
        // current episode index with the total, each in its own string format.
        when(infoTextType) {
            ItemInfoTYpe.DEFAULT_INFO_TYPE -> holder.dramaInfo.text = mContext.getString(R.string.djx_drama_search_item_info, drama.type, drama.total)
            ItemInfoTYpe.HISTORY_INFO_TYPE -> holder.dramaInfo.text = mContext.getString(R.string.djx_drama_history_info, drama.index, drama.total)
            ItemInfoTYpe.FAVOR_INFO_TYPE -> holder.dramaInfo.text = mContext.getString(R.string.djx_drama_favor_item_info, drama.index, drama.total)
        }

        holder.dramaInfo.setTextColor(infoTextColor)
        holder.dramaFavorNum.text = mContext.getString(R.string.djx_drama_custom_favor_num, AppUtil.formatNumber(drama.favoriteCount))

        // The "new" badge is shown only for dramas created within the last 30 days
        val timeNow = System.currentTimeMillis() / 1000
        // Both values are in seconds; the limit is 2,592,000 s, so a drama created 31 days ago
        // (diff 2,678,400) has its badge hidden, while one created 29 days ago shows it.
        val timeDiff = timeNow - drama.createTime
        if (timeDiff > 30 * 24 * 3600) {
            holder.dramaNewTips?.visibility = View.GONE
        } else {
            holder.dramaNewTips?.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            // Only when a listener is set and the adapter lives in the detail activity itself does
            // the tap go to the listener; in every other case the drama is fetched again and a new
            // detail screen starts.
            if (itemClickListener == null || mContext !is DramaCustomDetailActivity) {
                requestDrama(drama.id) { newDrama ->
                    val intent = Intent(mContext, DramaCustomDetailActivity::class.java)
                    // Keeps the episode index from the list entry on the fetched record. The drama
                    // and entry source are passed through static fields, not the intent, so they
                    // are set before startActivity.
                    newDrama.index = drama.index
                    DramaCustomDetailActivity.outerDrama = newDrama
                    DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
                    intent.putExtra("key_drama_hide_reward_dialog", true)
                    intent.putExtra("key_drama_enable_continues_unlock", false)
                    intent.putExtra("key_drama_enable_infinity", true)
                    intent.putExtra("key_drama_insert_draw_ad", true)
                    intent.putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(drama.total))
                    mContext.startActivity(intent)
                }
            } else {
                itemClickListener?.onItemClick(position, drama.index, drama)
            }
        }
    }

    fun addData(newList: List<DJXDrama>?) {
        if (newList.isNullOrEmpty()) return
        dataSet.addAll(newList)
        // The start index is computed after appending; adding 4 items to 6 gives size 10, so the
        // range starts at 6 with count 4.
        notifyItemRangeInserted(dataSet.size - newList.size, newList.size)
    }

    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dataSet.size

    private fun requestDrama(id: Long, callback: (DJXDrama) -> Unit) {
        // Requests a single id; the result arrives through the callback, and errors show a toast
        // and are logged.
        DJXSdk.service().requestDrama(listOf(id), object: IDJXService.IDJXCallback<List<DJXDrama?>> {
            override fun onError(error: DJXError) {
                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show()
                ElretoLog.d(tag, "request failed, code = $error")
            }

            override fun onSuccess(data: List<DJXDrama?>?, others: DJXOthers?) {
                // Only the first element is used. A null list or null first entry calls nothing
                // and shows no message.
                data?.firstOrNull()?.let {
                    ElretoLog.d(tag, "request success, $it")
                    it.index = data[0]!!.index
                    callback(it)
                }
            }
        })
    }

    /**
     * Same launch setup as the click path, but uses the given drama's own total for the ad
     * positions.
     */
    private fun showDrama(newDrama: DJXDrama, intentFlag: Int) {
        val intent = Intent(mContext, DramaCustomDetailActivity::class.java)
        DramaCustomDetailActivity.outerDrama = newDrama
        DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
        intent.putExtra("key_drama_hide_reward_dialog", true)
        intent.putExtra("key_drama_enable_continues_unlock", false)
        intent.putExtra("key_drama_enable_infinity", true)
        intent.putExtra("key_drama_insert_draw_ad", true)
        intent.putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(newDrama.total))
        // Passing -1 leaves the intent's default flags; any other value replaces them.
        if (intentFlag != -1) intent.flags = intentFlag
        mContext.startActivity(intent)
    }
}
