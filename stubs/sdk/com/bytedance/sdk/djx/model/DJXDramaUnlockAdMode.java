// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): who shows the unlock ad.
package com.bytedance.sdk.djx.model;

public enum DJXDramaUnlockAdMode { MODE_COMMON }
