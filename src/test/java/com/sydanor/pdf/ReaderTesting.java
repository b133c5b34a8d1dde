/*
 * Shared helpers of the reader tests: mounted shadow storage, test PDFs made with PdfMaker, a
 * reader activity started on a file, view searches through the view tree, and synthetic taps and
 * drags. reader() makes background work run inline and then settle() drains the main looper, so
 * pages are rendered before a test goes on. The touch helpers send events straight to a view and
 * idle the main looper after, so handlers they post have run on return.
 */
package com.sydanor.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sydanor.pdf.core.PdfMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Helpers of the reader tests: test PDFs on storage, starting the reader, finding views. */
public final class ReaderTesting {
    /**
     * Sets the storage state to mounted on every call, then returns the directory, so code under
     * test sees storage as available.
     */
    public static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** A three-page PDF (the first page with the two signature labels) at the given path. */
    public static File pdf(File file, String password) throws Exception {
        // Unlike the page made in InspectionJobsTest, both signature labels here sit on one line;
        // password may be null.
        file.getParentFile().mkdirs();
        return PdfMaker.make(file, password, new String[] {"现场检查记录", "检查人员（签名）：  负责人（签名）："},
                new String[] {"第二页"}, new String[] {"第三页"});
    }

    /** Runs what the main looper has queued, background results (rendering) included. */
    public static void settle() {
        // Five rounds, because work run in one round can post more, such as a render result asking
        // for a redraw; it is a fixed bound, not a check that the queue is empty.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    public static ActivityController<SPReaderViewActivity> reader(File pdf) throws Exception {
        // Background tasks (page rendering) run at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
        // setup() runs create, start and resume with the file intent; settle() then lets the
        // posted render results reach the view.
        ActivityController<SPReaderViewActivity> c = Robolectric.buildActivity(SPReaderViewActivity.class, intent)
                .setup();
        settle();
        return c;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    public static <T extends View> T first(Activity activity, Class<T> type) {
        // Searches from the window's decor view, so views outside the content layout are found
        // too; null when none matches.
        List<T> all = find(activity.getWindow().getDecorView(), type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** All texts shown in a dialog, each followed by "|". */
    public static String text(android.app.Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // Texts come in tree order, so a check can match on the order of the dialog's lines.
        for (android.widget.TextView t : find(dialog.getWindow().getDecorView(), android.widget.TextView.class)) {
            all.append(t.getText()).append('|');
        }
        return all.toString();
    }

    public static <T extends View> T byName(View root, String name) {
        // The id is resolved by name at run time through SPResource rather than a generated R
        // field.
        return root.findViewById(SPResource.getIdByName(root.getContext(), "id", name));
    }

    /** A finger tap at (x, y) of the view: down then up. */
    public static void tap(View view, float x, float y) {
        // Both events share the down time t; the up event claims 50 ms later by its event time,
        // without any real wait.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A one-finger drag through the points (x0, y0, x1, y1, ...). */
    public static void drag(View view, float... xy) {
        // Expects an even count of values, at least two. Event times step by 20 ms per array
        // index: drag(v, 0, 0, 10, 10) sends down at (0, 0) at t, a move to (10, 10) at t+40, and
        // up at (10, 10) at t+80.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * xy.length, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
