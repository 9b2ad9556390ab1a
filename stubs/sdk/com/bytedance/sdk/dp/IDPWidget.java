// Stand-in for the short-video SDK (com.bytedance.sdk.dp): a widget built by DPSdk.factory().
package com.bytedance.sdk.dp;

import androidx.fragment.app.Fragment;

public interface IDPWidget {
    Fragment getFragment();
}
