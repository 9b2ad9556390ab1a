// Stand-in for the short-story SDK (com.bytedance.sdk.nov.api): parameters of the story home widget.
package com.bytedance.sdk.nov.api.params;

public class NovWidgetHomeParams {
    public final NovReaderConfig readerConfig;

    public NovWidgetHomeParams(NovReaderConfig readerConfig) {
        this.readerConfig = readerConfig != null ? readerConfig : new NovReaderConfig();
    }
}
