/*
 * Shows forum favorites in a RecyclerView as cards with a cover image, title, time since the
 * favorite was saved and a count, and opens the item's link when a card is tapped. Rows enter only
 * through addData, which appends them and reports the inserted range, and clear empties the list
 * and redraws it. onBindViewHolder reads each row back as a ForumFavorInfo. A tap puts a
 * BusinessRecommendFragment for that row's link into the host activity's container.
 */
package com.elreto.klduanju.forum.adapter

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R
import com.elreto.klduanju.forum.model.ForumFavorInfo
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Picasso

class MyFavorItemAdapter(private val mContext: Context) : RecyclerView.Adapter<MyFavorItemAdapter.MyViewHolder>() {

    /**
     * Typed as Any, but only addData fills it, and addData only adds ForumFavorInfo, so the cast
     * in onBindViewHolder holds.
     */
    private var dataSet: MutableList<Any> = mutableListOf()
    /**
     * Lazy, so the activity lookup runs at the first log call, not at construction; if no activity
     * name is found, the fixed fallback string is used.
     */
    private val TAG: String by lazy {
        (AppUtil.findActivity(mContext))?.localClassName
            ?: " MyFavorItemAdapter"
    }

    inner class MyViewHolder(val favorItemView: View) : RecyclerView.ViewHolder(favorItemView) {
        var favorItemCoverImage: DJXRoundImageView =
            favorItemView.findViewById(R.id.djx_forum_favor_cover_custom)
        var favorItemTitle: TextView = favorItemView.findViewById(R.id.djx_forum_favor_title_custom)
        var favorItemInfo: TextView = favorItemView.findViewById(R.id.djx_forum_favor_info_custom)
        var favorItemNum: TextView = favorItemView.findViewById(R.id.djx_forum_favor_num_custom)
        val favorItemTips: ShapeTextView? =
            favorItemView.findViewById(R.id.djx_forum_favor_new_tips_custom)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val favorView =
            inflater.inflate(R.layout.djx_item_forum_favor_vertical_card, parent, false)
        // These values are raw pixels, not dp, so the gap looks smaller on denser screens.
        favorView.setPadding(8, 8, 8, 8)
        return MyViewHolder(favorView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        if (dataSet.size == 0) {
            return
        }
        // The list index matches the adapter position because rows are only appended or cleared.
        val data = dataSet[position] as ForumFavorInfo

        holder.favorItemTitle.text = data.title
        holder.favorItemTitle.setTextColor(Color.DKGRAY)

        val coverImage = holder.favorItemCoverImage
        // Converts 135 x 180 dp to pixels, dropping any fraction. At density 2.0 this gives 270 x
        // 360, which Picasso then decodes to.
        val targetWidth =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                135f,
                mContext.resources.displayMetrics
            ).toInt()
        val targetHeight =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                180f,
                mContext.resources.displayMetrics
            ).toInt()
        try {
            // Picasso needs resize before centerCrop; together they fill the 135:180 frame and
            // trim the overflow.
            Picasso.get().load(Uri.parse(data.coverImage))
                .placeholder(R.drawable.default_cover_img)
                .resize(targetWidth, targetHeight)
                .centerCrop()
                .into(coverImage)
            coverImage.background = mContext.getDrawable(R.color.transparent)
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }

        holder.favorItemInfo.text = mContext.getString(
            R.string.forum_favor_extra_info,
            AppUtil.formatTimeSince(data.dateLine.toLong())
        )
        holder.favorItemInfo.setTextColor(Color.GRAY)
        holder.favorItemNum.text = mContext.getString(
            R.string.djx_forum_favor_num, AppUtil.formatNumber(0)
        )

        holder.itemView.setOnClickListener {
            // A null or empty url is passed on unchanged. For example, "thread/5" gets the root
            // prepended, and a full link that already contains the root is kept as it is.
            var redirectUrl = data.url
            // Relative links are prefixed with the site root
            if (!data.url.isNullOrEmpty() && !data.url.contains(
                    "https://www.favorhub.example/", ignoreCase = true
                )
            ) {
                redirectUrl = "https://www.favorhub.example/" + data.url
            }

            val fragment: Fragment =
                BusinessRecommendFragment.newInstance(redirectUrl)


            val context = mContext
            // When the context is not a FragmentActivity, the tap does nothing.
            if (context is FragmentActivity) {
                context.supportFragmentManager.beginTransaction()
                    .replace(R.id.djx_top_fl_container, fragment)
                    .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commitAllowingStateLoss()
            }

        }

    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    fun addData(newList: List<ForumFavorInfo>?) {
        // Null or empty input changes nothing and sends no notification.
        if (newList == null || newList.size < 1) {
            return
        }
        dataSet.addAll(newList)
        // The new rows start at the old size. With 10 rows and 5 added, the size becomes 15 and
        // this reports 5 rows inserted at index 10.
        notifyItemRangeInserted(dataSet.size - newList.size, newList.size)
    }

    fun clear() {
        dataSet.clear()
        // Every row is removed, so the whole list is invalidated rather than a range.
        notifyDataSetChanged()
    }

}
