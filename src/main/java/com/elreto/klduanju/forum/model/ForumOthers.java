/*
 * Each override delegates to CommonOthers and casts the result, so a chain such as new
 * ForumOthers().setTotal(5).setHasMore(true) keeps the ForumOthers type. The cast throws
 * ClassCastException if the parent returns anything other than a ForumOthers.
 */
package com.elreto.klduanju.forum.model;

import com.elreto.klduanju.api.model.CommonOthers;

/**
 * 附加返回信息，setter 返回本类型以便链式调用
 */
public class ForumOthers extends CommonOthers {

    @Override
    public ForumOthers setTotal(int total) {
        return (ForumOthers)super.setTotal(total);
    }

    @Override
    public ForumOthers setHasMore(boolean hasMore) {
        return (ForumOthers)super.setHasMore(hasMore);
    }

    @Override
    public ForumOthers setRequestId(String requestId) {
        return (ForumOthers)super.setRequestId(requestId);
    }

    @Override
    public ForumOthers addOther(Object key, Object value) {
        return (ForumOthers)super.addOther(key, value);
    }
}
