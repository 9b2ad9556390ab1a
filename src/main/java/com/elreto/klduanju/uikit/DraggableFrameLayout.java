/*
 * Lets the user drag this FrameLayout around inside its parent by rewriting its leftMargin and
 * topMargin, which are measured from the parent's padded edge. ACTION_DOWN records where the
 * finger grabbed the view. Each move larger than 10px moves the view and clamps it to the parent's
 * padded area, also keeping the minimum margins when that check is on. A release with no drag is
 * treated as a click. A release after a drag can snap the view toward the nearest edge. The
 * minimum margins come from XML attributes and default to 12dp. The parent must supply
 * FrameLayout.LayoutParams, because the margin code casts to that type.
 */
package com.elreto.klduanju.uikit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.elreto.klduanju.R;
import com.elreto.klduanju.utils.UIUtil;

public class DraggableFrameLayout extends FrameLayout {

    /**
     * Set to DOWN, MOVE or UP as events are handled. UP and CANCEL only run the tap or snap logic
     * when the previous recorded action was DOWN or MOVE.
     */
    private int lastAction;

    /**
     * Raw finger position minus the view's left/top at ACTION_DOWN. Subtracting this from later
     * raw positions gives a new top-left that keeps the grab point under the finger.
     */
    private float dX, dY;

    /**
     * Raw position of the last accepted move. It is not updated for moves under the threshold, so
     * small moves add up until one exceeds 10px.
     */
    private float lastX;
    private float lastY;

    private int minLeftMargin = 0;  // 距离左边界的最小边距
    private int minTopMargin = 0;   // 距离上边界的最小边距
    private int minRightMargin = 0; // 距离右边界的最小边距
    private int minBottomMargin = 0; // 距离下边界的最小边距

    private boolean isMinMarginEnabled = true; // 是否启用边界约束
    private boolean isAdjustToCloseEdge = true;//手指抬起是否要吸附到最近的边

    /**
     * Reset to false on every ACTION_DOWN, so the initial true value is only seen before the first
     * touch.
     */
    private boolean isDragging = true;//是否在拖动

    public DraggableFrameLayout(Context context) {
        super(context);
        // Only the four margins are set here. Both flags keep their field defaults of true.
        initMiniBorderParam(context);
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMiniBorderParma(context, attrs);
    }

    public DraggableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMiniBorderParma(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Example: the view's left is 50 and the finger's raw x is 300, so dX is 250. A
                // later raw x of 340 gives newLeft 90.
                dX = event.getRawX() - getLeft();
                dY = event.getRawY() - getTop();
                lastAction = MotionEvent.ACTION_DOWN;
                lastX = event.getRawX();
                lastY = event.getRawY();
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - lastX;
                float deltaY = event.getRawY() - lastY;
                // 判断是否为拖动操作，如果移动距离超过 10 像素，则认为是拖动
                if (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10) {
                    isDragging = true;
                } else {
                    // 移动距离很小，不认为是拖动，直接返回
                    return true;
                }
                lastX = event.getRawX();
                lastY = event.getRawY();

                int newLeft = (int) (event.getRawX() - dX);
                int newTop = (int) (event.getRawY() - dY);
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) parent;
                    int parentLeft = parentView.getPaddingLeft();
                    int parentTop = parentView.getPaddingTop();
                    int parentRight = parentView.getWidth() - parentView.getPaddingRight();
                    int parentBottom = parentView.getHeight() - parentView.getPaddingBottom();
                    int width = getWidth();
                    int height = getHeight();

                    // 根据 isMinMarginEnabled 判断是否启用了最小边距约束
                    if (isMinMarginEnabled) {
                        // Example: parent width 1080 with no padding, view width 200, both
                        // horizontal margins 36. newLeft is clamped to the range 36..844. If the
                        // view is too wide for that range, Math.max wins and the view is pinned at
                        // the left bound.
                        newLeft = Math.max(parentLeft + minLeftMargin, Math.min(newLeft, parentRight - width - minRightMargin));
                        newTop = Math.max(parentTop + minTopMargin, Math.min(newTop, parentBottom - height - minBottomMargin));
                    } else {
                        newLeft = Math.max(parentLeft, Math.min(newLeft, parentRight - width));
                        newTop = Math.max(parentTop, Math.min(newTop, parentBottom - height));
                    }
                    // Margins are stored relative to the parent's padding, which is why parentLeft
                    // and parentTop are subtracted here. setLayoutParams triggers a new layout
                    // pass.
                    LayoutParams params = (LayoutParams) getLayoutParams();
                    params.leftMargin = newLeft - parentLeft;
                    params.topMargin = newTop - parentTop;
                    setLayoutParams(params);
                    lastAction = MotionEvent.ACTION_MOVE;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up with no move past the threshold counts as a tap; a cancel does not.
                if (lastAction == MotionEvent.ACTION_DOWN || lastAction == MotionEvent.ACTION_MOVE) {
                    // 根据移动距离判断是点击还是拖动
                    if (!isDragging) {
                        // 判断为点击操作
                        // 调用 performClick() 方法，让系统处理点击事件
                        if (action == MotionEvent.ACTION_UP) {
                            performClick();
                        }
                        return true; // 消耗此次事件
                    } else {
                        isDragging = false;
                    }

                    // Snapping only happens after a real drag, because the tap path above returns
                    // before reaching this line.
                    if (isAdjustToCloseEdge) {
                        adjustToCloseSingleEdge();
                    }
                }
                lastAction = MotionEvent.ACTION_UP;
                break;

