/*
 * Launches one app activity under Robolectric from the command line. main runs the single test
 * through JUnitCore. The test builds a launcher or VIEW intent from system properties, brings the
 * activity to resumed and gives posted work time to finish. It then saves the window as a PNG and
 * prints every visible text.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one activity of the app on Robolectric as a launcher (or, with -Ddata, a VIEW intent)
 * would, brings it to resumed, saves a PNG of its window under target/ and prints the visible
 * texts. Run through the pom: mvn test-compile exec:exec@start -Dstart=ACTIVITY [-Ddata=URI]
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivity {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartActivity.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 on any failure, so the build step that runs this fails too.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Activities that check for external storage find it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the start property, forName gets null and throws; a class that is not an
        // Activity fails in asSubclass.
        Class<? extends Activity> type = Class.forName(System.getProperty("start")).asSubclass(Activity.class);
        String data = System.getProperty("data", "");
        Intent intent = data.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // The intent names its class explicitly, so no intent resolution is needed.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets background work (page rendering) finish and post its results.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }

        View root = activity.getWindow().getDecorView();
        // A window with no size after layout makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder from the out property, target by default, must already exist, or
        // FileOutputStream fails.
        File png = new File(System.getProperty("out", "target"), type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved: " + png.getAbsolutePath());
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the views depth-first in child order; a view that is not VISIBLE hides its whole
     * subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView, EditText included, prints its hint instead.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("text: " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
