/*
 * Stand-in for the patched react-native-webview's RNCWebViewManager, which keeps the chrome client
 * of the web view that plays a video in mWebChromeClient. Nothing in the app sets it: the JavaScript
 * side would, by opening a web view.
 */
package com.reactnativecommunity.webview;

import android.webkit.WebChromeClient;

public class RNCWebViewManager {

    public static RNCWebChromeClient mWebChromeClient;

    public static class RNCWebChromeClient extends WebChromeClient {

        /** True while a video is shown full screen. */
        public boolean isVideoFullscreen;

        @Override
        public void onHideCustomView() {
            isVideoFullscreen = false;
        }
    }
}