            default:
                // Other actions, such as extra pointers, fall through to FrameLayout's default
                // handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * The result of super.performClick() is discarded, so this returns true whether or not a click
     * listener ran.
     */
    @Override
    public boolean performClick() {
        // 调用父类的 performClick 方法，处理点击事件
        super.performClick();
        // 返回 true 表示事件已处理，不进行事件传递
        return true;
    }


    /**
     * Moves the view into a corner by snapping each axis separately to its nearer side and
     * applying the minimum margin on that side. A tie goes to the right or bottom side because the
     * comparisons use a strict <. Example: with xLeft 100 and xRight 780, leftMargin becomes
     * minLeftMargin.
     */
    private void adjustToClosestDoubleEdge() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            int parentLeft = parentView.getPaddingLeft();
            int parentTop = parentView.getPaddingTop();
            int parentRight = parentView.getWidth() - parentView.getPaddingRight();
            int parentBottom = parentView.getHeight() - parentView.getPaddingBottom();
            int width = getWidth();
            int height = getHeight();

            LayoutParams params = (LayoutParams) getLayoutParams();
            int left = params.leftMargin + parentLeft;
            int top = params.topMargin + parentTop;

            int xLeft = left - parentLeft;
            int xRight = parentRight - (left+width);
            int yTop = top - parentTop;
            int yBottom = parentBottom - (top+height);

            if (xLeft < xRight) {
                params.leftMargin = minLeftMargin;
            } else {
                params.leftMargin = parentRight - width - minRightMargin - parentLeft;
            }

            if (yTop < yBottom) {
                params.topMargin = minTopMargin;
            } else {
                params.topMargin = parentBottom - height - minBottomMargin - parentTop;
            }

            setLayoutParams(params);
        }
    }

    /**
     * Uses the laid-out left/top rather than the margins. Edges are tested in order: left, right,
     * top, bottom. An edge is a candidate only if its distance is at least its minimum margin.
     * Each candidate closer than the best so far moves the view onto that edge at its minimum
     * margin. Example: parent 1080x1920, view 200x200 at left 100 and top 900, all margins 36.
     * This gives xLeft 100, xRight 780, yTop 900, yBottom 820. Only the left edge qualifies as
     * closest, so left becomes 36 and top stays 900.
     */
    private void adjustToCloseSingleEdge() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            int width = getWidth();
            int height = getHeight();

            int left = getLeft();
            int top = getTop();
            int parentLeft = parentView.getPaddingLeft();
            int parentTop = parentView.getPaddingTop();
            int parentRight = parentView.getWidth() - parentView.getPaddingRight();
            int parentBottom = parentView.getHeight() - parentView.getPaddingBottom();
            int xLeft = left - parentLeft;
            int xRight = parentRight - (left+width);
            int yTop = top - parentTop;
            int yBottom = parentBottom - (top+height);

            // 吸附到距离最近的一条边
            int minDistance = Integer.MAX_VALUE;
            // A strict < means an earlier edge keeps the snap on a tie.
            if(xLeft >= minLeftMargin && xLeft < minDistance) {
                minDistance = xLeft;
                left = parentLeft + minLeftMargin;
            }
            if(xRight >= minRightMargin && xRight < minDistance) {
                minDistance = xRight;
                left = parentRight - width - minRightMargin;
            }
            if(yTop >= minTopMargin && yTop < minDistance) {
                minDistance = yTop;
                top = parentTop + minTopMargin;
            }
            if(yBottom >= minBottomMargin && yBottom < minDistance) {
                minDistance = yBottom;
                top = parentBottom - height - minBottomMargin;
            }

            LayoutParams params = (LayoutParams) getLayoutParams();
            params.leftMargin = left - parentLeft;
            params.topMargin = top - parentTop;
            setLayoutParams(params);
        }
    }



    /**
     * Each margin attribute falls back to 12dp and each flag falls back to true. The TypedArray is
     * recycled after reading so the platform can reuse it.
     */
    private void initMiniBorderParma(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DraggableFrameLayout);
        minLeftMargin = typedArray.getDimensionPixelSize(R.styleable.DraggableFrameLayout_dfl_minLeftMargin, UIUtil.dpToPx(context, 12.0F));
        minTopMargin = typedArray.getDimensionPixelSize(R.styleable.DraggableFrameLayout_dfl_minTopMargin, UIUtil.dpToPx(context, 12.0F));
        minRightMargin = typedArray.getDimensionPixelSize(R.styleable.DraggableFrameLayout_dfl_minRightMargin, UIUtil.dpToPx(context, 12.0F));
        minBottomMargin = typedArray.getDimensionPixelSize(R.styleable.DraggableFrameLayout_dfl_minBottomMargin, UIUtil.dpToPx(context, 12.0F));
        isMinMarginEnabled = typedArray.getBoolean(R.styleable.DraggableFrameLayout_dfl_isMinMarginEnabled, true);
        isAdjustToCloseEdge = typedArray.getBoolean(R.styleable.DraggableFrameLayout_dfl_isAdjustToCloseEdge, true);
        typedArray.recycle();
    }

    private void initMiniBorderParam(Context context) {
        minLeftMargin = UIUtil.dpToPx(context, 12.0F);
        minRightMargin = UIUtil.dpToPx(context, 12.0F);
        minTopMargin = UIUtil.dpToPx(context, 12.0F);
        minBottomMargin = UIUtil.dpToPx(context, 12.0F);
    }

    public int getMinTopMargin() {
        return minTopMargin;
    }

    public int getMinBottomMargin() {
        return minBottomMargin;
    }

    public int getMinLeftMargin() {
        return minLeftMargin;
    }

    public int getMinRightMargin() {
        return minRightMargin;
    }
}
