/*
 * Robolectric tests of the certificate screens: first-run PIN setup, login, lockout after wrong
 * PINs, the RSA page and the certificate page, plus a demo activity checked through its log
 * output. Each start() builds a new activity, but the PIN and retry state carry over between
 * activities within one test, which the second halves of the tests depend on. login() and click()
 * work through view lookups, and the looper is idled to let delayed page switches run before menu
 * views are looked up.
 */
package cn.org.bjca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralralia.android.aj.aqyver.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertMainActivityTest {
    /**
     * Raw view ids of the menu, RSA and PIN pages, passed to findViewById like any generated id.
     */
    private static final int MENU_RSA = 0x7f060009, MENU_CLEAR = 0x7f06000a, MENU_CERT = 0x7f06000b;
    private static final int RSA_STATUS = 0x7f06000c, RSA_BACK = 0x7f06000e, RSA_DECRYPT = 0x7f060011,
            RSA_GENERATE = 0x7f060012, RSA_ENCRYPT = 0x7f060013, PIN_INPUT = 0x7f060015, PIN_OK = 0x7f060016;

    /**
     * setup() takes the activity through create, start and resume, so its first page is showing on
     * return.
     */
    private static CertMainActivity start() {
        return Robolectric.buildActivity(CertMainActivity.class).setup().get();
    }

    /**
     * Types the PIN, presses the login view and returns the status text, or null when the page now
     * showing has no such status view.
     */
    private static String login(CertMainActivity activity, String pin) {
        ((EditText) activity.findViewById(R.raw.p12)).setText(pin);
        activity.findViewById(R.raw.image0).performClick();
        TextView status = activity.findViewById(R.raw.text);
        return status == null ? null : status.getText().toString();
    }

    private static void click(CertMainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** First start: PIN not set, the PIN page sets it and shows the menu; then it logs in. */
    private static CertMainActivity setPinAndLogIn(String pin) {
        CertMainActivity activity = start();
        login(activity, pin);
        ((EditText) activity.findViewById(PIN_INPUT)).setText(pin);
        click(activity, PIN_OK);
        assertEquals("Pin修改成功！", ShadowToast.getTextOfLatestToast());
        // Idles the main looper for three seconds so delayed main-thread work can run; the menu
        // view is only expected after that.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(activity.findViewById(MENU_RSA));
        return activity;
    }

    @Test
    public void firstRunSetsPinThenLoginOpensMenu() {
        CertMainActivity first = start();
        login(first, "12345678");
        // A first login with no PIN set must lead to the PIN page, whose OK button is looked for
        // here.
        assertNotNull("PIN page after code 25", first.findViewById(PIN_OK));
        ((EditText) first.findViewById(PIN_INPUT)).setText("12345678");
        click(first, PIN_OK);
        assertEquals("Pin修改成功！", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(first.findViewById(MENU_RSA));

        // A second activity keeps the PIN saved by the first, so it logs in directly instead of
        // showing the PIN page.
        CertMainActivity again = start();
        // A wrong PIN of full length and a short one leave different counts after the prefix, 5
        // and 11, as asserted.
        assertEquals("剩余尝试次数：5", login(again, "87654321"));
        assertEquals("剩余尝试次数：11", login(again, "12"));
        login(again, "12345678");
        assertEquals("登录成功", again.statusView.getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(again.findViewById(MENU_CERT));
    }

    @Test
    public void wrongPinsLockTheStore() {
        setPinAndLogIn("11112222");
        CertMainActivity activity = start();
        // Five wrong PINs count the tries down from 5 to 1; after that even the right PIN only
        // shows 13, so the store stays locked.
        for (int left = 5; left > 0; left--) {
            assertEquals("剩余尝试次数：" + left, login(activity, "99998888"));
        }
        assertEquals("剩余尝试次数：13", login(activity, "99998888"));
        assertEquals("剩余尝试次数：13", login(activity, "11112222"));
    }

    @Test
    public void rsaPageGeneratesEncryptsDecryptsAndGoesBack() {
        CertMainActivity activity = setPinAndLogIn("12345678");
        click(activity, MENU_RSA);
        Button encrypt = activity.findViewById(RSA_ENCRYPT);
        Button decrypt = activity.findViewById(RSA_DECRYPT);
        // Decrypt is off until something is encrypted, and encrypt turns on only after key
        // generation.
        assertFalse(decrypt.isEnabled());
        click(activity, RSA_GENERATE);
        String status = ((TextView) activity.findViewById(RSA_STATUS)).getText().toString();
        assertTrue(status, status.startsWith("用时：") && status.endsWith("生成成功"));
        assertTrue(encrypt.isEnabled());
        click(activity, RSA_ENCRYPT);
        // cipherText is read straight from the activity's field after encryption.
        assertEquals(344, activity.cipherText.length());
        assertTrue(decrypt.isEnabled());
        click(activity, RSA_DECRYPT);
        assertEquals("RSA OK了", ((TextView) activity.findViewById(RSA_STATUS)).getText().toString());
        click(activity, RSA_BACK);
        assertNotNull(activity.findViewById(MENU_RSA));
    }

    @Test
    public void certPageWritesCertificateMakesP10AndClearResetsPin() throws Exception {
        CertMainActivity activity = setPinAndLogIn("12345678");
        click(activity, MENU_CERT);
        activity.findViewById(R.raw.data).performClick();
        assertEquals("成功", ((TextView) activity.findViewById(R.raw.collision)).getText().toString());
        // The certificate the page wrote must read back from secxInterface under the arguments "1"
        // and 1.
        assertEquals(activity.certificate, activity.secxInterface.getCertificate("1", 1));
        activity.findViewById(R.raw.data0).performClick();
        activity.findViewById(R.raw.image).performClick();
        // Clearing resets the PIN: a new activity rejects the old PIN with 5 tries left, and
        // 66666666 then logs in.
        click(activity, MENU_CLEAR);

        CertMainActivity again = start();
        assertEquals("剩余尝试次数：5", login(again, "12345678"));
        login(again, "66666666");
        assertEquals("登录成功", again.statusView.getText().toString());
    }

    @Test
    public void demoImportsP12AndRoundTrips() {
        // The demo does all its work during setup and reports through the log; each check reads
        // the first message under a tag.
        Robolectric.buildActivity(CertDemoActivity.class).setup();
        assertEquals("0", ShadowLog.getLogsForTag("set p12:").get(0).msg);
        assertEquals("true", ShadowLog.getLogsForTag("verify:").get(0).msg);
        assertTrue(Integer.parseInt(ShadowLog.getLogsForTag("p10:").get(0).msg) > 0);
        assertEquals("true", ShadowLog.getLogsForTag("keystore verify").get(0).msg);
    }
}
