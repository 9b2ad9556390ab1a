// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): state read by the app.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.net.token.TokenHelper;

public final class DJXUpdate {
    /** Whether personal recommendation is on. */
    public static boolean getPersonRec() {
        return TokenHelper.getInstance().getRecommendSwitch();
    }
}
