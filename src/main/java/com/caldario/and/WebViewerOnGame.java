package com.caldario.and;

/**
 * The in-game web page. Only its open state is held here.
 */
public class WebViewerOnGame {

    // true while the in-game web page is shown
    public static boolean isopen = false;
}
