package cn.org.bjca;

import android.util.Log;

import cn.org.bjca.wsecx.WSecXInterfaceImpl;
import cn.org.bjca.wsecx.exceptions.RSAKeyPairException;

/**
 * Worker that generates a key pair on the impl it is given, which the caller must already have
 * logged in.
 */
final class KeyGenTask implements Runnable {
	private final WSecXInterfaceImpl impl;
	private CertDemoActivity demoActivity;

	KeyGenTask(CertDemoActivity demoActivity,WSecXInterfaceImpl impl) {
		this.impl = impl;
	}

	@Override
	public final void run() {
		long start_time = System.currentTimeMillis();
		try {
			// A failed generation is only printed; the elapsed time below is logged either way.
			impl.generateRsaKeyPair(1, 1, 1024);
		} catch (RSAKeyPairException e) {
			e.printStackTrace();
		}
		long end_time =System.currentTimeMillis();
		long dut_time = end_time -start_time;
		Log.e("java time in thread:", dut_time + "");
	}
}
