package cn.org.bjca;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

final class PinChangeListener implements View.OnClickListener {
	private CertMainActivity activity;
	PinChangeListener(CertMainActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		Button button = (Button) view;

		if (button.equals(activity.mainButton)) {

			String pinStr = activity.pinInput.getText().toString();
			// Only a result of 0 continues. Any other value leaves this page as it is, with no
			// message.
			int result = activity.secxInterface.changePin(null, pinStr.getBytes(),
					1);
			if (result == 0) {
				Toast.makeText(activity.getApplicationContext(), "Pin修改成功！",
						Toast.LENGTH_LONG).show();
				// After 3000 ms, without blocking the UI thread, logs in with the entered PIN in
				// mode 1. Only a successful login shows the menu.
				activity.pinInput.postDelayed(new Runnable() {
					public void run() {
						if (activity.secxInterface.login(pinStr.getBytes(), 1) == 0) {
							activity.showMenu();
						}
					}
				}, 3000L);
				
			}
		}
	}
}
