/*
 * Runnable that generates a 1024-bit RSA key pair through the shared interface and logs how many
 * milliseconds it took.
 */
package cn.org.bjca;

import android.util.Log;

import cn.org.bjca.wsecx.WSecXInterfaceImpl;
import cn.org.bjca.wsecx.exceptions.RSAKeyPairException;

final class KeyGenTask implements Runnable {
	private final WSecXInterfaceImpl impl;
	private CertDemoActivity demoActivity;

	KeyGenTask(CertDemoActivity demoActivity,WSecXInterfaceImpl impl) {
		this.impl = impl;
	}

	@Override
	public final void run() {
		long startTime = System.currentTimeMillis();
		try {
			impl.generateRsaKeyPair(1, 1, 1024);
		} catch (RSAKeyPairException e) {
			e.printStackTrace();
		}
		// The time is logged even when generation throws, since the exception is caught above.
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		Log.e("java time in thread:", duration + "");
	}
}
