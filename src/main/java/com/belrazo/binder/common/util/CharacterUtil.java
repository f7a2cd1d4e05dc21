package com.belrazo.binder.common.util;

/**
 * Rules for characters in people's names.
 */
public final class CharacterUtil {

    private CharacterUtil() {
    }

    /**
     * Names in Chinese, Japanese and Korean scripts are written last name first, with no space.
     */
    public static boolean usesLastNameFirst(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}
