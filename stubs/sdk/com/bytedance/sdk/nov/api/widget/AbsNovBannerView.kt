// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): the reader's bottom banner. Kotlin, because the app overrides realMeasureHeight as a property.
package com.bytedance.sdk.nov.api.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class AbsNovBannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    abstract var realMeasureHeight: Int

    abstract fun updateByTheme(currentThemeColor: Int)
}
