/*
 * Shows forum threads as vertical cards in a RecyclerView and handles taps on them. Items enter
 * only through addData, which appends and announces the inserted range. onBindViewHolder casts
 * each entry to ForumBasicItemInfo, HTML-decodes the title and info text, loads the cover with
 * Picasso and picks the info format from infoTextType. The colour and info-type setters only
 * change fields that are read at bind time, so they affect rows bound after the call. A tap goes
 * to the external listener if one is set; otherwise a BusinessRecommendFragment for the thread
 * link replaces the content of a container view in the host FragmentActivity.
 */
package com.elreto.klduanju.forum.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.text.SpannableString
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.MainActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.forum.model.ForumBasicItemInfo
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.search.SearchResultActivity
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Picasso

/**
 * The context supplies resources and the log tag, and it is also used for navigation when it is a
 * FragmentActivity.
 */
class ForumThreadItemListAdapter(private val mContext: Context) :  RecyclerView.Adapter<ForumThreadItemListAdapter.MyViewHolder>() {
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Typed as Any, but every bind casts entries to ForumBasicItemInfo, so only that type may be
     * stored here.
     */
    private var dataSet: MutableList<Any> = mutableListOf()
    private var titleTextColor: Int = Color.DKGRAY
    private var infoTextColor: Int = Color.GRAY
    /**
     * Read on every bind to choose the info format string and to decide whether the NEW tag may
     * appear.
     */
    private var infoTextType: ItemInfoTYpe = ItemInfoTYpe.DEFAULT_INFO_TYPE

    enum class ItemInfoTYpe {
        DEFAULT_INFO_TYPE,
        PUBLISH_INFO_TYPE,
        FAVOR_INFO_TYPE,
        REPLY_INFO_TYPE
    }

    /** 此处的 ViewId 是用于承载 `BusinessRecommendFragment` 的容器，
     *  点击此 `adapter` 的 `item` 后就在该容器中打开 `BusinessRecommendFragment` */
    private var containerViewId: Int = 0

