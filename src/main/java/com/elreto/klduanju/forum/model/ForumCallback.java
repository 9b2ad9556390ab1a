/*
 * Delivers either a typed result with its ForumOthers extras, or a ForumError.
 */
package com.elreto.klduanju.forum.model;

/**
 * 返回结果或错误的回调
 */
public interface ForumCallback<T> {

	public void onSuccess(T response, ForumOthers others);

	public void onError(ForumError error);
}
