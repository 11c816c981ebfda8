/*
 * Checks MainActivity's back handling against RNCWebViewManager's shared chrome client. Back
 * closes the activity, unless that client reports a full-screen video, in which case back only
 * leaves full screen.
 */
package com.dordetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.reactnativecommunity.webview.RNCWebViewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * mWebChromeClient is static, so it is cleared after each test to keep one test's client out
     * of the next.
     */
    @After
    public void clearChromeClient() {
        RNCWebViewManager.mWebChromeClient = null;
    }

    @Test
    public void showsTheReactComponentAndBackClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view is expected to be a TextView with this text.
        assertEquals("dordeTor", ((TextView) content.getChildAt(0)).getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesFullScreenVideoFirst() {
        RNCWebViewManager.mWebChromeClient = new RNCWebViewManager.RNCWebChromeClient();
        // The client is set before the activity is built, so the first back press already sees the
        // video in full screen.
        RNCWebViewManager.mWebChromeClient.isVideoFullscreen = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onBackPressed();
        assertFalse(RNCWebViewManager.mWebChromeClient.isVideoFullscreen);
        // Leaving full screen consumes the back press, so the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
