// Stand-in for the url_launcher plug-in's WebViewActivity (callers only finish() it).
package io.flutter.plugins.urllauncher;

import android.app.Activity;

/** The plug-in's in-app browser Activity, without a browser. */
public class WebViewActivity extends Activity {
}
