/*
 * Drives the reader's annotation tools through its own views in Robolectric: notes, free text,
 * handwriting and the ink view. Each test opens a fresh three-page PDF, presses tool buttons found
 * by id name, taps and drags on the page view, then checks results in two ways. at() converts a
 * view point to page user space and asks the page for the annotation there, and pixelsLike() draws
 * the view and counts pixels near a colour. Real sleeps keep taps apart in time so the view sees
 * them as separate taps.
 */
package com.sydanor.pdf;

import static com.sydanor.pdf.ReaderTesting.byName;
import static com.sydanor.pdf.ReaderTesting.drag;
import static com.sydanor.pdf.ReaderTesting.find;
import static com.sydanor.pdf.ReaderTesting.first;
import static com.sydanor.pdf.ReaderTesting.pdf;
import static com.sydanor.pdf.ReaderTesting.reader;
import static com.sydanor.pdf.ReaderTesting.settle;
import static com.sydanor.pdf.ReaderTesting.storage;
import static com.sydanor.pdf.ReaderTesting.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sydanor.pdf.annotation.SPAnnotationsView;
import com.sydanor.pdf.annotation.SPInkView;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingView;
import com.sydanor.pdf.viewer.SPView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notes, free text, handwriting and the ink view, through the reader's own views. */
@RunWith(RobolectricTestRunner.class)
public class SPAnnotationJobsTest {
    /**
     * Set by open() at the start of every test.
     */
    private SPReaderViewActivity activity;
    private SPView view;
    private View root;
    private File file;

    private void open() throws Exception {
        file = pdf(new File(storage(), "annots.pdf"), null);
        activity = reader(file).get();
        view = first(activity, SPView.class);
        root = activity.getWindow().getDecorView();
        // Real time passes before the first tap for the same reason tapPage sleeps.
        SystemClock.sleep(600);
    }

    /**
     * Converts the view point to page 0 user coordinates in place, then returns the annotation
     * found there, or null.
     */
    private SPAnnotation at(float viewX, float viewY) {
        float[] pt = {viewX, viewY};
        view.coordinateViewToUser(0, pt);
        return view.getDocument().getPages().getPage(0).annotationFromPoint(pt[0], pt[1]);
    }

    private void click(String id) {
        byName(root, id).performClick();
        settle();
    }

    /** A tap on the page, spaced from the last one so it is not taken as a double tap. */
    private void tapPage(float x, float y) {
        SystemClock.sleep(600);
        tap(view, x, y);
        settle();
    }

    /**
     * The annotation's action popup is the visible ListView tagged with that annotation; item 0
     * edits and item 1 deletes, as the note test uses them.
     */
    private ListView popup() {
        for (ListView list : find(root, ListView.class)) {
            if (list.getVisibility() == View.VISIBLE && list.getTag() instanceof SPAnnotation) {
                return list;
            }
        }
        return null;
    }

