// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): init options.
package com.bytedance.sdk.nov.api;

import com.bytedance.sdk.djx.IDJXPrivacyController;

public class NovSdkConfig {
    private boolean debug;
    private boolean newUser;
    private IDJXPrivacyController privacyController;
    private Object router;

    public boolean isDebug() { return debug; }
    public boolean isNewUser() { return newUser; }

    public IDJXPrivacyController getPrivacyController() { return privacyController; }
    public void setPrivacyController(IDJXPrivacyController c) { privacyController = c; }

    /** Any router object; the stand-in keeps it only. */
    public Object getRouter() { return router; }
    public void setRouter(Object r) { router = r; }

    public static class Builder {
        private final NovSdkConfig config = new NovSdkConfig();

        public Builder debug(boolean debug) { config.debug = debug; return this; }

        public Builder newUser(boolean newUser) { config.newUser = newUser; return this; }

        public NovSdkConfig build() { return config; }
    }
}
