package com.brasavel.utils;

import java.util.regex.Pattern;

public class EmojiFilter {

    /**
     * An in-app emoji code is a name in square brackets, e.g. "[smile]".
     */
    private static final Pattern WHERECOM_EMOJI = Pattern.compile("(\\[[^\\[\\]\\s]+\\])+");

    /**
     * True when the text is made only of in-app emoji codes.
     */
    public static boolean isWherecomEmoji(String text) {
        return text != null && WHERECOM_EMOJI.matcher(text).matches();
    }
}
