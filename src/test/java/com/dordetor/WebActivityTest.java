/*
 * Checks that WebActivity puts its web view in the content view and that its chrome client shows
 * and hides a full-screen custom view. Showing swaps the web view for the video in landscape, a
 * second show is refused through its own callback, and hiding puts the web view and portrait back.
 */
package com.dordetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void opensAWebView() {
        // After setup the web view wv is the first child of the content view.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.wv, content.getChildAt(0));
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebActivity.RNCWebChromeClient client = new WebActivity.RNCWebChromeClient();
        // The client is given a React context on this activity and the activity's web view before
        // any custom view is shown.
        client.mReactContext = new ReactContext(activity);
        client.mWebView = activity.wv;
        // Each slot counts calls to one custom view's hide callback, so a test can tell which view
        // was dismissed.
        int[] hidden = new int[2];
        View video = new View(activity);

        client.onShowCustomView(video, () -> hidden[0]++);
        // The video is added as the last child of the content view.
        assertSame(video, content.getChildAt(content.getChildCount() - 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.wv.getVisibility());

        client.onShowCustomView(new View(activity), () -> hidden[1]++);
        // A second show while one is already up calls its own callback right away and adds
        // nothing, so the child count stays at 2.
        assertEquals(1, hidden[1]);
        assertEquals(2, content.getChildCount());

        client.onHideCustomView();
        // Hiding calls the first view's callback once and removes it, leaving only the web view.
        assertEquals(1, hidden[0]);
        assertEquals(1, content.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.wv.getVisibility());
    }
}
