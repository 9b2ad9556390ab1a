// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): single or continuous unlock.
package com.bytedance.sdk.djx.model;

public enum DJXUnlockModeType { UNLOCKTYPE_DEFAULT, UNLOCKTYPE_CONTINUES }
