package com.elreto.klduanju.utils;

public final class CommonConstants {
    /**
     * File name prefix of the saved share-app image (see AppUtil.createShareAppImage).
     */
    public static final String ShareTaskAppOfImage = "com.elreto.klduanju.share";

    private CommonConstants() {
    }
}
