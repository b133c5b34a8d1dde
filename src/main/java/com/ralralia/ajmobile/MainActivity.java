/*
 * Makes the app's folders, then loads the bundled index.html into the layout's WebView with
 * JavaScript on and a JavaScriptInterface exposed as the page's object named bridge.
 */
package com.ralralia.ajmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralralia.android.aj.aqyver.R;

/**
 * The inspection app's start: its page in a WebView, joined to the app by JavaScriptInterface.
 */
public class MainActivity extends Activity {
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The export and seal code make their folders inside ajzf.
		FileUtil.setMkdir(this);
		WebView web = (WebView) findViewById(R.id.wv);
		web.getSettings().setJavaScriptEnabled(true);
		// Added before loadUrl, since an added object only reaches the page on its next load.
		web.addJavascriptInterface(new JavaScriptInterface(this, web), "bridge");
		web.loadUrl("file:///android_asset/index.html");
	}
}
