/*
 * Shows past search terms as a list of tappable rows, and tapping a row opens the search result
 * screen with that term. Rendering, clicks and updates all read one mutable string list owned by
 * the adapter: updateData replaces its contents through a diff, so only changed rows animate,
 * while clearData empties it and reports the removed range.
 */
package com.elreto.klduanju.search

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.R

class SearchHistoryAdapter(private val context: Context, private val dataList: MutableList<String>) : 
    RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.drama_search_history_item,
            parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = dataList[position]
        holder.tvHistory.text = data
        // The position is read when the tap happens, not at bind time, because inserts or removals
        // since binding may have moved the row; NO_POSITION means the row is being removed, so the
        // tap is ignored.
        holder.tvHistory.setOnClickListener { v ->
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                createOnClickListener(currentPosition).onClick(v)
            }
        }
    }

    /**
     * The term is looked up only when the listener runs, so the given position must still be
     * inside dataList at that moment.
     */
    private fun createOnClickListener(position: Int): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(context, SearchResultActivity::class.java)
            intent.putExtra("key_word", dataList[position])
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    fun updateData(newData: MutableList<String>) {
        // 使用 DiffUtil 来计算数据变化
        val diffResult = DiffUtil.calculateDiff(MyDiffCallback(dataList, newData))
        dataList.clear()
        dataList.addAll(newData)
        // 将数据变化通知适配器
        diffResult.dispatchUpdatesTo(this)
    }

    fun clearData(){
        // The size is captured first because after clear() it would be 0 and no removal would be
        // reported.
        val oldSize = dataList.size
        dataList.clear()
        // 通知适配器数据已从第 0 个位置移除了 oldSize 个项目
        notifyItemRangeRemoved(0, oldSize)
    }


    class MyDiffCallback(private val oldList: List<String>, private val newList: List<String>) :
        DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // 这里需要根据实际情况来判断两个项目是否是同一个项目
            // 例如，如果你的数据模型有唯一的标识符，可以比较这些标识符
            return oldList[oldItemPosition] == newList[newItemPosition]
        }


        /**
         * This is the same check as areItemsTheSame, so matched items are never reported as
         * changed and never rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // 这里需要根据实际情况来判断两个项目的内容是否相同
            // 例如，如果你的数据模型有多个属性，可以比较这些属性
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 适合将View对象的初始化放在初始化方法中
        val tvHistory: TextView = itemView.findViewById(R.id.tvHistory)
    }
    
}
