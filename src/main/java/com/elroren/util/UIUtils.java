package com.elroren.util;

import android.content.Context;

public class UIUtils {
    private static final float DEFAULT_FONT_SIZE_PT = 12f;

    /**
     * The WebView's font size in pt: 12 pt scaled by the system font-size setting.
     */
    public static int getWebViewFontSizeInPt(Context context) {
        return Math.round(DEFAULT_FONT_SIZE_PT * context.getResources().getConfiguration().fontScale);
    }
}
