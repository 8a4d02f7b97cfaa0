/*
 * Common prefix that each class adds to its Android log tag.
 */
package jp.co.velralio.advop.systemmessage.util;

/**
 * AndroidLog用共通Tag定義
 */
public class Tag {
    public static final String PREFIX = "W_SM:";
}