    /**
     * Any other view tagged with an annotation is taken as the handle that moves it.
     */
    private View moveOverlay() {
        for (View v : find(root, View.class)) {
            if (v.getTag() instanceof SPAnnotation && !(v instanceof ListView)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Draws the whole view into a bitmap and counts pixels in a square 2 times radius wide whose
     * red, green and blue each lie within 60 of the colour, so close shades count too. Example:
     * radius 8 checks 256 pixels around the point.
     */
    private int pixelsLike(int color, float viewX, float viewY, int radius) {
        Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(page));
        int n = 0;
        for (int y = (int) viewY - radius; y < viewY + radius; y++) {
            for (int x = (int) viewX - radius; x < viewX + radius; x++) {
                int p = page.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void textNotePlacedEditedMovedAndDeleted() throws Exception {
        open();
        click("textAnnot");
        // The note tool waits for a tap; the note goes where the page is tapped, and the editor
        // then opens.
        assertEquals("请点击页面放置注释", ShadowToast.getTextOfLatestToast());
        tapPage(100, 300);
        SPAnnotationsView editor = first(activity, SPAnnotationsView.class);
        ((EditText) byName(editor, "editContent")).setText("现场备注");
        click("saveBtn");
        // Saving removes the editor from the view tree.
        assertNull(first(activity, SPAnnotationsView.class));
        SPAnnotation note = at(100, 300);
        assertEquals(SPAnnotSubtype.SP_ANNOT_TEXT.ordinal(), note.getType());
        assertEquals("现场备注", note.getContents());
        assertTrue("note icon drawn", pixelsLike(0xFFFFD933, 100, 300, 8) > 10);

        // A tap on an existing note opens its popup instead of placing a new one.
        tapPage(100, 300);
        assertNotNull(popup());
        // The drag starts on the note and ends at (160, 340), and the note ends up at that point.
        drag(moveOverlay(), 100, 300, 150, 330, 160, 340);
        settle();
        assertNull(at(100, 300));
        assertEquals("现场备注", at(160, 340).getContents());

        tapPage(160, 340);
        popup().performItemClick(null, 0, 0);
        settle();
        editor = first(activity, SPAnnotationsView.class);
        assertEquals("现场备注", ((EditText) byName(editor, "editContent")).getText().toString());
        ((EditText) byName(editor, "editContent")).setText("已改");
        click("saveBtn");
        assertEquals("已改", at(160, 340).getContents());

        // save() returns 0 on success, and the file is reopened to show the edit was written to
        // disk.
        assertEquals(0, view.getDocument().save());
        // The point is converted the same way at() does, but for the reopened document.
        float[] pt = {160, 340};
        view.coordinateViewToUser(0, pt);
        SPDocument saved = new SPDocument();
        saved.open(file.getPath());
        assertEquals("已改", saved.getPages().getPage(0).annotationFromPoint(pt[0], pt[1]).getContents());
        saved.close();

        tapPage(160, 340);
        popup().performItemClick(null, 1, 1);
        settle();
        assertNull(at(160, 340));
    }

    @Test
    public void freeTextWithFontSizeAndColour() throws Exception {
        open();
        click("freetextAnnot");
        tapPage(60, 300);
        SPAnnotationsView editor = first(activity, SPAnnotationsView.class);
        ((EditText) byName(editor, "editContent")).setText("红色大字");
        // Progress 18 on the size dialog's seek bar is expected to give a 24 pt font.
        click("fontSizeBtn");
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) byName(sizes.getWindow().getDecorView(), "seekBar")).setProgress(18);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click("colorBtn");
        Dialog colours = ShadowDialog.getLatestDialog();
        for (Button swatch : find(colours.getWindow().getDecorView(), Button.class)) {
            // Swatches are found by content description; the one described ffff0000 is expected to
            // give Color.RED below.
            if ("ffff0000".equals(swatch.getContentDescription())) {
                swatch.performClick();
            }
        }
        settle();
        click("saveBtn");

        // Probed 10 px right of and below the tap point, inside the text box.
        SPAnnotation text = at(70, 310);
        assertEquals(SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal(), text.getType());
        assertEquals(24f, text.getFontSize(), 0.01f);
        assertEquals(Color.RED, text.getFontColor());
        SPRect box = text.getRect();
        assertTrue("box fits four 24 pt characters", box.width() > 90 && box.height() > 24);
        assertTrue("red text drawn", pixelsLike(Color.RED, 80, 315, 12) > 10);
    }

    @Test
    public void handwritingStrokesUndoRedoAndStamp() throws Exception {
        open();
        click("writeAnnot");
        SPHandwritingView pad = first(activity, SPHandwritingView.class);
        View confirm = byName(root, "confirmBtn");
        // Clearing an empty pad leaves confirm disabled; it turns on only once a stroke exists.
        click("deleteBtn");
        assertFalse(confirm.isEnabled());

        click("colorBtn");
        for (Button swatch : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class)) {
            if ("ffff0000".equals(swatch.getContentDescription())) {
                swatch.performClick();
            }
        }
        click("fontBtn");
        AlertDialog widths = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) byName(widths.getWindow().getDecorView(), "seekBar")).setProgress(6);
        widths.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(6f, pad.getPenWidth(), 0.01f);

        // Two strokes: a wavy one near y 250 and a straight one along y 300.
        drag(pad, 60, 250, 100, 260, 140, 250, 180, 270);
        drag(pad, 60, 300, 180, 300);
        assertTrue(confirm.isEnabled());
        // repeatBtn drops the last stroke, 2 to 1 to 0, and a third press on an empty pad changes
        // nothing, since two backRepeatBtn presses bring back exactly 2.
        click("repeatBtn");
        assertEquals(1, pad.getStrokes().size());
        click("repeatBtn");
        click("repeatBtn");
        assertEquals(0, pad.getStrokes().size());
        assertFalse(confirm.isEnabled());
        click("backRepeatBtn");
        click("backRepeatBtn");
        assertEquals(2, pad.getStrokes().size());

        // Confirm turns the strokes into a stamp annotation on the page and removes the pad from
        // the tree.
        click("confirmBtn");
        settle();
        assertNull(first(activity, SPHandwritingView.class));
        // (120, 300) lies on the straight stroke, so the stamp must cover it.
        SPAnnotation stamp = at(120, 300);
        assertEquals(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal(), stamp.getType());
        assertTrue("red strokes on the page", pixelsLike(Color.RED, 120, 300, 6) > 5);

        // A straight Bezier from (0, 0) to (25, 0) with its control points on the ends must
        // measure exactly 25.
        com.sydanor.pdf.handwriting.SPTimedPoint from = new com.sydanor.pdf.handwriting.SPTimedPoint(0, 0),
                to = new com.sydanor.pdf.handwriting.SPTimedPoint(25, 0);
        assertEquals("stroke length keeps fractions", 25f,
                new com.sydanor.pdf.handwriting.SPBezier(from, from, to, to).length(), 0.01f);
    }

    @Test
    public void inkViewAddsRedInkAnnotation() throws Exception {
        open();
        // The ink view is laid over the page view at full size; -1 is MATCH_PARENT.
        SPInkView ink = new SPInkView(activity, view);
        ((android.view.ViewGroup) view.getParent()).addView(ink, new android.widget.RelativeLayout.LayoutParams(-1, -1));
        // saveInk() reports false when nothing was drawn and true once a drag has left ink.
        assertFalse(ink.saveInk());
        drag(ink, 50, 200, 90, 220, 130, 200);
        assertTrue(ink.saveInk());
        settle();
        // Probed between the drag's points, where the ink annotation's box must reach.
        SPAnnotation a = at(90, 215);
        assertEquals(SPAnnotSubtype.SP_ANNOT_INK.ordinal(), a.getType());
        assertTrue("red ink drawn", pixelsLike(Color.RED, 90, 210, 14) > 5);
    }
}
