/*
 * Runs a certificate and key workflow on Android through the WSecX interfaces: PIN login, RSA key
 * generation or P12 import, P10 requests, signing, encryption and decryption, with each result
 * logged. getCert posts a P10 request inside an XML plist over HTTP and returns the response as
 * Base64. getSignedData joins a signature, public key, certificate, timestamp and session into one
 * delimited string. Wherever keys are generated, a login on the same interface object comes first.
 * Errors are caught per method, printed, and turned into null or a logged result.
 */
package cn.org.bjca;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.org.bjca.wsecx.WSecXInterfaceImpl;
import cn.org.bjca.wsecx.WSecXInterfaceImpl_HW;
import cn.org.bjca.wsecx.core.SecEngine;
import cn.org.bjca.wsecx.exceptions.GetCertificateException;
import cn.org.bjca.wsecx.exceptions.KeyUseException;

import com.ralralia.android.aj.aqyver.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

public final class CertDemoActivity extends Activity {
	/**
	 * Holds the activity itself; testHardwareInterface reads resources through it.
	 */
	private Activity activity = this;

	/**
	 * Signs the GB2312 bytes of userId with key "1" of type 1, and adds that key's certificate and
	 * the public key taken from it. Any exception is printed and null is returned, so callers must
	 * handle null.
	 */
	private static String getSignedData(WSecXInterfaceImpl certServer,
			String sessionID, String userId, String businessType) {
		String signedData = null;
		try {
			String signature = certServer.RSASign("1", 1,
					userId.getBytes("GB2312"), 26);
			String certificate = certServer.getCertificate("1", 1);
			// The certificate comes back as Base64, so it is decoded for the engine, and the
			// extracted public key is encoded again to match the other fields.
			String publicKey = certServer.Base64Encode(SecEngine.getInstance()
					.getPubKeyByCert(certServer.Base64Decode(certificate)));

			String date = String.valueOf(System.currentTimeMillis());
			// Dropping the last three digits of the millisecond clock gives whole seconds, e.g.
			// "1234567890123" becomes "1234567890".
			date = date.substring(0, date.length() - 3);

			String originalText = "[`~]" + userId + "[`~]" + businessType
					+ "[`~]";

			// Fields follow in this fixed order, separated by four backquotes; originalText
			// carries its own "[`~]" markers at both ends.
			signedData = signature + "````" + publicKey + "````" + certificate
					+ "````" + date + "````" + sessionID + "````"
					+ originalText;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signedData;
	}

	/**
	 * Logs in with pin, generates a 1024-bit RSA pair under key "1" type 1, and posts its P10
	 * request with password and userId to url. Returns the response body Base64 encoded. Returns
	 * null after a login failure, once a prompt for the status has been shown, or when any step
	 * throws, once the exception message has been shown.
	 */
	private static String getCert(String url, String userId, String pin,
			String password, Context context) {
		String szReturn = null;
		WSecXInterfaceImpl certServer = new WSecXInterfaceImpl(context);
		int status = certServer.login(pin.getBytes(), 0);
		if (status == 0) {
			try {
				certServer.generateRsaKeyPair("1", 1, 1024);

				// szReturn holds the P10 text until the response replaces it.
				szReturn = certServer.genP10CertRequest("1", 1);
				int offset = 0;
				URL sURL = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) sURL
						.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty("Connection", "Keep-Alive");
				// Connecting and reading each get one minute.
				connection.setConnectTimeout(60000);
				connection.setReadTimeout(60000);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.connect();

				OutputStream out = connection.getOutputStream();

				// break the p10 into lines of 67 characters
				StringBuffer pkcs10buffer = new StringBuffer(szReturn);
				// The loop bound is read again on each pass, so it also covers the newlines as
				// they are inserted. With offset 0 the test first fires at n = 67, a newline goes
				// in at index 68 and offset becomes 2, so the next test fires at n = 132.
				for (int n = 0; n < pkcs10buffer.length(); n++) {
					if ((n + offset) % 67 == 0 && n != 0) {
						pkcs10buffer.insert(n + 1 + offset, "\n");
						offset += 2;
					}
				}

				StringBuffer buff = new StringBuffer();
				buff.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				buff.append("<plist version=\"1.0\">\n");

				buff.append("<dict>\n");

				buff.append("<key>p10</key>\n");

				// The wrapped P10 goes in as plist data text; only password and tel pass through
				// escapeXml.
				buff.append("<data>\n" + pkcs10buffer.toString() + "\n</data>\n");

				buff.append("<key>password</key>\n");

				buff.append("<string>" + escapeXml(password) + "</string>\n");

				buff.append("<key>tel</key>\n");
				buff.append("<string>" + escapeXml(userId) + "</string>\n");

				buff.append("</dict>\n");

				buff.append("</plist>");

				out.write(buff.toString().getBytes());

				out.flush();
				out.close(); // flush and close

				// The response is read only after the output is closed, which ends the request
				// body; readBytes leaves the stream open, so it is closed here.
				InputStream is = connection.getInputStream();
				byte[] bd = readBytes(is);
				is.close();
				connection.disconnect();

				String p7 = certServer.Base64Encode(bd);

				szReturn = p7;
			} catch (Exception e) {
				szReturn = null;
				Toast.makeText(context, "异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			String prompt = null;
			// Codes 11, 12, 13 and 25 get their own prompt; any other nonzero status gets the
			// retry prompt.
			switch (status) {
			case 11:
				prompt = "口令格式错误";
				break;
			case 12:
				prompt = "用户类型错误";
				break;
			case 13:
				prompt = "锁死";
				break;
			case 25:
				prompt = "口令未初始化";
				break;
			default:
				prompt = "口令输错，重试";
				break;

			}
			Toast.makeText(context, prompt, Toast.LENGTH_LONG).show();
		}

		return szReturn;
	}

	/**
	 * Null passes through as null. "&" is replaced first so that the "&" in the later "&lt;" and
	 * "&gt;" is not escaped again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;". Quotes are left as they
	 * are, so the result suits element text only.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Formats bytes as hex, e.g. {0x0A, (byte) 0xFF} gives "0x0a 0xff " with a trailing space.
	 * Masking with 0xFF keeps a negative byte from widening to "ffffffff", and single digits get a
	 * leading zero. An empty array gives "".
	 */
	private static String convert(byte b[]) {
		String result = "";
		for (int i = 0; i < b.length; i++) {
			String tmp = Integer.toHexString(b[i] & 0xFF);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}
			result += "0x" + tmp + " ";
		}
		return result;
	}

	/**
	 * Resets the key store with PIN "111111" and logs in, then hands the interface to a KeyGenTask
	 * on a new thread so key generation runs off the calling thread. The login comes first because
	 * the task uses the same interface object; return codes are not checked.
	 */
	private void startKeyGeneration() {
		try {
			WSecXInterfaceImpl certServer = new WSecXInterfaceImpl(CertDemoActivity.this);
			certServer.ClearKeyStoreAndSetUserPin("111111".getBytes());
			certServer.login("111111".getBytes(), 0);
			new Thread(new KeyGenTask(this, certServer)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end and closes it, also when reading throws. Returns null then.
	 */
	private static byte[] readStream(InputStream inStream) {
		byte[] data = null;
		try (BufferedInputStream bis = new BufferedInputStream(inStream)) {
			// A stream may report nothing available yet, so the buffer has a size of its own.
			byte[] buffer = new byte[4096];
			// available() only sets the starting capacity; the output grows as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(
					bis.available());
			int len = -1;

			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			data = bos.toByteArray();
			bos.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return data;
	}

	/**
	 * Imports the raw resource as a P12 under alias "abcd" type 2 and checks an encrypt-decrypt
	 * round trip of "bjca". Then it logs the P10 length and signs and verifies text with
	 * SHA256withRSA through the KeyStore from test(). Any failure skips the remaining steps and is
	 * only printed.
	 */
	private void testKeyStoreSignVerify() {
		try {
			InputStream srcin = getResources().openRawResource(
					R.anim.platform_myspace_fade_out_anim);
			byte[] src = readStream(srcin);
			WSecXInterfaceImpl certServer = new WSecXInterfaceImpl(CertDemoActivity.this);
			certServer.ClearKeyStoreAndSetUserPin("111111".getBytes());
			certServer.login("111111".getBytes(), 0);
			int code = certServer.setP12Certificate("abcd", 2, src,
					"429bjca".getBytes());
			Log.e("set p12:", "" + code);
			String enctext = certServer.RSAPubKeyEncrypt("bjca".getBytes(),
					certServer.getCertificate("abcd", 2));
			Log.e("verify:", ""
					+ (new String(certServer.RSAPriKeyDecrypt(enctext,
							"abcd", 2)).equals("bjca") ? "true" : "false"));
			Log.e("p10:", ""
					+ certServer.genP10CertRequest("abcd", 2).length());
			KeyStore ks = certServer.test();
			Log.e("test get keystore", "ok");

			// The key password is the same "111111" set as the user PIN above.
			PrivateKey key = (PrivateKey) ks.getKey("abcd", "111111"
					.toCharArray());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(key);
			sig.update("asdf#@%手机的撒娇".getBytes());
			byte[] signature = sig.sign();

			sig = Signature.getInstance("SHA256withRSA");
			// Verifying with the certificate under the same alias checks that the KeyStore pairs
			// key and certificate.
			sig.initVerify(ks.getCertificate("abcd"));
			sig.update("asdf#@%手机的撒娇".getBytes());
			Log.e("keystore verify", "" + sig.verify(signature));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stream one byte at a time until -1 and leaves it open; the caller closes it.
	 */
	private static byte[] readBytes(InputStream inStream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = 0;
		while ((b = inStream.read()) != -1) {
			bos.write(b);
		}
		byte[] bt = bos.toByteArray();
		bos.close();
		return bt;
	}

	/**
	 * Runs the hardware interface through login with "1234", key generation under "1" type 2, sign
	 * and verify, encrypt and decrypt. It then stores a fixed certificate and checks that it reads
	 * back equal. Verify and encrypt take the certificate of type 1, while signing and decryption
	 * use key type 2; results are only logged.
	 */
	private void testHardwareInterface() {
		try {
			WSecXInterfaceImpl_HW certServer = new WSecXInterfaceImpl_HW(CertDemoActivity.this);

			InputStream srcin = activity.getResources().openRawResource(
					R.anim.platform_myspace_fade_out_anim);
			readStream(srcin);
			int result = certServer.login("1234".getBytes(), 0);
			Log.v("login:", "" + result);
			result = certServer.generateRsaKeyPair("1", 2, 1024);
			Log.v("generateRsaKeyPair:", "" + result);

			String sign = certServer.RSASign("1", 2,
					"to sign 张三我爱你".getBytes(), 26);
			Log.v("RSASign:", "" + sign);
			result = certServer.RSAVerify("to sign 张三我爱你".getBytes(), sign,
					26, certServer.getCertificate("1", 1));
			Log.v("RSAVerify:", "" + result);
			String enc = certServer.RSAPubKeyEncrypt("to sign 张三我爱你".getBytes(),
					certServer.getCertificate("1", 1));
			Log.v("RSAPubKeyEncrypt:", "" + enc);
			byte[] dec = certServer.RSAPriKeyDecrypt(enc, "1", 2);
			boolean flag = new String(dec).equals("to sign 张三我爱你");
			Log.v("RSAPriKeyDecrypt:", "" + flag);

			result = certServer
					.setCertificate(
							"1",
							2,
							"MIIE+DCCA+CgAwIBAgIKEAAAAAAAADhGFDANBgkqhkiG9w0BAQUFADBIMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEUMBIGA1UECwwLQmVpSmluZyBHQ0ExFDASBgNVBAMMC0JlaUppbmcgR0NBMB4XDTEwMTIyNzE2MDAwMFoXDTExMTIyNzE2MDAwMFowgYgxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMRMwEQYDVQQKDApHQ0EtUEVSU09OMS0wKwYDVQQKDCTljJfkuqzluILnu4/mtY7lkozkv6Hmga/ljJblp5TlkZjkvJoxEjAQBgNVBAsMCeWnlOmihuWvvDESMBAGA1UEAwwJ6buE5pmT5paMMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEfZ3we9RIA430xcVVnEhsxiOqyStRlZF6qAgi5Dlmgt4UVOo5r6CKZ8nVtJBwYjOlqPrJtIRiwnIz1+WTTNnbChjH30W0PwfEOVy1ywsCChMOjnPr7x8Mj/X/QWVOhQcUIRqy7ndmZJOtLTQX8/fynG6dpHYgPjbuFHMq8oxUoQIDAQABo4ICJTCCAiEwHwYDVR0jBBgwFoAU4PewVhmGpb1YUwX1YiZjWMQ45j4wHQYDVR0OBBYEFNo5o+5ea0sNMlW/75VgGJCv2AcJMAwGA1UdDwQFAwMHwAAwKwYDVR0QBCQwIoAPMjAxMDEyMjgwMDAwMDBagQ8yMDExMTIyODAwMDAwMFowHgYDVR0RBBcwFaQTMBExDzANBgNVBAgMBuWMl+S6rDAJBgNVHRMEAjAAMIGmBgNVHR8EgZ4wgZswY6BhoF+kXTBbMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEUMBIGA1UECwwLQmVpSmluZyBHQ0ExFDASBgNVBAMMC0JlaUppbmcgR0NBMREwDwYDVQQDEwhjYTFjcmw3NjA0oDKgMIYuaHR0cDovL2xkYXAuYmpjYS5vcmcuY24vY3JsL2JqZ2NhL2NhMWNybDc2LmNybDARBglghkgBhvhCAQEEBAMCAP8wHQYFKlYLBwEEFFNGMTEwMTA4MTk3NDEyMDg2MzM1MB0GBSpWCwcIBBRTRjExMDEwODE5NzQxMjA4NjMzNTAgBghghkgBhvhEAgQUU0YxMTAxMDgxOTc0MTIwODYzMzUwGwYIKlaGSAGBMAEEDzExMjAwMDEwMDMwOTkwODBABgNVHSAEOTA3MDUGCSqBHAHFOIEVATAoMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmJqY2Eub3JnLmNuL2NwczANBgkqhkiG9w0BAQUFAAOCAQEAJBrPD3xGziwGU5XwF5JBkqeHRpe2e0QghCXi+8h6wXq7yUdxjZIaCEmt/l1N7SlfAaruKwpRjyy30hlEG9Upna9L9m0wm4xfNQKiA5isaTvZVLmFcd3NMKfIeLD144iXAI47Yxf1X1ym+yeHzjGl+SANPGGhpIWjRmD3KEfSdob+QMDwT2fA8+Xf61xJjBJK5+RTCQ8IshvDLM4sbP6eIHM1mwqlI5ntjsmx/vVcq5yKB+wdnfdkxidsbzmNFRL7DGfY2B3Ga/CPFleI6eaNS0LLFcbJq+2zq0JkYjBLahwDtYIKD0y1G9Wg5RjI9SuBibX2sL39Wby8XwzpD4WmUg==");
			Log.v("setCert:", "" + result);
			String cert = certServer
					.getCertificate("1", 2);
			// Logs true only when the stored certificate reads back character for character.
			Log.v("getCert:",
					""
							+ cert.equals("MIIE+DCCA+CgAwIBAgIKEAAAAAAAADhGFDANBgkqhkiG9w0BAQUFADBIMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEUMBIGA1UECwwLQmVpSmluZyBHQ0ExFDASBgNVBAMMC0JlaUppbmcgR0NBMB4XDTEwMTIyNzE2MDAwMFoXDTExMTIyNzE2MDAwMFowgYgxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMRMwEQYDVQQKDApHQ0EtUEVSU09OMS0wKwYDVQQKDCTljJfkuqzluILnu4/mtY7lkozkv6Hmga/ljJblp5TlkZjkvJoxEjAQBgNVBAsMCeWnlOmihuWvvDESMBAGA1UEAwwJ6buE5pmT5paMMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDEfZ3we9RIA430xcVVnEhsxiOqyStRlZF6qAgi5Dlmgt4UVOo5r6CKZ8nVtJBwYjOlqPrJtIRiwnIz1+WTTNnbChjH30W0PwfEOVy1ywsCChMOjnPr7x8Mj/X/QWVOhQcUIRqy7ndmZJOtLTQX8/fynG6dpHYgPjbuFHMq8oxUoQIDAQABo4ICJTCCAiEwHwYDVR0jBBgwFoAU4PewVhmGpb1YUwX1YiZjWMQ45j4wHQYDVR0OBBYEFNo5o+5ea0sNMlW/75VgGJCv2AcJMAwGA1UdDwQFAwMHwAAwKwYDVR0QBCQwIoAPMjAxMDEyMjgwMDAwMDBagQ8yMDExMTIyODAwMDAwMFowHgYDVR0RBBcwFaQTMBExDzANBgNVBAgMBuWMl+S6rDAJBgNVHRMEAjAAMIGmBgNVHR8EgZ4wgZswY6BhoF+kXTBbMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEUMBIGA1UECwwLQmVpSmluZyBHQ0ExFDASBgNVBAMMC0JlaUppbmcgR0NBMREwDwYDVQQDEwhjYTFjcmw3NjA0oDKgMIYuaHR0cDovL2xkYXAuYmpjYS5vcmcuY24vY3JsL2JqZ2NhL2NhMWNybDc2LmNybDARBglghkgBhvhCAQEEBAMCAP8wHQYFKlYLBwEEFFNGMTEwMTA4MTk3NDEyMDg2MzM1MB0GBSpWCwcIBBRTRjExMDEwODE5NzQxMjA4NjMzNTAgBghghkgBhvhEAgQUU0YxMTAxMDgxOTc0MTIwODYzMzUwGwYIKlaGSAGBMAEEDzExMjAwMDEwMDMwOTkwODBABgNVHSAEOTA3MDUGCSqBHAHFOIEVATAoMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmJqY2Eub3JnLmNuL2NwczANBgkqhkiG9w0BAQUFAAOCAQEAJBrPD3xGziwGU5XwF5JBkqeHRpe2e0QghCXi+8h6wXq7yUdxjZIaCEmt/l1N7SlfAaruKwpRjyy30hlEG9Upna9L9m0wm4xfNQKiA5isaTvZVLmFcd3NMKfIeLD144iXAI47Yxf1X1ym+yeHzjGl+SANPGGhpIWjRmD3KEfSdob+QMDwT2fA8+Xf61xJjBJK5+RTCQ8IshvDLM4sbP6eIHM1mwqlI5ntjsmx/vVcq5yKB+wdnfdkxidsbzmNFRL7DGfY2B3Ga/CPFleI6eaNS0LLFcbJq+2zq0JkYjBLahwDtYIKD0y1G9Wg5RjI9SuBibX2sL39Wby8XwzpD4WmUg=="));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Base64 certificate of key "1" type 2 when one exists. If none exists, it logs
	 * in, generates a 1024-bit pair and prints its P10 request, yet still returns null. Null also
	 * comes back when the interface can't be built or a KeyUseException occurs.
	 */
	private String getCertificateOrGenerate() {
		String cert = null;
		WSecXInterfaceImpl_HW certServer = null;
		try {
			certServer = new WSecXInterfaceImpl_HW(this);
		} catch (Exception e1) {
			e1.printStackTrace();
			return cert;
		}
		try {
			cert = certServer.getCertificate("1", 2);
			// cert中是base64编码数据
		} catch (GetCertificateException e) {
			// 证书不存在
			if (certServer.login("111111".getBytes(), 0) == 0) {
				try {
					// Reached only after a successful login, status 0.
					int iRet = certServer.generateRsaKeyPair("1", 2, 1024);
					if (iRet == 0) {
						String p10 = certServer
								.genP10CertRequest("1", 2);
						System.out.println(p10 + "======================");
					}
				} catch (KeyUseException e1) {
					// 传入密钥用途错误
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		} catch (KeyUseException e) {
			// 传入密钥用途错误
			e.printStackTrace();
		}
		return cert;
	}

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first. The same steps as testKeyStoreSignVerify then run at
		// startup, and no layout is set.
		super.onCreate(savedInstanceState);
		try {
			InputStream srcin = getResources().openRawResource(
					R.anim.platform_myspace_fade_out_anim);
			byte[] src = readStream(srcin);
			WSecXInterfaceImpl certServer = new WSecXInterfaceImpl(CertDemoActivity.this);

			certServer.ClearKeyStoreAndSetUserPin("111111".getBytes());
			certServer.login("111111".getBytes(), 0);
			int code = certServer.setP12Certificate("abcd", 2, src,
					"429bjca".getBytes());
			Log.e("set p12:", "" + code);
			String enctext = certServer.RSAPubKeyEncrypt("bjca".getBytes(),
					certServer.getCertificate("abcd", 2));
			Log.e("verify:", ""
					+ (new String(certServer.RSAPriKeyDecrypt(enctext,
							"abcd", 2)).equals("bjca") ? "true" : "false"));
			Log.e("p10:", ""
					+ certServer.genP10CertRequest("abcd", 2).length());
			KeyStore ks = certServer.test();
			Log.e("test get keystore", "ok");

			PrivateKey key = (PrivateKey) ks.getKey("abcd", "111111"
					.toCharArray());
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initSign(key);
			sig.update("asdf#@%手机的撒娇".getBytes());
			byte[] signature = sig.sign();

			sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(ks.getCertificate("abcd"));
			sig.update("asdf#@%手机的撒娇".getBytes());
			Log.e("keystore verify", "" + sig.verify(signature));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
