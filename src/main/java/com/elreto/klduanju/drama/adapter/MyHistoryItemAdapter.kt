/*
 * Lists watched dramas as cards with cover, title, a progress line, favourite count and a "new"
 * tip for dramas created within three 30-day months. A tap does not open the stored item directly.
 * It fetches the drama again by id through DJXSdk, and only on a non-empty success opens
 * DramaCustomDetailActivity, passing the fetched drama and entry source through that activity's
 * static fields and playback options as intent extras. Rows are appended through addData and are
 * cast to DJXDrama when bound.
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

class MyHistoryItemAdapter(val mContext: Context) : RecyclerView.Adapter<MyHistoryItemAdapter.MyViewHolder?>() {

    private val TAG by lazy {
        AppUtil.findActivity(mContext)?.localClassName ?: "MyHistoryItemAdapter"
    }

    private var dataSet: MutableList<Any> = ArrayList()

    inner class MyViewHolder(val dramaView: View) : RecyclerView.ViewHolder(dramaView) {
        var dramaCoverImage: DJXRoundImageView = dramaView.findViewById(R.id.djx_drama_cover_custom)
        var dramaTitle: TextView = dramaView.findViewById(R.id.djx_drama_title_custom)
        var dramaInfo: TextView = dramaView.findViewById(R.id.djx_drama_info_custom)
        var dramaFavorNum: TextView = dramaView.findViewById(R.id.djx_favor_num_custom)
        val dramaNewTips: ShapeTextView? = dramaView.findViewById(R.id.djx_drama_new_tips_custom)
    }

    fun addData(newList: List<DJXDrama>?) {
        if (newList.isNullOrEmpty() || newList.size < 1) {
            return
        }
        dataSet.addAll(newList)
        // Reports only the appended range, starting at the old size: 4 existing rows plus 3 new
        // gives positions 4 to 6.
        notifyItemRangeInserted(dataSet.size - newList.size, newList.size)
    }

    fun clear() {
        dataSet.clear()
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val dramaView =
            LayoutInflater.from(parent.context).inflate(R.layout.djx_item_drama_vertical_card_custom_history, parent, false)
        // setPadding takes pixels, so this is 8 px on each side at any screen density.
        dramaView.setPadding(8,8, 8, 8)
        return MyViewHolder(dramaView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (dataSet.size == 0) {
            return
        }
        val item = dataSet[position] as DJXDrama
        holder.dramaTitle.text = item.title
        holder.dramaTitle.setTextColor(Color.DKGRAY)

        val dramaCoverImage = holder.dramaCoverImage
        // Converts the 135 by 180 dp cover size to pixels for Picasso's resize; at a density of
        // 2.0 this gives 270 by 360, and toInt drops any fraction.
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            135f,
            mContext.resources.displayMetrics
        )
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            180f,
            mContext.resources.displayMetrics
        )
        val widthPixel = width.toInt()
        val heightPixel = height.toInt()

        // Picasso loads asynchronously, so this block only catches exceptions thrown while
        // building the request; they are logged, and the rest of the card is still bound.
        try {
            // 使用 Picasso 加载图片
            Picasso.get()
                .load(Uri.parse(item.coverImage))
                .placeholder(R.drawable.default_cover_img) // 加载时的占位符
                .resize(widthPixel, heightPixel) // 调整图片大小
                .centerCrop() // 裁剪图片以填充目标区域
                .into(dramaCoverImage)

            dramaCoverImage.background = mContext.getDrawable(R.color.transparent)
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }

        // item.index and item.total fill the format arguments of the history string, in that
        // order.
        holder.dramaInfo.text = mContext.getString(
            R.string.drama_history_info,
            item.index,
            item.total
        )
        holder.dramaInfo.setTextColor(Color.GRAY)

        holder.dramaFavorNum.text = mContext.getString(
            R.string.djx_drama_custom_favor_num,
            AppUtil.formatNumber(item.favoriteCount)
        )

        // Both sides are compared as seconds: the clock is divided by 1000 and createTime is used
        // as it is. Three 30-day months is 7,776,000 seconds, so a drama created 100 days ago
        // (8,640,000 s) hides the tip.
        val currentTimestamp = System.currentTimeMillis()/1000
        val createTimestamp = item.createTime
        val threeMonthsInSeconds = 3*30*24*60*60

        if (currentTimestamp - createTimestamp > threeMonthsInSeconds) {
            holder.dramaNewTips?.visibility = View.GONE
        } else {
            holder.dramaNewTips?.visibility = View.VISIBLE
        }

        // The listener is set again on each bind, so a tap uses the item now bound to this holder,
        // not one it showed before recycling.
        holder.itemView.setOnClickListener {
            // 点击时重新请求短剧数据，成功后进入详情页
            requestDrama(item.id) { drama ->
                val intent = Intent(mContext, DramaCustomDetailActivity::class.java).apply {
                    // The drama and the entry source travel through static fields on the activity,
                    // not the intent, and are set here before startActivity runs.
                    DramaCustomDetailActivity.outerDrama = drama
                    DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
                    putExtra("key_drama_hide_reward_dialog", true)
                    putExtra("key_drama_enable_continues_unlock", false)
                    putExtra("key_drama_enable_infinity", true)
                    putExtra("key_drama_insert_draw_ad", true)
                    putExtra(
                        "key_drama_insert_draw_ad_config",
                        AppUtil.getInsertPositions(item.total)
                    )
                }
                mContext.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    // 按 id 请求短剧数据，成功后回调第一条结果
    private fun requestDrama(id: Long, callback: (DJXDrama) -> Unit) {
        DJXSdk.service().requestDrama(listOf(id), object : IDJXService.IDJXCallback<List<DJXDrama>> {
            // On failure the user only sees a short toast, and no screen opens.
            override fun onError(error: DJXError) {
                Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show()
                ElretoLog.d(TAG, "request failed, code = $error")
            }

            // A null or empty list calls nothing back, so the tap has no visible effect; otherwise
            // only the first drama is passed on.
            override fun onSuccess(dataList: List<DJXDrama>?, others: DJXOthers?) {
                dataList?.takeIf { it.isNotEmpty() }?.let { list ->
                    list.first()?.let { drama ->
                        ElretoLog.d(TAG, "request success, $drama")
                        drama.index = list[0].index
                        // 调用回调函数，传递请求到的 DJXDrama 对象
                        callback(drama)
                    }
                }
            }
        })
    }
}
