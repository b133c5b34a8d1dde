/*
 * Handles the clicks on the RSA test page. The generate, encrypt and decrypt buttons come in
 * through the constructor, while back is matched against the activity's current backButton.
 * Generate creates a 2048-bit key pair and shows how long it took. Encrypt stores the ciphertext
 * of a fixed sentence in activity.cipherText and enables decrypt. Decrypt reads that stored text
 * back, so it only works after an encryption has succeeded. Back shows the menu again.
 */
package cn.org.bjca;

import android.view.View;
import android.widget.Button;

import cn.org.bjca.wsecx.exceptions.AliasErrorException;
import cn.org.bjca.wsecx.exceptions.KeyUseException;
import cn.org.bjca.wsecx.exceptions.RSAKeyPairException;
import cn.org.bjca.wsecx.exceptions.RSAPriKeyDecryptException;
import cn.org.bjca.wsecx.exceptions.RSAPubKeyEncryptException;

import java.io.IOException;

final class RsaClickListener implements View.OnClickListener {
	private CertMainActivity activity;
	private final Button generateButton;
	private final Button encryptButton;
	private final Button decryptButton;

	RsaClickListener(CertMainActivity activity, Button generateButton, Button encryptButton,
			Button decryptButton) {
		this.activity = activity;
		this.generateButton = generateButton;
		this.encryptButton = encryptButton;
		this.decryptButton = decryptButton;
	}

	public final void onClick(View view) {
		Button button = (Button) view;
		if (button.equals(generateButton)) {
			// Only the generate call is timed. For example, if it takes 1500 ms, the text shows
			// "用时：1500" on one line and "生成成功" on the next.
			long startTime = System.currentTimeMillis();
			int result = 999;
			try {
				result = activity.secxInterface.generateRsaKeyPair("1",
						2, 2048);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RSAKeyPairException e) {
				e.printStackTrace();
			}

			// On a failure the status text is left unchanged, and only the stack trace records it.
			if (result == 0) {
				activity.statusView
						.setText("用时：" + (System.currentTimeMillis() - startTime) + "\n");
				activity.statusView.append("生成成功");
				encryptButton.setEnabled(true);
			}
		} else if (button.equals(decryptButton)) {
			try {
				// Reads the cipherText stored by the encrypt branch. The status text is set only
				// when decryption succeeds.
				activity.secxInterface.RSAPriKeyDecrypt(activity.cipherText, "1",
						1);
				activity.statusView.setText("RSA OK了");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RSAPriKeyDecryptException e) {
				e.printStackTrace();
			} catch (AliasErrorException e) {
				e.printStackTrace();
			} catch (KeyUseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (button.equals(encryptButton)) {
			try {
				// Stored on the activity so the decrypt click can read it. Decrypt is enabled only
				// when this succeeds.
				activity.cipherText = activity.secxInterface.RSAPubKeyEncrypt("It's a troublesome proj!"
						.getBytes(), null);
				decryptButton.setEnabled(true);
			} catch (RSAPubKeyEncryptException e) {
				e.printStackTrace();
			}
		} else if (button.equals(activity.backButton)) {
			activity.showMenu();
		}
	}
}
