// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): start settings.
package com.bytedance.sdk.djx;

public class DJXSdkConfig {
    public IDJXPrivacyController privacyController;

    public static class Builder {
        public Builder debug(boolean debug) { return this; }

        public Builder newUser(boolean newUser) { return this; }

        public DJXSdkConfig build() { return new DJXSdkConfig(); }
    }
}
