/*
 * Robolectric tests for signing, signature verification and deletion, bookmarks and form fields,
 * all driven through the reader's UI. open() sets the shared activity, view and root fields, and
 * every helper reads them. Helpers must therefore run after open, and reopening a file replaces
 * all three. Points are given in user space on page 0 and turned into view pixels by onPage, then
 * tapped through tapAt. Saved results are checked by reopening the file in a separate SPDocument
 * and calling signVerify, or through the toasts and dialogs the activity shows.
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
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralralia.android.aj.aqyver.R;
import com.sydanor.pdf.brushes.SPSlate;
import com.sydanor.pdf.combobox.SPFieldComboBoxView;
import com.sydanor.pdf.core.PdfMaker;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPSignature;
import com.sydanor.pdf.edittext.SPFieldFromEditView;
import com.sydanor.pdf.viewer.SPView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing, signature verify and delete, bookmarks and form fields, through the reader. */
@RunWith(RobolectricTestRunner.class)
public class SPSigningJobsTest {
    /**
     * Set together by open and replaced on each call, so helpers always act on the most recently
     * opened reader.
     */
    private SPReaderViewActivity activity;
    private SPView view;
    private View root;

    private void open(File file) throws Exception {
        activity = reader(file).get();
        view = first(activity, SPView.class);
        root = activity.getWindow().getDecorView();
    }

    /**
     * Writes a plain PDF under storage, then passes it to PdfMaker to add form fields and an
     * outline. Returns the file the test opens.
     */
    private File forms(String name) throws Exception {
        return PdfMaker.formsAndOutline(pdf(new File(storage(), name), null));
    }

    /** The view point of a user-space point on page 0. */
    private float[] onPage(float x, float y) {
        float[] pt = {x, y};
        view.coordinateUserToView(0, pt);
        return pt;
    }

    /**
     * Sleeps before the tap and settles after it, so work posted by the tap has run before the
     * caller checks the result.
     */
    private void tapAt(float[] pt) {
        SystemClock.sleep(600);
        tap(view, pt[0], pt[1]);
        settle();
    }

    /** Draws on the signature pad and confirms. */
    private void signOnPad() {
        SPSlate slate = first(activity, SPSlate.class);
        // The four points form one stroke on the slate. Confirm then signs, and settle lets the
        // signing and saving finish.
        drag(slate, 20, 40, 60, 20, 100, 50, 140, 30);
        byName(root, "confirm").performClick();
        settle();
    }

    /**
     * Walks the field list from the root and returns the first signature-type field that carries a
     * signature, or null when no field is signed.
     */
    private static SPSignature signature(SPDocument doc) {
        for (SPField f = doc.getFields().getRootField(); f != null; f = f.getNext()) {
            if (f.getType() == SPFields.FieldType.SIGNATURE.ordinal() && f.getSignature() != null) {
                return f.getSignature();
            }
        }
        return null;
    }

    /**
     * Opens the file in its own SPDocument and returns signVerify's result, or -1 when no field is
     * signed. The tests expect 1 for a valid file and 0 after tampering. When the result is 1, the
     * certificate's common name is checked as well.
     */
    private static long verify(File file) {
        SPDocument doc = new SPDocument();
        doc.open(file.getPath());
        SPSignature sig = signature(doc);
        long result = sig == null ? -1 : sig.signVerify(file.getPath());
        if (result == 1) {
            assertEquals("现场检查员", sig.getVerifiedCertCN());
        }
        doc.close();
        return result;
    }

