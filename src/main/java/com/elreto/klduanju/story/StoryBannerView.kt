/*
 * Banner view for the Nov SDK that reports each theme color it is given through a long Toast and
 * declares a measured height of 0.
 */
package com.elreto.klduanju.story

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast
import androidx.annotation.ColorInt
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView

class StoryBannerView : AbsNovBannerView {

  override var realMeasureHeight = 0

  override fun updateByTheme(@ColorInt currentThemeColor: Int) {
    Toast.makeText(context, "当前主题色：@ColorInt=$currentThemeColor", Toast.LENGTH_LONG)
      .show()
  }

  constructor(context: Context, attr: AttributeSet? = null) : super(context, attr)
}
