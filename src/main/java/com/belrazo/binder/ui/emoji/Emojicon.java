/*
 * Holds one emoji string chosen by the user, plus the fixed table offered in the pickers; the
 * constructor keeps the given string unchanged and getEmoji returns it.
 */
package com.belrazo.binder.ui.emoji;

/**
 * One emoji a user can pick.
 */
public class Emojicon {
    /**
     * The emoji offered in the pickers.
     */
    static final String[] ALL = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE0E",
            "\uD83D\uDE09", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34",
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDCAA", "\uD83D\uDC4C",
            "\u2764\uFE0F", "\uD83C\uDF89", "\uD83D\uDD25", "\u2705", "\u274C", "\u2B50"
    };

    /**
     * Set once and never checked, so it may be null or any string outside ALL.
     */
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
