/*
 * Shows a bare WebView as the whole content of this activity. The nested chrome client handles
 * HTML5 full-screen video by putting the page's custom view on top of the current React activity's
 * content root: full screen, black background, landscape. It hides the web view until the video is
 * dismissed. mReactContext and mWebView are dereferenced without checks, so they must be set
 * before onShowCustomView is called. mVideoView doubles as the flag that says a video is showing.
 */
package com.dordetor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

public class WebActivity extends Activity {
    WebView wv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wv = new WebView(this);
        setContentView(wv);
    }
    private class MyWebChromeClient extends WebChromeClient{

    }
    protected static class RNCWebChromeClient extends WebChromeClient {
        /**
         * Hides the status and navigation bars, lays content out behind them, and keeps immersive
         * sticky mode so the bars return only briefly after a swipe.
         */
        protected static final int FULLSCREEN_SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        /**
         * The video fills the content root in both directions and is centered.
         */
        protected static final FrameLayout.LayoutParams FULLSCREEN_LAYOUT_PARAMS =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);

        protected ReactContext mReactContext;
        protected View mWebView;
        /**
         * Non-null exactly while a custom view is on screen; both show and hide check it before
         * acting.
         */
        protected View mVideoView;
        protected CustomViewCallback mCustomViewCallback;
        CustomViewCallback mCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one video can be played at a time
            if (mVideoView != null) {
                // A second request is turned down at once by calling its own callback, so the
                // WebView knows it was not shown.
                callback.onCustomViewHidden();
                return;
            }
            mVideoView = view;
            mCustomViewCallback = callback;

            // The immersive flags need KitKat. FLAG_LAYOUT_NO_LIMITS lets the window extend beyond
            // the screen decorations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mVideoView.setSystemUiVisibility(FULLSCREEN_SYSTEM_UI_VISIBILITY);
                mReactContext.getCurrentActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
            mVideoView.setBackgroundColor(Color.BLACK);

            ViewGroup content =
                    mReactContext.getCurrentActivity().findViewById(android.R.id.content);
            // Added last to the content root, so it draws above the existing React views.
            content.addView(mVideoView, FULLSCREEN_LAYOUT_PARAMS);

            mReactContext.getCurrentActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // The web view stays hidden until onHideCustomView makes it visible again.
            mWebView.setVisibility(View.GONE);
        }

        @Override @SuppressWarnings("deprecation")
        public void onHideCustomView() {
            if (mVideoView == null) {
                // Calling hide with nothing shown does nothing, so repeated back presses are
                // harmless.
                return;
            }
            mVideoView.setVisibility(View.GONE);
            ViewGroup content =
                    mReactContext.getCurrentActivity().findViewById(android.R.id.content);
            content.removeView(mVideoView);
            // The WebView is told only after the view is removed. Clearing the fields afterwards
            // lets the next onShowCustomView go ahead.
            mCustomViewCallback.onCustomViewHidden();
            mVideoView = null;
            mCustomViewCallback = null;

            mWebView.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mReactContext.getCurrentActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
            // Orientation is set to portrait on exit, whatever it was before the video started.
            mReactContext.getCurrentActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
