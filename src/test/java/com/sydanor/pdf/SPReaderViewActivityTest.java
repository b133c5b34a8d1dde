/*
 * Robolectric tests for the PDF reader activity. Each test opens a generated PDF through
 * ReaderTesting.reader and drives the SPView with synthetic touches, the page slider and dialog
 * buttons. Rendering is checked by counting dark pixels in a software-drawn bitmap. Saved results
 * are checked by reopening the file in a fresh SPDocument after the activity has finished.
 * settle() follows each step that hands work off, so dialogs, renders and saves are done before
 * the next assertion. The SystemClock.sleep calls space consecutive gestures apart in clock time.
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
import static com.sydanor.pdf.ReaderTesting.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.viewer.SPView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SPReaderViewActivityTest {

    /**
     * Draws the view into an ARGB_8888 bitmap of its own size and counts pixels whose red channel
     * is below 180. A blank white page gives zero, so a count above a threshold shows that page
     * content was drawn. The view must already be laid out, because a zero width or height makes
     * createBitmap throw.
     */
    private static int darkPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 180) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void showsRenderedPagesScrollsPagesWithSliderAndTogglesToolBars() throws Exception {
        SPReaderViewActivity activity = reader(pdf(new File(storage(), "doc.pdf"), null)).get();
        SPView view = first(activity, SPView.class);
        // More than 100 dark pixels means text on the first page was actually rendered, not just a
        // white page background.
        assertTrue("page text rendered", darkPixels(view) > 100);

        SystemClock.sleep(600);
        // Dragging upward by 200 pixels over two move points scrolls the document down, so scrollY
        // becomes positive.
        drag(view, 150, 400, 150, 300, 150, 200);
        assertTrue(view.getScrollY() > 0);

        View bars = activity.getWindow().getDecorView();
        SeekBar slider = byName(bars, "pageSlider");
        // Setting the progress to its maximum updates the label at once to 3 / 3 for this
        // three-page document. The view moves only when tracking stops, which the test triggers by
        // calling the listener directly. Page indices are zero-based, so the last page is 2.
        slider.setProgress(slider.getMax());
        assertEquals("3 / 3", ((TextView) byName(bars, "pageNumber")).getText().toString());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(2, view.getCurrentPage());
        settle();
        // The threshold is lower than for the first page because only part of the last page may be
        // on screen.
        assertTrue("last page rendered", darkPixels(view) > 20);

        View switcher = byName(bars, "switcher");
        // The tool bars start hidden. The first tap shows them and the second hides them again.
        // The decor view is drawn, and pending work is settled, before each visibility check.
        assertEquals(View.INVISIBLE, switcher.getVisibility());
        SystemClock.sleep(600);
        tap(view, 150, 200);
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, switcher.getVisibility());
        SystemClock.sleep(600);
        tap(view, 150, 200);
        SystemClock.sleep(400);
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();
        bars.draw(new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(View.INVISIBLE, switcher.getVisibility());

        // The view is re-laid out at twice its width. Page 0 is 595 by 842 user units, and user y
        // grows upward, so the top-left corner (0, 842) and bottom-right corner (595, 0) are
        // mapped. Their span in view space must match getPageViewBounds within 2 pixels.
        view.layout(0, 0, view.getWidth() * 2, view.getHeight());
        float[] topLeft = {0, 842}, bottomRight = {595, 0};
        view.coordinateUserToView(0, topLeft);
        view.coordinateUserToView(0, bottomRight);
        android.graphics.RectF bounds = view.getPageViewBounds(0);
        assertEquals("page box and coordinates agree after a resize", bounds.width(), bottomRight[0] - topLeft[0], 2f);
        assertEquals(bounds.height(), bottomRight[1] - topLeft[1], 2f);
    }

    @Test
    public void passwordDocumentAsksAgainAfterWrongPassword() throws Exception {
        // The file is made with an open password, so there is no SPView until the password dialog
        // is answered.
        SPReaderViewActivity activity = reader(pdf(new File(storage(), "locked.pdf"), "secret")).get();
        assertNull(first(activity, SPView.class));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password brings an error dialog. Confirming it must show the password prompt
        // again instead of closing the reader.
        find(ask.getWindow().getDecorView(), EditText.class).get(0).setText("wrong");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(error), text(error).contains("密码错误"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        find(again.getWindow().getDecorView(), EditText.class).get(0).setText("secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        SPView view = first(activity, SPView.class);
        // Adding a text annotation marks the document modified. Back then asks whether to save,
        // and the positive button saves.
        view.getDocument().getPages().getPage(0).addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT)
                .setRect(new float[] {100, 100, 120, 120});
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        SPDocument saved = new SPDocument();
        // open returns 2 for the saved file, so the password protection was kept. After
        // authenticate, the annotation is found at (110, 110), inside its 100..120 rect.
        assertEquals("still protected", 2, saved.open(new File(storage(), "locked.pdf").getPath()));
        assertTrue(saved.authenticate("secret"));
        assertNotNull(saved.getPages().getPage(0).annotationFromPoint(110, 110));
        saved.close();
    }

    @Test
    public void rebuiltReaderOpensTheFileAgainAndAnotherSchemeNeverOpensTheLastFile() throws Exception {
        org.robolectric.android.controller.ActivityController<SPReaderViewActivity> c =
                reader(pdf(new File(storage(), "turn.pdf"), null));
        // recreate rebuilds the activity as on a configuration change. The new instance must
        // reopen the same file from its intent and show an SPView again.
        c.recreate();
        settle();
        assertNotNull(first(c.get(), SPView.class));

        // A content Uri for a file with the same name must not bring back the last opened file, so
        // no SPView is created for it.
        SPReaderViewActivity other = org.robolectric.Robolectric.buildActivity(SPReaderViewActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("content://docs/turn.pdf"))).setup().get();
        settle();
        assertNull(first(other, SPView.class));
    }

    @Test
    public void damagedFileShowsErrorAndFinishes() throws Exception {
        File bad = new File(storage(), "bad.pdf");
        // The file has only a PDF header and no body, so opening fails and the damaged-document
        // dialog is shown. Confirming that dialog finishes the activity.
        Files.write(bad.toPath(), "%PDF-1.4 garbage".getBytes());
        SPReaderViewActivity activity = reader(bad).get();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(error), text(error).contains("文档已损坏"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnModifiedDocumentSavesWhenAsked() throws Exception {
        File file = pdf(new File(storage(), "note.pdf"), null);
        SPReaderViewActivity activity = reader(file).get();
        SPDocument doc = first(activity, SPView.class).getDocument();
        SPAnnotation note = doc.getPages().getPage(0).addAnnotation(SPAnnotSubtype.SP_ANNOT_TEXT);
        note.setRect(new float[] {100, 100, 120, 120});
        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The save prompt's text is checked, then the positive button saves and finishes the
        // activity. open returning 0 shows the saved file opens with no password.
        assertTrue(text(ask), text(ask).contains("文档已修改"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());

        SPDocument saved = new SPDocument();
        assertEquals(0, saved.open(file.getPath()));
        assertNotNull(saved.getPages().getPage(0).annotationFromPoint(110, 110));
        saved.close();
    }

    @Test
    public void pinchZoomEnlargesThePage() throws Exception {
        SPReaderViewActivity activity = reader(pdf(new File(storage(), "zoom.pdf"), null)).get();
        SPView view = first(activity, SPView.class);
        long t = SystemClock.uptimeMillis();
        // The gesture uses pointer ids 0 and 1. The first pointer goes down at (100, 200) and the
        // second joins 40 pixels away. They then move to 80 and 160 pixels apart, and 160 over 40
        // gives the expected zoom of 4.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        float[][] steps = {{100, 200, 140, 200}, {80, 200, 160, 200}, {40, 200, 200, 200}};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = steps[i][0];
            a.y = steps[i][1];
            b.x = steps[i][2];
            b.y = steps[i][3];
            // The first step is POINTER_DOWN for pointer index 1, with the index shifted into the
            // action bits. Later steps are MOVE events carrying both pointers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 2, ids,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float width = view.getWidth();
        assertEquals(4f, view.getZoom(), 0.01f);
        settle();
        // The width is read before settling. After settling, the page's real zoom times its
        // 595-unit width must exceed 3.9 view widths.
        assertTrue(view.getPageRealZoom(0) * 595 > 3.9f * width);
    }
}
