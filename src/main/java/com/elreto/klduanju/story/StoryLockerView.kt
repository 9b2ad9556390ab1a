/*
 * Locker view for the reader that stores the unlock button it is given and reports its height,
 * 400dp in pixels until setRealMeasureHeight changes it. A theme change only shows a long toast
 * with the new color value.
 */
package com.elreto.klduanju.story

import android.content.Context
import android.view.View
import android.widget.Toast
import com.elreto.klduanju.utils.UIUtil
import com.bytedance.sdk.nov.api.widget.AbsNovLockerView

class StoryLockerView(context: Context) : AbsNovLockerView(context) {

    private var unlockButton: View? = null

    private var realMeasureHeight: Int = UIUtil.dp2px(400f)

    override fun getUnlockButton(): View? {
        return unlockButton
    }

    override fun setUnlockButton(unlockButton: View?) {
        this.unlockButton = unlockButton
    }

    override fun getRealMeasureHeight(): Int {
        return realMeasureHeight
    }

    /**
     * Not an override; it changes the height the reader gets from getRealMeasureHeight.
     */
    fun setRealMeasureHeight(realMeasureHeight: Int) {
        this.realMeasureHeight = realMeasureHeight
    }

    override fun updateByTheme(currentThemeColor: Int) {
        Toast.makeText(
            context,
            "当前主题色：@ColorInt=$currentThemeColor",
            Toast.LENGTH_LONG
        ).show()
    }
}
