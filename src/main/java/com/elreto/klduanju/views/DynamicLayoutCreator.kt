package com.elreto.klduanju.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Builds an outer FrameLayout holding one inner FrameLayout. Sizes are given in dp, with -1
 * meaning MATCH_PARENT and -2 meaning WRAP_CONTENT.
 */
class DynamicLayoutCreator(
    private val context: Context,
    private val widthInDp: Int, // 通过外部变量控制宽度
    private val heightInDp: Int,// 通过外部变量控制高度
    private val containerGravity: Int // 控制容器的位置
) {

    // 创建动态 FrameLayout 作为对话框内容的容器
    fun createAdDialogContainer(): FrameLayout {
        // 步骤 1：创建最外层的 FrameLayout 容器
        val adContainer = FrameLayout(context)

        // 使用外部传递的宽度和高度设置 FrameLayout（如果需要的话，可以在此设置背景色等）
        // 宽度如果小于0，则可以使用 WRAP_CONTENT (-2) 或者 MATCH_PARENT (-1)，不然就是直接使用 dp 值转换为像素
        val width = when {
            // 0 and negatives other than -1 and -2 fall back to 385 dp. Example: 300 dp at density
            // 2.0 gives 600 px.
            widthInDp > 0 -> dpToPx(widthInDp)  // 使用外部传递的宽度，转换为像素
            widthInDp == -1 -> ViewGroup.LayoutParams.MATCH_PARENT // 填充父窗口
            widthInDp == -2 -> ViewGroup.LayoutParams.WRAP_CONTENT // 自适应内容大小
            else -> dpToPx(385) // 默认宽度为 385 dp
        }

        // 高度如果小于等于0，则可以使用 WRAP_CONTENT (-2) 或者 MATCH_PARENT (-1)，不然就是直接使用 dp 值转换为像素
        val height = when {
            // Unlike width, an unrecognised height falls back to WRAP_CONTENT.
            heightInDp > 0 -> dpToPx(heightInDp)  // 使用外部传递的高度，转换为像素
            heightInDp == -1 -> ViewGroup.LayoutParams.MATCH_PARENT // 填充父窗口
            heightInDp == -2 -> ViewGroup.LayoutParams.WRAP_CONTENT // 自适应内容大小
            else -> ViewGroup.LayoutParams.WRAP_CONTENT             // 默认高度为自适应
        }
        val frameLayoutParams = FrameLayout.LayoutParams(width, height)
        // The gravity only takes effect when the parent is a FrameLayout.
        frameLayoutParams.gravity = containerGravity // 控制 FrameLayout 在父容器中的位置

        adContainer.layoutParams = frameLayoutParams

        // 步骤 2：创建一个新的 FrameLayout 作为 dialogAdContainer，并添加到 adContainer 中
        val dialogAdContainer = FrameLayout(context)

        // 使用固定的布局参数，适合内容区域
        val innerFrameLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The inner container fills the outer width minus 5 dp on each side.
        innerFrameLayoutParams.gravity = Gravity.CENTER
        innerFrameLayoutParams.marginEnd = dpToPx(5)    // 右外边距
        innerFrameLayoutParams.marginStart = dpToPx(5)  // 左外边距
        innerFrameLayoutParams.topMargin = dpToPx(5)    // 上外边距
        innerFrameLayoutParams.bottomMargin = dpToPx(5) // 下外边距

        dialogAdContainer.layoutParams = innerFrameLayoutParams

        // 将 dialogAdContainer 添加到 adContainer 中
        adContainer.addView(dialogAdContainer)

        // 返回最外层的 adContainer，其中包含 dialogAdContainer
        return adContainer
    }

    // dp 转 px 方法
    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero. Example: 5 dp at density 2.75 is 13.75, giving 13 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
