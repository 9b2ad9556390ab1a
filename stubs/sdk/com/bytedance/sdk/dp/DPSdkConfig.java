// Stand-in for the short-video SDK (com.bytedance.sdk.dp): init options.
package com.bytedance.sdk.dp;

public class DPSdkConfig {
    boolean debug;

    public static class Builder {
        private final DPSdkConfig config = new DPSdkConfig();

        public Builder debug(boolean debug) { config.debug = debug; return this; }

        public DPSdkConfig build() { return config; }
    }
}
