// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): settings of a drama detail player.
package com.bytedance.sdk.djx.model;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaAdCustomProvider;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;

public class DJXDramaDetailConfig {
    public interface IDJXCustomReport {
        void onEnterCustomReport(Context context, long groupId);
    }

    public int mFreeSet;
    public IDJXDramaUnlockListener mUnlockListener;
    public IDJXDramaListener mListener;
    public IDJXAdListener mAdListener;
    public IDJXDramaAdCustomProvider mAdProvider;
    public IDJXCustomReport mCustomReport;
    public boolean mInfiniteScroll;

    /**
     * The unlock ad mode passed in is dropped in this stub, while the SDK keeps it in the config
     * to decide who shows the unlock ad.
     */
    public static DJXDramaDetailConfig obtain(DJXDramaUnlockAdMode mode, int freeSet, IDJXDramaUnlockListener listener) {
        DJXDramaDetailConfig c = new DJXDramaDetailConfig();
        c.mFreeSet = freeSet;
        c.mUnlockListener = listener;
        return c;
    }

    public DJXDramaDetailConfig infiniteScrollEnabled(boolean enabled) { mInfiniteScroll = enabled; return this; }
    public DJXDramaDetailConfig listener(IDJXDramaListener listener) { mListener = listener; return this; }
    public DJXDramaDetailConfig adListener(IDJXAdListener listener) { mAdListener = listener; return this; }
    public DJXDramaDetailConfig adCustomProvider(IDJXDramaAdCustomProvider provider) { mAdProvider = provider; return this; }
    public DJXDramaDetailConfig setCustomReport(IDJXCustomReport report) { mCustomReport = report; return this; }

    // The stand-in player draws none of these SDK controls, so the switches below change nothing.
    public DJXDramaDetailConfig hideLikeButton(boolean hide) { return this; }
    public DJXDramaDetailConfig hideFavorButton(boolean hide) { return this; }
    public DJXDramaDetailConfig hideRewardDialog(boolean hide) { return this; }
    public DJXDramaDetailConfig hideBack(boolean hide, View.OnClickListener listener) { return this; }
    public DJXDramaDetailConfig hideTopInfo(boolean hide) { return this; }
    public DJXDramaDetailConfig hideBottomInfo(boolean hide) { return this; }
    public DJXDramaDetailConfig hideMore(boolean hide) { return this; }
    public DJXDramaDetailConfig hideCellularToast(boolean hide) { return this; }
    public DJXDramaDetailConfig hideDoubleClick(boolean hide) { return this; }
    public DJXDramaDetailConfig setScriptTipsTopMargin(int px) { return this; }
    public DJXDramaDetailConfig setIcpTipsBottomMargin(int px) { return this; }
    public DJXDramaDetailConfig setTopOffset(int px) { return this; }
    public DJXDramaDetailConfig setBottomOffset(int px) { return this; }
}
