/*
 * Handles the clicks on the certificate page and works on fields that CertMainActivity rebinds for
 * each layout. The main button stores the activity's certificate text through secxInterface, the
 * cert button shows a generated request, and the back button returns to the menu. Each button is
 * matched against the activity's current mainButton, certButton and backButton, so those fields
 * must belong to the page now shown.
 */
package cn.org.bjca;

import android.view.View;
import android.widget.Button;

import cn.org.bjca.wsecx.exceptions.AliasErrorException;
import cn.org.bjca.wsecx.exceptions.KeyUseException;
import cn.org.bjca.wsecx.exceptions.SetCertificateException;

import java.io.IOException;

final class CertClickListener implements View.OnClickListener {
	private CertMainActivity activity;
	CertClickListener(CertMainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		Button button = (Button) view;
		if (button.equals(activity.mainButton)) {
			// 999 differs from 0, so a caught exception is shown as a failure.
			int result = 999;
			try {
				result = activity.secxInterface.setCertificate("1", 1, activity.certificate);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SetCertificateException e) {
				e.printStackTrace();
			} catch (AliasErrorException e) {
				e.printStackTrace();
			} catch (KeyUseException e) {
				e.printStackTrace();
			}
			// Only 0 counts as success. Any other return value, or the 999 left after an
			// exception, shows "失败".
			if (result == 0) {
				activity.statusView.setText("成功");
			} else {
				activity.statusView.setText("失败");
			}
		} else if (button.equals(activity.certButton)) {
			try {
				// The request is shown in the status text, and a failure as such.
				activity.statusView.setText(activity.secxInterface.genP10CertRequest("1", 2));
			} catch (Exception e) {
				e.printStackTrace();
				activity.statusView.setText("失败");
			}
		} else if (button.equals(activity.backButton)) {
			activity.showMenu();
		}
	}
}
