package com.galbetro.totalcontrol.imaging;

public class StringUtils {

    /**
     * @return true for null and for ""; whitespace counts as text
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
