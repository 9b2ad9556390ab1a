/*
 * Menu dialog view for the reader that shows a short toast when the menu panel is shown, when it
 * is hidden and when the theme changes; it adds no views and keeps no state.
 */
package com.elreto.klduanju.story

import android.content.Context
import android.widget.Toast
import com.bytedance.sdk.nov.api.widget.AbsNovMenuDialogView

class StoryMenuDialogView(context: Context) : AbsNovMenuDialogView(context) {
    override fun onMenuDialogShow() {
        Toast.makeText(
            context,
            "面板展示",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onMenuDialogHide() {
        Toast.makeText(
            context,
            "面板隐藏",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun updateByTheme(currentThemeColor: Int) {
        Toast.makeText(
            context,
            "主题变化",
            Toast.LENGTH_SHORT
        ).show()
    }
}
