/*
 * Shows a draggable task-guide badge that is moved to the bottom-right of its parent once laid
 * out, and opens TaskCenterActivity when tapped. Flags passed to newInstance are read in
 * onViewCreated and decide whether the close button shows. Setup is guarded by isInited, which is
 * set only after the views are wired. Each tap swaps the guide image to its open picture, plays a
 * spin-and-pulse animation, then restores the original picture when that animation ends.
 */
package com.elreto.klduanju.task

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.uikit.DraggableFrameLayout
import com.elreto.klduanju.utils.ElretoLog

class TaskGuideFragment : Fragment() {

    companion object {
        private const val TAG = "TaskGuideFragment"
        const val HIDE_CLOSE_BTN = "hide_close_btn"
        const val ADJUST_TO_CLOSE_EDGE = "adjust_to_close_edge"

        /**
         * Flags go into the arguments Bundle, which the fragment framework restores when it
         * recreates the fragment, so they outlive configuration changes.
         */
        fun newInstance(isHideCloseBtn: Boolean, isAdjustToCloseEdge: Boolean): TaskGuideFragment {
            val args = Bundle()
            val fragment = TaskGuideFragment()
            args.putBoolean(HIDE_CLOSE_BTN, isHideCloseBtn)
            args.putBoolean(ADJUST_TO_CLOSE_EDGE, isAdjustToCloseEdge)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var container: DraggableFrameLayout
    private lateinit var closeBtn: ImageButton
    private lateinit var taskBar: TextView
    private lateinit var guideBox: ImageView
    /**
     * The true default survives only when arguments is null; a Bundle lacking the key makes
     * getBoolean return false instead.
     */
    private var isHideCloseBtn: Boolean = true
    private var isAdjustToCloseEdge: Boolean = true
    private var isInited = false
    /**
     * Alternates with openImageRes: taskGuideAnimator shows the open picture during the animation
     * and puts this one back at its end.
     */
    private val originalImageRes = R.drawable.elreto_task_guide_tip
    private val openImageRes = R.drawable.elreto_task_guide_tip_open
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.task_guide_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * isInited is set only after initView returns, so a call that threw or found no view leaves it
     * false and a later call will retry.
     */
    private fun init() {
        if (isInited) {
            return
        }

        try {
            // view is null outside the window between onCreateView and onDestroyView; nothing is
            // wired then.
            view?.let {
                initView(it)
                isInited = true
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
            Toast.makeText(requireContext(), "TaskGuideFragment init exception with e = $e", Toast.LENGTH_LONG).show()
        }
    }

    private fun initView(view: View) {
        arguments?.let {
            isHideCloseBtn = it.getBoolean(HIDE_CLOSE_BTN)
            isAdjustToCloseEdge = it.getBoolean(ADJUST_TO_CLOSE_EDGE)
        }
        container = view.findViewById(R.id.task_guide_container)
        initProgressContainer(container)
        closeBtn = view.findViewById(R.id.task_guide_close_button)
        closeBtn.setOnClickListener {
            // INVISIBLE hides the badge but keeps its layout space; nothing here makes it visible
            // again.
            container.visibility = View.INVISIBLE
        }
        if (isHideCloseBtn) {
            closeBtn.visibility = View.INVISIBLE
        } else {
            closeBtn.visibility = View.VISIBLE
        }
        taskBar = view.findViewById(R.id.task_task_guide_bar)

        // Animation is started before the activity launch so the swap is already under way when
        // TaskCenterActivity opens.
        val containerClick = View.OnClickListener {
            taskGuideAnimator()
            goTaskCenter()
        }
        guideBox = view.findViewById(R.id.task_guide_box)
        container.setOnClickListener(containerClick)
    }

    private fun goTaskCenter() {
        startActivity(Intent(requireContext(), TaskCenterActivity::class.java))
    }

    private fun showGuideDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.task_guide_bar_text))
            .setMessage(getString(R.string.task_guide_click_tip))
            .setPositiveButton("OK") { dialog, which ->
            }.show()
    }

    /**
     * post defers the work until after layout, when parent and child sizes are real rather than
     * zero. Example: parent 1080x1920, badge 200x200, minRightMargin 30, bottomMargin 0,
     * minBottomMargin 40 give leftMargin 1080 - 230 = 850 and topMargin 1920 - 40 - 200 = 1680.
     */
    private fun initProgressContainer(draggableFrameLayout: DraggableFrameLayout) {
        // Move the container to the bottom-right corner of its parent once laid out
        draggableFrameLayout.post {
            val parent = draggableFrameLayout.parent as? ViewGroup
            if (parent != null) {
                val parentWidth = parent.width
                val marginRight = draggableFrameLayout.width + draggableFrameLayout.minRightMargin

                val screenHeight = parent.height
                // Any existing bottom margin is added to the gap rather than replaced, so the
                // badge sits that much higher.
                val currentBottomMargin =
                    (draggableFrameLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin
                        ?: 0
                val marginBottom = currentBottomMargin + draggableFrameLayout.minBottomMargin
                val parmas =
                    (draggableFrameLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = screenHeight - marginBottom - draggableFrameLayout.height
                        leftMargin = parentWidth - marginRight
                    }
                // Reassigning the params makes the view request a new layout so the changed
                // margins take effect.
                draggableFrameLayout.layoutParams = parmas
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Rotation 0 to 360 degrees and scale 1 to 1.2 to 1 on both axes run together over 500 ms.
     */
    private fun taskGuideAnimator() {
            // Set the image resource immediately
            guideBox.setImageResource(openImageRes)

            val rotate = ObjectAnimator.ofFloat(guideBox, "rotation", 0f, 360f).apply {
                duration = 500
            }
            val scaleX = ObjectAnimator.ofFloat(guideBox, "scaleX", 1f, 1.2f, 1f).apply {
                duration = 500
            }
            val scaleY = ObjectAnimator.ofFloat(guideBox, "scaleY", 1f, 1.2f, 1f).apply {
                duration = 500
            }
            val animatorSet = AnimatorSet().apply {
                playTogether(rotate, scaleX, scaleY)
                addListener(SimpleAnimatorListener {
                    // Set the image resource back after the animation ends
                    guideBox.setImageResource(originalImageRes)
                })
            }
            animatorSet.start()

    }

    /**
     * Adapter that leaves three callbacks empty and forwards only the end event.
     * AnimatorSet.cancel also calls onAnimationEnd, so the image is restored even when the set is
     * cancelled.
     */
    class SimpleAnimatorListener(
        private val onEnd: () -> Unit
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            onEnd()
        }

        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }
}
