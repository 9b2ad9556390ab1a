/*
 * Plain holder for a forum call's error code and message; toString prints both.
 */
package com.elreto.klduanju.forum.model;

/**
 * 论坛接口错误：code 为服务端返回码（网络或解析失败时为 0），msg 为说明
 */
public class ForumError {
    public int code;
    public String msg;

    @Override
    public String toString() {
        return "ForumError{code=" + code + ", msg='" + msg + "'}";
    }
}
