/*
 * Holds paging details (total, hasMore, requestId) plus a free-form map of extra entries. Each
 * setter returns this, so calls can be chained.
 */
package com.elreto.klduanju.api.model;

import java.util.HashMap;
import java.util.Map;

public class CommonOthers {
    public Map<Object, Object> others = new HashMap<>();
    public int total;
    public boolean hasMore;
    public String requestId;

    public CommonOthers setTotal(int total) {
        this.total = total;
        return this;
    }

    public CommonOthers setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        return this;
    }

    public CommonOthers setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * Pairs with a null key or a null value are dropped without notice. A repeated key replaces
     * the earlier value.
     */
    public CommonOthers addOther(Object key, Object value) {
        if (key != null && value != null) {
            others.put(key, value);
        }
        return this;
    }

}
