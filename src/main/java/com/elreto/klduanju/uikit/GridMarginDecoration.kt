package com.elreto.klduanju.uikit

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every grid item half the margins (in px) on each side, so neighbours are a full margin
 * apart and the outer items keep half a margin to the edge.
 */
class GridMarginDecoration(private val verticalMargin: Int, private val horizontalMargin: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(horizontalMargin / 2, verticalMargin / 2, horizontalMargin / 2, verticalMargin / 2)
    }
}
