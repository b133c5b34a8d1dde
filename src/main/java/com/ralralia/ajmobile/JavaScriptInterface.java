/*
 * Exposes Java methods to the inspection page; setValues stores the page's values in Constant, and
 * the open and export methods turn a path into a file: URI ACTION_VIEW intent aimed at one screen
 * or service. Before an export screen or service starts, mCallback goes to its GetPram, and a path
 * reported through it runs on the WebView as a showPath call.
 */
package com.ralralia.ajmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralralia.ajmobile.pdf.ExportPDFActivity;
import com.ralralia.ajmobile.pdf.ExportPDFService;

import org.json.JSONObject;

import java.io.File;

/**
 * The inspection page's bridge: the page hands over its values, opens a PDF in the document or
 * export screen or exports it in the background; the exported file's path comes back to the page
 * (its function showPath).
 */
public class JavaScriptInterface {
	public interface myCallback {
		void toShowPDFPath(String path);
	}

	private final Activity mActivity;
	private final WebView mWebView;

	public JavaScriptInterface(Activity activity, WebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	@JavascriptInterface
	public void setValues(String region, String qm1, String qm2, String qm3, String stamp, String ws1,
			String ws2, String name) {
		Constant.RYSZ_QX = region;
		Constant.PICTRUE_QM1 = qm1;
		Constant.PICTRUE_QM2 = qm2;
		Constant.PICTRUE_QM3 = qm3;
		Constant.PICTRUE_STAMP = stamp;
		Constant.PICTRUE_WS1 = ws1;
		Constant.PICTRUE_WS2 = ws2;
		Constant.NAME_PDF = name;
	}

	private Intent intent(Class<?> component, String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))).setClass(mActivity, component);
	}

	@JavascriptInterface
	public void openDocument(String path) {
		mActivity.startActivity(intent(DocumentActivity.class, path));
	}

	@JavascriptInterface
	public void openExport(String path) {
		new ExportPDFActivity.GetPram(mCallback);
		mActivity.startActivity(intent(ExportPDFActivity.class, path));
	}

	@JavascriptInterface
	public void exportPDF(String path) {
		new ExportPDFService.GetPram(mCallback);
		mActivity.startService(intent(ExportPDFService.class, path));
	}

	/** Hands the exported file's path to the page. */
	final myCallback mCallback = new myCallback() {
		@Override
		public void toShowPDFPath(final String path) {
			// Methods the page calls run off the main thread, so the script is posted to the
			// WebView's own thread.
			mWebView.post(new Runnable() {
				public void run() {
					// JSONObject.quote makes the path a quoted, escaped JavaScript string, e.g.
					// a"b becomes "a\"b".
					mWebView.evaluateJavascript("showPath(" + JSONObject.quote(path) + ")", null);
				}
			});
		}
	};
}
