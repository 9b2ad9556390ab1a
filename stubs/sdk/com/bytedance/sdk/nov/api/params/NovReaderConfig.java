// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): reader options, kept and shown by the stand-in reader.
package com.bytedance.sdk.nov.api.params;

import com.bytedance.sdk.nov.api.iface.INovBannerAdProvider;
import com.bytedance.sdk.nov.api.iface.INovLockerInterceptor;
import com.bytedance.sdk.nov.api.iface.INovLockerViewProvider;
import com.bytedance.sdk.nov.api.iface.INovMenuDialogViewProvider;
import com.bytedance.sdk.nov.api.iface.INovMiddleLineAdProvider;
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider;
import com.bytedance.sdk.nov.api.iface.INovReaderListener;
import com.bytedance.sdk.nov.api.iface.INovUnlockListener;

public class NovReaderConfig {
    public enum NovRewardAdMode { MODE_SDK, MODE_CUSTOM }

    public enum NovPageTurnMode { TURN_LEFT_RIGHT_TRANSLATE, TURN_LEFT_RIGHT_SIMULATE, TURN_LEFT_RIGHT_SLIP, TURN_UP_DOWN }

    public enum NovEndPageCardStyle { STYLE_ONLY_TEXT, STYLE_MIX }

    private NovRewardAdMode rewardAdMode = NovRewardAdMode.MODE_SDK;
    private NovPageTurnMode defaultPageTurnMode = NovPageTurnMode.TURN_LEFT_RIGHT_TRANSLATE;
    private int defaultTextSize = 18;
    private int endPageRecSize = 3;
    private NovEndPageCardStyle endPageCardStyle = NovEndPageCardStyle.STYLE_ONLY_TEXT;
    private String rewardCodeId;
    private INovUnlockListener unlockListener;
    private INovReaderListener readerListener;
    private INovLockerInterceptor lockerInterceptor;
    private INovLockerViewProvider customLockerViewProvider;
    private INovMenuDialogViewProvider customMenuDialogViewProvider;
    private INovMiddleLineAdProvider middleLineAdProvider;
    private INovMiddlePageAdProvider middlePageAdProvider;
    private INovBannerAdProvider bannerViewAdProvider;

    public NovRewardAdMode getRewardAdMode() { return rewardAdMode; }
    public void setRewardAdMode(NovRewardAdMode mode) { rewardAdMode = mode; }

    public NovPageTurnMode getDefaultPageTurnMode() { return defaultPageTurnMode; }
    /** null keeps the default mode. */
    public void setDefaultPageTurnMode(NovPageTurnMode mode) { if (mode != null) defaultPageTurnMode = mode; }

    public int getDefaultTextSize() { return defaultTextSize; }
    public void setDefaultTextSize(int size) { if (size > 0) defaultTextSize = size; }

    public int getEndPageRecSize() { return endPageRecSize; }
    public void setEndPageRecSize(int size) { endPageRecSize = Math.max(0, size); }

    public NovEndPageCardStyle getEndPageCardStyle() { return endPageCardStyle; }
    public void setEndPageCardStyle(NovEndPageCardStyle style) { endPageCardStyle = style; }

    public String getRewardCodeId() { return rewardCodeId; }
    public void setRewardCodeId(String id) { rewardCodeId = id; }

    public INovUnlockListener getUnlockListener() { return unlockListener; }
    public void setUnlockListener(INovUnlockListener l) { unlockListener = l; }

    public INovReaderListener getReaderListener() { return readerListener; }
    public void setReaderListener(INovReaderListener l) { readerListener = l; }

    public INovLockerInterceptor getLockerInterceptor() { return lockerInterceptor; }
    public void setLockerInterceptor(INovLockerInterceptor i) { lockerInterceptor = i; }

    public INovLockerViewProvider getCustomLockerViewProvider() { return customLockerViewProvider; }
    public void setCustomLockerViewProvider(INovLockerViewProvider p) { customLockerViewProvider = p; }

    public INovMenuDialogViewProvider getCustomMenuDialogViewProvider() { return customMenuDialogViewProvider; }
    public void setCustomMenuDialogViewProvider(INovMenuDialogViewProvider p) { customMenuDialogViewProvider = p; }

    public INovMiddleLineAdProvider getMiddleLineAdProvider() { return middleLineAdProvider; }
    public void setMiddleLineAdProvider(INovMiddleLineAdProvider p) { middleLineAdProvider = p; }

    public INovMiddlePageAdProvider getMiddlePageAdProvider() { return middlePageAdProvider; }
    public void setMiddlePageAdProvider(INovMiddlePageAdProvider p) { middlePageAdProvider = p; }

    public INovBannerAdProvider getBannerViewAdProvider() { return bannerViewAdProvider; }
    public void setBannerViewAdProvider(INovBannerAdProvider p) { bannerViewAdProvider = p; }
}
