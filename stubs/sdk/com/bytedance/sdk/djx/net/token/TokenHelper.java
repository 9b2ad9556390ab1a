// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the personal-recommendation switch (kept on the device).
package com.bytedance.sdk.djx.net.token;

import com.bytedance.sdk.djx.IDJXRecSwitchCallback;
import com.bytedance.sdk.djx.core.DJXServiceImpl;

public final class TokenHelper {
    private static final TokenHelper INSTANCE = new TokenHelper();

    public static TokenHelper getInstance() { return INSTANCE; }

    public boolean getRecommendSwitch() { return DJXServiceImpl.get().isPersonRec(); }

    public void setRecommendSwitch(boolean on, IDJXRecSwitchCallback callback) {
        DJXServiceImpl.get().setPersonRec(on);
        if (callback != null) callback.onResult(true, 0, null);
    }
}
