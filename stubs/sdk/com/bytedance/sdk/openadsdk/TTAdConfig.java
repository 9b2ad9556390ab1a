// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk): the init settings.
package com.bytedance.sdk.openadsdk;

/**
 * Keeps only the app id and name given to its builder.
 */
public final class TTAdConfig {
    final String appId;
    final String appName;

    private TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
    }

    public static final class Builder {
        private String appId;
        private String appName;

        public Builder appId(String id) {
            appId = id;
            return this;
        }

        public Builder appName(String name) {
            appName = name;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
