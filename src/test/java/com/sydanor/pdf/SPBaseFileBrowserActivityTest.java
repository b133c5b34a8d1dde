/*
 * Robolectric tests that drive the file browser activities through their list views. Each test
 * builds sample files under the test storage root with the ReaderTesting helpers, starts an
 * activity, clicks rows by file name and checks the Intent the activity starts next. The row and
 * click helpers serve the tabbed browser, whose lists mix File and Uri items. Each lookup of a
 * started activity takes it off the shadow's queue, so assertions must follow clicks in order.
 */
package com.sydanor.pdf;

import static com.sydanor.pdf.ReaderTesting.pdf;
import static com.sydanor.pdf.ReaderTesting.reader;
import static com.sydanor.pdf.ReaderTesting.settle;
import static com.sydanor.pdf.ReaderTesting.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SPBaseFileBrowserActivityTest {

    /**
     * Returns the adapter position whose item matches name, or -1 when none does. File items are
     * compared by getName and all other items by the Uri's last path segment, so any other item
     * type would fail the cast.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof File ? ((File) item).getName().equals(name)
                    : ((Uri) item).getLastPathSegment().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fails the test when name is not listed, then clicks its row. Returns the next Intent the
     * activity started, or null when the click only changed the list's contents.
     */
    private static Intent click(SPBaseFileBrowserActivity activity, ListView list, String name) {
        int position = row(list, name);
        assertTrue(name + " listed", position >= 0);
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void localTabOpensFolderAndPdfThenRecentListsIt() throws Exception {
        File pdf = pdf(new File(storage(), "reports/r1.pdf"), null);
        new File(storage(), "reports/notes.txt").createNewFile();
        ActivityController<SPBaseFileBrowserActivity> c = Robolectric.buildActivity(SPBaseFileBrowserActivity.class)
                .setup();
        SPBaseFileBrowserActivity activity = c.get();
        TabHost tabs = activity.findViewById(SPResource.getIdByName(activity, "id", "browserTabHost"));
        // The recent tab at index 0 starts empty because no document has been opened yet in this
        // test.
        assertEquals(0, ((ListView) tabs.getCurrentView()).getAdapter().getCount());
        tabs.setCurrentTab(1);
        ListView local = (ListView) tabs.getCurrentView();
        // Clicking a folder starts no activity; the same list now holds that folder's contents.
        assertEquals(null, click(activity, local, "reports"));
        // Only PDFs are listed, so the text file in the folder must have no row.
        assertEquals(-1, row(local, "notes.txt"));
        Intent open = click(activity, local, "r1.pdf");
        assertEquals(SPReaderViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(pdf), open.getData());
        // Inside a folder, row 0 is the parent directory, here the storage root itself.
        assertEquals("first row goes up", storage(), local.getAdapter().getItem(0));

        // Opening the file in the reader records it as recent. Pausing and resuming the browser,
        // then settling, lets the recent list reload before tab 0 is read.
        reader(pdf);
        c.pause().resume();
        settle();
        tabs.setCurrentTab(0);
        Intent again = click(activity, (ListView) tabs.getCurrentView(), "r1.pdf");
        assertEquals(Uri.fromFile(pdf), again.getData());
    }

    @Test
    public void searchListFindsNestedPdfsAndOpensOne() throws Exception {
        pdf(new File(storage(), "a/b/deep.pdf"), null);
        pdf(new File(storage(), "top.pdf"), null);
        pdf(new File(storage(), ".hidden/skip.pdf"), null);
        ReaderTesting.reader(new File(storage(), "top.pdf")); // makes background work run at once
        SPFileBrowserActivity activity = Robolectric.buildActivity(SPFileBrowserActivity.class).setup().get();
        settle();
        ListView list = activity.findViewById(SPResource.getIdByName(activity, "id", "list_view"));
        // Only the two visible PDFs are found; the one under the dot-named folder is skipped.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is bound twice with no convertView to check that the folder header is shown on
        // each bind, not only the first.
        for (int bind = 0; bind < 2; bind++) {
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("folder header on every bind", View.VISIBLE,
                    row.findViewById(SPResource.getIdByName(activity, "id", "file_root")).getVisibility());
        }
        // The search order is not fixed, so the position of deep.pdf is looked up instead of
        // assumed.
        int deep = -1;
        for (int i = 0; i < 2; i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals("deep.pdf")) {
                deep = i;
            }
        }
        list.performItemClick(null, deep, deep);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(storage(), "a/b/deep.pdf")), open.getData());
    }
}
