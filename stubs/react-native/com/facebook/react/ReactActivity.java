/*
 * Stand-in for React Native's ReactActivity (React Native's core is native code and cannot run on
 * a JVM). Where React Native would render the JavaScript component named by getMainComponentName(),
 * this shows a plain text view naming it. Back is Activity's own.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {

    /** The name of the JavaScript component this screen renders. */
    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
