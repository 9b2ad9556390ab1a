// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): extra data of a service answer.
package com.bytedance.sdk.djx.model;

public class DJXOthers {
}
