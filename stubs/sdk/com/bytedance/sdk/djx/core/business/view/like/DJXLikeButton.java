// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): like/favourite button (a heart whose colour shows the state).
package com.bytedance.sdk.djx.core.business.view.like;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class DJXLikeButton extends TextView implements View.OnClickListener {
    private boolean liked;
    private int animColor = Color.RED;

    public DJXLikeButton(Context context) {
        this(context, null);
    }

    public DJXLikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("\u2764");
        setGravity(Gravity.CENTER);
        setLiked(false);
    }

    public boolean isLiked() { return liked; }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setTextColor(liked ? animColor : Color.LTGRAY);
    }

    public void setAnimColor(int color) {
        animColor = color;
        setLiked(liked);
    }

    /** The button's own tap: toggles the state. */
    @Override
    public void onClick(View v) {
        setLiked(!liked);
    }
}
