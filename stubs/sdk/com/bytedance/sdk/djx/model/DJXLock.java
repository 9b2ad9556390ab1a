// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): answer of verifyDramaParams.
package com.bytedance.sdk.djx.model;

public class DJXLock {
}