    /**
     * Lazy, so the activity lookup runs only when the first log line is written; falls back to the
     * adapter's simple class name when no activity is found.
     */
    private val TAG: String by lazy {
        AppUtil.findActivity(mContext)?.localClassName ?: ForumThreadItemListAdapter::class.java.simpleName
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, thread: ForumBasicItemInfo)
    }

    inner class MyViewHolder(val threadView: View) : RecyclerView.ViewHolder(threadView) {
        var threadCoverImage: DJXRoundImageView = threadView.findViewById(R.id.forum_thread_item_cover_custom)
        var threadTitle: TextView = threadView.findViewById(R.id.forum_thread_item_title_custom)
        var threadInfo: TextView = threadView.findViewById(R.id.forum_thread_item_info_custom)
        var threadFavorNum: TextView = threadView.findViewById(R.id.forum_thread_item_favor_num_custom)
        /**
         * Nullable and used with safe calls, so a layout without this view simply shows no NEW
         * tag.
         */
        val threadNewTips: ShapeTextView? = threadView.findViewById(R.id.forum_thread_item_new_tips_custom)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.forum_thread_item_vertical_card, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        if (dataSet.size == 0) return

        // Throws ClassCastException if a non-ForumBasicItemInfo entry ever reaches the list.
        val dataArray = dataSet[position] as ForumBasicItemInfo

        // decoding HTML entities in title
        holder.threadTitle.text = SpannableString.valueOf(dataArray.title).toString().run {
            SpannableString.valueOf(Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY))
        }

        holder.threadTitle.setTextColor(titleTextColor)

        // cover size in dp, converted to px at run time
        val targetWidth: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135f, mContext.resources.displayMetrics).toInt()
        val targetHeight: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, mContext.resources.displayMetrics).toInt()
        // Any exception while building the request is only logged, so the rest of the bind still
        // runs.
        try {
            Picasso.get()
                .load(Uri.parse(dataArray.coverImage))
                .placeholder(R.drawable.default_cover_img)
                .resize(targetWidth, targetHeight)
                .centerCrop()
                .into(holder.threadCoverImage) // ratio 3 : 4
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }

        holder.threadCoverImage.background = mContext.getDrawable(R.color.transparent)

        // 设置剧友互动界面下显示的 info 信息
        when(this.infoTextType) {
            // Each branch wraps the description in a different format string; the combined text is
            // HTML-decoded afterwards, so entities from both parts become characters.
            ItemInfoTYpe.DEFAULT_INFO_TYPE ->
                holder.threadInfo.text = mContext.getString(R.string.forum_thread_item_default_info, dataArray.description)

            ItemInfoTYpe.PUBLISH_INFO_TYPE ->
                holder.threadInfo.text = mContext.getString(R.string.forum_thread_item_publish_info, dataArray.description)

            ItemInfoTYpe.FAVOR_INFO_TYPE ->
                holder.threadInfo.text = mContext.getString(R.string.forum_thread_item_favor_info, dataArray.description)

            ItemInfoTYpe.REPLY_INFO_TYPE ->
                holder.threadInfo.text = mContext.getString(R.string.forum_thread_item_reply_info, dataArray.description)
        }

        holder.threadInfo.setTextColor(infoTextColor)

        // decoding info as above ( title )
        holder.threadInfo.text = SpannableString.valueOf(holder.threadInfo.text).toString().run {
            SpannableString.valueOf(Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY))
        }

        holder.threadFavorNum.text = mContext.getString(R.string.forum_thread_item_custom_favor_num, AppUtil.formatNumber(dataArray.favTimes))
        // Zero or negative counts hide the label. Visibility is set in both branches because
        // holders are recycled and would otherwise keep the previous item's state.
        if(dataArray.favTimes <= 0) {
            holder.threadFavorNum.visibility = View.GONE
        } else {
            holder.threadFavorNum.visibility = View.VISIBLE
        }

        // 只有在默认 info 类型的界面下才会显示 NEW 标签，对于那些超过 30 天的帖子就要移除 NEW 标签了
        if(this.infoTextType == ItemInfoTYpe.DEFAULT_INFO_TYPE) {
            // The tag stays only while the difference is at most 30 * 24 * 60 * 60 = 2,592,000; a
            // difference of 2,678,400 (31 days) hides it.
            val currentTimeStamp = System.currentTimeMillis() / 1000
            val propertyTimeStamp = AppUtil.convertToTimestamp(dataArray.dateLine)
            if((currentTimeStamp - propertyTimeStamp) > 30 * 24 * 60 * 60) {
                holder.threadNewTips?.visibility = TextView.GONE
            } else {
                holder.threadNewTips?.visibility = TextView.VISIBLE
            }
        } else {
            holder.threadNewTips?.visibility = TextView.GONE
        }

        // 如果外部没有设置自定义的点击事件，就点击此 `adapter` 中的某项时，将切换到该帖子的详情界面
        holder.itemView.setOnClickListener {
            // When a listener is set it fully replaces the built-in navigation below.
            if(itemClickListener != null) {
                itemClickListener?.onItemClick(position, dataArray)
            } else {
                // 如果没有外部的某项点击事件，那么就跳转到此 `adapter` 中对应 item 的详情界面
                var itemDetailLink = dataArray.url
                // A non-empty link that lacks the site prefix (checked ignoring case) is treated
                // as relative and gets the prefix prepended; null or empty links pass through
                // unchanged.
                if(!dataArray.url.isNullOrEmpty() && !dataArray.url.contains("https://www.klduanju.com/", true)) {
                    itemDetailLink = "https://www.klduanju.com/" + dataArray.url
                }

                val forumThreadDetailFragment: Fragment = BusinessRecommendFragment.newInstance(itemDetailLink)
                // With any other kind of context, the tap does nothing.
                if(mContext is FragmentActivity) {
                    try {
                        // 如果之前没有初始化 `containerViewId`，此处要给定一处 `containerViewId`，否则 `replace(0, fragment)` 会抛出异常
                        if(containerViewId <= 0) {
                            // The matched container id is stored in the field, so later taps skip
                            // this lookup; other activity types leave it at 0.
                            if(mContext is MainActivity) {
                                this.containerViewId = R.id.djx_top_fl_container
                            } else if(mContext is SearchResultActivity) {
                                this.containerViewId = R.id.search_result_top_fl_container
                            } else if(mContext is SearchActivity) {
                                this.containerViewId = R.id.search_top_fl_container
                            }
                        }

                        // 进入帖子详情界面
                        val fm: FragmentManager = mContext.supportFragmentManager
                        // addToBackStack lets Back pop the detail fragment and restore the earlier
                        // content; commitAllowingStateLoss lets the commit proceed even after the
                        // activity state has been saved.
                        fm.beginTransaction()
                            .replace(containerViewId, forumThreadDetailFragment)
                            .addToBackStack(null)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .commitAllowingStateLoss()
                    } catch (e: Exception) {
                        ElretoLog.d(e.message)
                    }
                }
            }
        }
    }

    /**
     * For example, with 10 items and 5 new ones, the size becomes 15 and the range notified starts
     * at 15 - 5 = 10 with count 5. Null or empty input changes nothing and sends no notification.
     */
    fun addData(newList: List<ForumBasicItemInfo>?) {
        if(newList != null && newList.size >= 1) {
            this.dataSet.addAll(newList)
            notifyItemRangeInserted( this.dataSet.size - newList.size, newList.size)
        }
    }

    fun clear() {
        this.dataSet.clear()
        // Every position is gone, so a full data-set change is signalled rather than a removed
        // range.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    fun getItemClickListener(): OnItemClickListener? {
        return itemClickListener
    }

    fun setTitleTextColor(color: Int) {
        this.titleTextColor = color
    }

    fun setInfoTextColor(color: Int) {
        this.infoTextColor = color
    }

    fun setInfoTextType(infoType: ItemInfoTYpe) {
        this.infoTextType = infoType
    }

    /**
     * Any positive id set here is used as-is and skips the automatic choice based on the host
     * activity type.
     */
    fun setContainerViewId(viewId: Int) {
        this.containerViewId = viewId
    }

    fun getContainerViewId(): Int {
        return containerViewId
    }
}