    @Test
    public void signDrawnBoxAndSmallBoxAsksAgain() throws Exception {
        File file = pdf(new File(storage(), "sign.pdf"), null);
        open(file);
        // The sign button shows a prompt toast and adds a drag box as the last child of the view's
        // parent.
        byName(root, "signButton").performClick();
        assertEquals("请在页面上拖出签名区域", ShadowToast.getTextOfLatestToast());
        ViewGroup layout = (ViewGroup) view.getParent();
        View box = layout.getChildAt(layout.getChildCount() - 1);
        // A 4 by 4 pixel drag is rejected with a toast and the box stays for another try. The
        // later 120 by 60 drag is accepted, which removes the box and shows the signature pad.
        drag(box, 100, 200, 104, 204);
        assertEquals("签名区域太小，请重新选择", ShadowToast.getTextOfLatestToast());
        assertTrue(box.getParent() == layout);
        drag(box, 100, 200, 160, 230, 220, 260);
        assertNull(box.getParent());
        SPSignDocViews pad = first(activity, SPSignDocViews.class);
        // The pad is laid out at an offset, but its first child must still sit at 0, 0, since
        // child positions are relative to the pad.
        pad.layout(10, 20, 310, 420);
        assertEquals("pad laid out in its own coordinates", 0, pad.getChildAt(0).getLeft() + pad.getChildAt(0).getTop());
        signOnPad();
        // After confirming, the slate is gone and the file on disk verifies as signed.
        assertNull(first(activity, SPSlate.class));
        assertEquals(1, verify(file));
    }

    /** A form PDF whose signature field is signed in the reader: tap the field, sign on the pad. */
    private File signedForm(String name) throws Exception {
        File file = forms(name);
        open(file);
        // User point (400, 130) on page 0 lies in the form's signature field. Tapping it while
        // unsigned opens the signature pad.
        tapAt(onPage(400, 130));
        signOnPad();
        assertEquals(1, verify(file));
        return file;
    }

    @Test
    public void unsignedFieldSignedThenVerifiedAndDeleted() throws Exception {
        File file = signedForm("field.pdf");

        open(file);
        // The file is reopened and the now-signed field is tapped, which shows a popup instead of
        // the pad. Item 0 verifies and shows a dialog with the signer's name and an icon.
        AlertDialog report = verifyInPopup(onPage(400, 130));
        assertTrue(text(report), text(report).contains("签名有效，签名者：现场检查员"));
        assertNotNull(((android.widget.ImageView) report.findViewById(android.R.id.icon)).getDrawable());

        // Item 1 deletes the signature after confirmation, and the in-memory document then has no
        // signed field.
        deleteInPopup(onPage(400, 130));
        assertNull(signature(view.getDocument()));
    }

    /** Taps a signed field and picks the popup's item: 0 verify, 1 delete. */
    private void popupItem(float[] at, int item) {
        // Keeps the last visible ListView backed by SPSignAdapter, so another list in the window
        // is not picked.
        tapAt(at);
        ListView menu = null;
        for (ListView list : find(root, ListView.class)) {
            if (list.getVisibility() == View.VISIBLE && list.getAdapter() instanceof SPSignAdapter) {
                menu = list;
            }
        }
        assertNotNull("signature popup", menu);
        menu.performItemClick(null, item, item);
    }

