// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): the logged-in user.
package com.bytedance.sdk.djx.model;

public class DJXUser {
}
