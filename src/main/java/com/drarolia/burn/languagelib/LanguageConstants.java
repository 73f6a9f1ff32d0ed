/*
 * Holds the language code strings used by the language library: two-letter codes for most
 * languages, with zh-hant marking traditional Chinese rather than a region code.
 */
package com.drarolia.burn.languagelib;

/**
 * 语言设置
 *
 */

public class LanguageConstants {
    /**
     * 简体中文
     */
    public static final String SIMPLIFIED_CHINESE = "zh";
    /**
     * 繁体中文
     */
    public static final String TRADITIONAL_CHINESE = "zh-hant";
    /**
     * 英文
     */
    public static final String ENGLISH = "en";

    public static final String FRANCE = "fr";

    public static final String GERMAN = "de";

    public static final String ITALIAN = "it";

    public static final String JAPAN = "ja";

}
