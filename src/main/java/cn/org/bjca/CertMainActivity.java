/*
 * Runs all screens in one activity. Each screen is swapped in with setContentView, and the
 * package-visible button, text and PIN fields are then rebound to the new views. Listeners in the
 * same package read those fields, secxInterface and cipherText, so they always act on the layout
 * set most recently. onCreate shows the login page, and onClick handles four things: login, moving
 * from the menu to the RSA or certificate page, and clearing the key store. A login result of 0
 * shows the menu after a delay. A result of 25 swaps in the PIN-change page. Any other result is
 * shown as the number of attempts left.
 */
package cn.org.bjca;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.wsecx.WSecXInterfaceImpl;
import cn.org.bjca.wsecx.WSecXInterfaceImpl_HW;
import cn.org.bjca.wsecx.exceptions.P10Exception;

import com.ralralia.android.aj.aqyver.R;

import java.io.IOException;

public final class CertMainActivity extends Activity implements
		View.OnClickListener {
	/**
	 * These fields are package-private because CertClickListener, RsaClickListener and
	 * PinChangeListener read them. Each page switch overwrites them with that page's views.
	 */
	Button mainButton;
	Button backButton;
	private Button rsaTestButton;
	private Button clearButton;
	private Button certMenuButton;
	EditText pinInput;

	Button certButton;
	TextView statusView;
	private WSecXInterfaceImpl_HW secxInterface_HW;
	/**
	 * Written by RsaClickListener's encrypt branch and read by its decrypt branch. It is null
	 * until an encryption succeeds.
	 */
	protected String cipherText;
	WSecXInterfaceImpl secxInterface = null;

	/**
	 * Base64 certificate text that CertClickListener passes to setCertificate.
	 */
	String certificate = 
	"MIID+zCCAuOgAwIBAgIKMAAAAAAAAFNQiTANBgkqhkiG9w0BAQUFADBSMQswCQYDVQQGEwJDTjENMAsG"
	+"A1UECgwEQkpDQTEYMBYGA1UECwwPUHVibGljIFRydXN0IENBMRowGAYDVQQDDBFQdWJsaWMgVHJ1c3Qg"
	+"Q0EtMTAeFw0wODEyMjkxNjAwMDBaFw0xMzEyMjgxNjAwMDBaMDgxCzAJBgNVBAYTAkNOMRUwEwYDVQQK"
	+"DAzljJfkuqzpk7booYwxEjAQBgNVBAMMCemDreS9keS4njCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkC"
	+"gYEA+n3hJQ47YaHLE6+f13D7hnfN35J8RvIG+DsQ4eLqisbEz5Bl+1zULsOBXAwnL/h7w6nq4SPMfNYN"
	+"WEOW6QCEHe3siwxy3mUIB4wohNpATEBN4ZwxQQiim2IPd1Y0hwnawxrjEKt2p5eddva70KeVa0rtC4zP"
	+"cAHM/k2wni8zwEcCAwEAAaOCAW8wggFrMB8GA1UdIwQYMBaAFKw77K8Mo1AO76+vtE9sO9vRV9KJMAwG"
	+"A1UdDwQFAwMHqAAwCQYDVR0TBAIwADCBsQYDVR0fBIGpMIGmMG6gbKBqpGgwZjELMAkGA1UEBhMCQ04x"
	+"DTALBgNVBAoMBEJKQ0ExGDAWBgNVBAsMD1B1YmxpYyBUcnVzdCBDQTEaMBgGA1UEAwwRUHVibGljIFRy"
	+"dXN0IENBLTExEjAQBgNVBAMTCWNhM2NybDIyODA0oDKgMIYuaHR0cDovL2xkYXAuYmpjYS5vcmcuY24v"
	+"Y3JsL3B0Y2EvY2EzY3JsMjI4LmNybDAdBgUqVgsHAQQUU0YxMzMwMDExOTc4MDUwOTAwMTYwHQYFKlYL"
	+"BwgEFFNGMTMzMDAxMTk3ODA1MDkwMDE2MCAGCGCGSAGG+EQCBBRTRjEzMzAwMTE5NzgwNTA5MDAxNjAb"
	+"BggqVoZIAYEwAQQPMzA1MDAwMTAwMzI4MjM2MA0GCSqGSIb3DQEBBQUAA4IBAQACLrWLKeDo5nmoshu9"
	+"/wCAF5nazxojcDU7OaE9maoNWWNcZOfWZZtTm4afI/0W0WDqS2MBdnMo8s1he/DZemIPz8Vt3XUEx050"
	+"mim9oRSYDtQtNgvnaRdcQIyHP3vaSXnXgo55CWqG0TUD6ke3uedgwfCLa3PUhn7W7MLAeDE/WHCGgmeN"
	+"gT/11Oj+IMEONcTZAjPt+ddkMrZRcIOdVfcMbLRtzViJUOaK36gPlud7S9A1pBFRzo2Ayv8ov7DyLfuV"
	+"o38Rx/+TTRc0qS1Yu2gaWz1TLkfC3hW4Uk1vJcDkonGXqIh4nTVve4vIraT/gjDQVd2JPfIpyw4d9t4P"
	+"Cn4M";

	/**
	 * Empties the key store and sets the user PIN to the bytes of the fixed string "66666666".
	 * Failures are only printed.
	 */
	private void clearKeyStore() {
		try {
			secxInterface.ClearKeyStoreAndSetUserPin("66666666".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (P10Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The PIN page uses PinChangeListener, not this activity, so a click there changes the PIN
	 * instead of logging in.
	 */
	private void showPinPage() {

		setContentView(R.layout.document_activity);

		mainButton = (Button) findViewById(2131099670);
		pinInput = (EditText) findViewById(2131099669);

		PinChangeListener l = new PinChangeListener(this);
		mainButton.setOnClickListener(l);
	}

	final void showMenu() {
		setContentView(R.layout.browseritem);

		rsaTestButton = (Button) findViewById(2131099657);
		certMenuButton = (Button) findViewById(2131099659);
		clearButton = (Button) findViewById(2131099658);
		rsaTestButton.setOnClickListener(this);
		certMenuButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}

	private void showCertPage() {
		setContentView(R.layout.a1);

		mainButton = (Button) findViewById(R.raw.data);
		certButton = (Button) findViewById(R.raw.data0);
		statusView = (TextView) findViewById(R.raw.collision);
		backButton = (Button) findViewById(R.raw.image);

		CertClickListener l = new CertClickListener(this);
		mainButton.setOnClickListener(l);
		certButton.setOnClickListener(l);
		backButton.setOnClickListener(l);

	}

	private void showRsaPage() {
		setContentView(R.layout.common_datetime);

		mainButton = (Button) findViewById(2131099661);
		statusView = (TextView) findViewById(2131099660);
		backButton = (Button) findViewById(2131099662);

		Button decryptButton = (Button) findViewById(2131099665);
		Button encryptButton = (Button) findViewById(2131099667);
		Button generateButton = (Button) findViewById(2131099666);
		// Decrypt stays disabled until an encryption has stored cipherText.
		decryptButton.setEnabled(false);
		encryptButton.setEnabled(true);

		RsaClickListener l = new RsaClickListener(this, generateButton,
				encryptButton, decryptButton);
		decryptButton.setOnClickListener(l);
		generateButton.setOnClickListener(l);
		encryptButton.setOnClickListener(l);
	}

	public final void onClick(View view) {
		if (view.getId() == mainButton.getId()) {
			String pinStr = pinInput.getText().toString();
			// Only the login page binds this activity to mainButton, so pinInput and statusView
			// are still the views from onCreate here.
			int loginResult = secxInterface.login(pinStr.getBytes(), 0);
			if (loginResult == 0) {
				statusView.setText("登录成功");
				// The text shows for 2000 ms, without blocking the UI thread, before the menu
				// replaces this layout.
				statusView.postDelayed(new Runnable() {
					public void run() {
						showMenu();
					}
				}, 2000L);
			} else if (loginResult == 25) {
				setContentView(R.layout.document_activity);
				mainButton = (Button) findViewById(2131099670);
				pinInput = (EditText) findViewById(2131099669);
				PinChangeListener l = new PinChangeListener(this);
				mainButton.setOnClickListener(l);
				return;
			} else {
				// Any other code is taken as a count. For example, 3 shows "剩余尝试次数：3" and the page
				// stays on login.
				statusView.setText("剩余尝试次数："
						+ Integer.toString(loginResult));
				return;
			}
		} else if (view.getId() == rsaTestButton.getId()) {
			// Same setup as showRsaPage, but here backButton also gets the RsaClickListener, so
			// the RSA page can return to the menu.
			setContentView(R.layout.common_datetime);

			mainButton = (Button) findViewById(2131099661);
			statusView = (TextView) findViewById(2131099660);
			backButton = (Button) findViewById(2131099662);
			Button decryptButton = (Button) findViewById(2131099665);
			Button encryptButton = (Button) findViewById(2131099667);
			Button generateButton = (Button) findViewById(2131099666);
			decryptButton.setEnabled(false);
			encryptButton.setEnabled(true);

			RsaClickListener l = new RsaClickListener(this,
					generateButton, encryptButton, decryptButton);
			decryptButton.setOnClickListener(l);
			generateButton.setOnClickListener(l);
			encryptButton.setOnClickListener(l);
			backButton.setOnClickListener(l);
		} else if (view.getId() == certMenuButton.getId()) {
			setContentView(R.layout.a1);

			mainButton = (Button) findViewById(R.raw.data);
			certButton = (Button) findViewById(R.raw.data0);
			statusView = (TextView) findViewById(R.raw.collision);
			backButton = (Button) findViewById(R.raw.image);

			CertClickListener l = new CertClickListener(this);
			mainButton.setOnClickListener(l);
			certButton.setOnClickListener(l);
			backButton.setOnClickListener(l);
		}else if (view.getId() == clearButton.getId()) {
			// The outer catch also covers runtime exceptions from the clear call. In every case
			// the user sees no change.
			try {
				try {
					secxInterface.ClearKeyStoreAndSetUserPin("66666666".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (P10Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		mainButton = (Button) findViewById(R.raw.image0);
		pinInput = (EditText) findViewById(R.raw.p12);
		statusView = (TextView) findViewById(R.raw.text);

		// Every listener calls through this instance, so it must exist before any button is bound.
		secxInterface = new WSecXInterfaceImpl(this);
		try{
			// An exception from this constructor is printed and startup continues.
			new WSecXInterfaceImpl_HW(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainButton.setOnClickListener(this);
	}
}