    private AlertDialog verifyInPopup(float[] at) {
        popupItem(at, 0);
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void deleteInPopup(float[] at) {
        popupItem(at, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void savingAfterOneOfTwoSignaturesIsDeletedKeepsTheOtherValid() throws Exception {
        File file = signedForm("two.pdf");
        // A second signature goes into a new box dragged from view point (100, 200) to (220, 260).
        byName(root, "signButton").performClick();
        ViewGroup layout = (ViewGroup) view.getParent();
        drag(layout.getChildAt(layout.getChildCount() - 1), 100, 200, 160, 230, 220, 260);
        signOnPad();

        // The field signature is deleted, and back saves the file. The other signature must stay
        // valid. It is verified by tapping (160, 230), a view point inside the box drawn earlier,
        // so this relies on the same layout and scroll position.
        open(file);
        deleteInPopup(onPage(400, 130));
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        open(file);
        AlertDialog report = verifyInPopup(new float[] {160, 230});
        assertTrue(text(report), text(report).contains("签名有效"));
    }

    @Test
    public void tamperedFileAndWrongCertificatePasswordAreRejected() throws Exception {
        File file = signedForm("tamper.pdf");
        // Flipping the low bit of the byte at offset 200 changes the signed content, so
        // verification returns 0.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(200);
            int b = raf.read();
            raf.seek(200);
            raf.write(b ^ 0x01);
        }
        assertEquals(0, verify(file));

        // verifyCertByePassword returns the certificate's common name or null, and getVerifyResult
        // records the outcome: 2 for a wrong password, 1 for empty certificate bytes, 0 for
        // success. The certificate path is relative to the working directory, so the test must run
        // from the module root.
        SPDocument doc = view.getDocument();
        byte[] pfx = java.nio.file.Files.readAllBytes(new File("src/main/assets/pdfsign.pfx").toPath());
        assertNull(doc.verifyCertByePassword(pfx, "wrong"));
        assertEquals(2, doc.getVerifyResult());
        assertNull(doc.verifyCertByePassword(new byte[0], "<cert-password>"));
        assertEquals(1, doc.getVerifyResult());
        assertEquals("现场检查员", doc.verifyCertByePassword(pfx, "<cert-password>"));
        assertEquals(0, doc.getVerifyResult());
    }

    @Test
    public void bookmarksTreeGoesToTargetAndNoOutlineToasts() throws Exception {
        open(forms("marks.pdf"));
        // The outline has two top-level entries. Clicking the first shows its title as a toast,
        // closes the panel so the tree view is gone, and scrolls page 1's user y 800 to the top of
        // the view, compared after truncation to int.
        byName(root, "bookMarkBtn").performClick();
        settle();
        ListView tree = byName(root, "id_tree");
        assertEquals(2, tree.getAdapter().getCount());
        tree.performItemClick(null, 0, 0);
        settle();
        assertEquals("第一章", ShadowToast.getTextOfLatestToast());
        assertNull("panel closed", byName(root, "id_tree"));
        float[] target = {0, 800};
        view.coordinateUserToView(1, target);
        assertEquals((int) target[1], view.getScrollY());

        // A plain PDF has no outline, so the bookmark button only shows a toast.
        open(pdf(new File(storage(), "plain.pdf"), null));
        byName(root, "bookMarkBtn").performClick();
        assertEquals("文档没有书签", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textFieldAndComboBoxValuesAreSaved() throws Exception {
        File file = forms("form.pdf");
        // PDFBox rotates page index 2 by 90 degrees and saves before opening. The edit box over
        // the text field on page 0, which stays upright, must still get a positive height.
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(file)) {
            pdf.getPage(2).setRotation(90);
            pdf.save(file);
        }
        open(file);
        tapAt(onPage(150, 510));
        SPFieldFromEditView editor = first(activity, SPFieldFromEditView.class);
        EditText edit = editor.findViewById(R.color.red);
        assertTrue("edit box over the field of an upright page", edit.getLayoutParams().height > 0);
        edit.setText("Zhang San");
        // Clearing focus commits the typed text into field 0 of the document.
        edit.clearFocus();
        settle();
        assertEquals("Zhang San", field(view.getDocument(), 0).getValue());

        // Back leaves the text editor before the combo box field at user point (150, 450) is
        // tapped.
        activity.onBackPressed();
        tapAt(onPage(150, 450));
        assertNotNull(first(activity, SPFieldComboBoxView.class));
        // The combo box options appear in the app's latest PopupWindow. It has two options, and
        // picking index 1 sets field 1's value.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView options = popup.getContentView().findViewById(R.color.start_bg_color);
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 1, 1);
        settle();
        assertEquals("上海市", field(view.getDocument(), 1).getValue());
    }

    /** The form's fields in order: name, region, the signature. */
    private static SPField field(SPDocument doc, int index) {
        SPField f = doc.getFields().getRootField();
        for (int i = 0; i < index; i++) {
            f = f.getNext();
        }
        return f;
    }
}

