/*
 * Robolectric tests of the inspection app end to end. MainActivity's web view exposes a JavaScript
 * bridge: setValues fills Constant fields, the open calls start DocumentActivity or
 * ExportPDFActivity, and exportPDF starts ExportPDFService, which stamps signatures, seal and
 * photos into the PDF, writes a copy under ajzf/ZFWS and reports its path to the page. Before each
 * test, start() runs background tasks inline, makes a fresh two-page PDF and four solid-colour
 * PNGs on shadow external storage. Placement is checked by counting pixels of a known colour in
 * pages rendered at one pixel per point, or annotation hits over a grid.
 */
package com.ralralia.ajmobile;

import static com.sydanor.pdf.ReaderTesting.settle;
import static com.sydanor.pdf.ReaderTesting.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.ralralia.ajmobile.pdf.ExportPDFActivity;
import com.ralralia.ajmobile.pdf.ExportPDFService;
import com.ralralia.android.aj.aqyver.R;
import com.sydanor.pdf.core.PdfMaker;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** The inspection app: its page's bridge, the export service, the export and document screens. */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {
    /**
     * Set up anew by start() for every test: the activity, its web view and bridge, the generated
     * PDF and the image paths.
     */
    private MainActivity main;
    private WebView web;
    private JavaScriptInterface bridge;
    private File pdf;
    private String qm1, qm3, seal, photo;

    /**
     * Writes a PNG of one flat colour under img/ on storage and returns its path; one flat colour
     * lets pixels() match it exactly.
     */
    private static String image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(storage(), "img/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Before
    public void start() throws Exception {
        // Background tasks run on the calling thread, so export and rendering work is done by the
        // time settle() drains the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Marks storage mounted before the activity starts, so it can make its ajzf folder there,
        // as checked below.
        storage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.wv);
        ShadowWebView shadow = shadowOf(web);
        // The bridge is fetched from the shadow web view under the name the activity registered,
        // and is then called directly as the page would.
        bridge = (JavaScriptInterface) shadow.getJavascriptInterface("bridge");
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        assertTrue("ajzf made", new File(storage(), "ajzf").isDirectory());
        // Two pages: the title and the two signature labels on separate lines, then one line on
        // the second page; null is the password argument.
        pdf = PdfMaker.make(new File(storage(), "doc.pdf"), null,
                new String[] {"现场检查记录", "检查人员（签名）：", "负责人（签名）："}, new String[] {"附页"});
        qm1 = image("qm1.png", 288, 96, Color.BLUE);
        qm3 = image("qm3.png", 288, 96, Color.GREEN);
        seal = image("seal.png", 192, 192, Color.RED);
        photo = image("photo.png", 300, 400, Color.MAGENTA);
    }

    /**
     * Counts pixels of exactly the given colour in an 8 by 8 box around (x, y) in PDF points.
     * Rendering at 72 dpi into a 595 by 842 bitmap makes one pixel one point, and rows are flipped
     * because PDF y grows upward. Example: x 200, y 668 scans columns 196 to 203 and rows 170 to
     * 177, at most 64 hits.
     */
    private static int pixels(SPDocument doc, int page, float x, float y, int color) {
        Bitmap bitmap = doc.renderPageToBitmap(page, 72, new Rect(0, 0, 595, 842));
        int n = 0;
        for (int j = (int) (842 - y) - 4; j < 842 - y + 4; j++) {
            for (int i = (int) x - 4; i < x + 4; i++) {
                n += bitmap.getPixel(i, j) == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Probes annotationFromPoint on a 4-point grid over the page and counts hits, so the result
     * grows with the area annotations cover, not with how many there are.
     */
    private static int annotations(SPDocument doc, int page) {
        int n = 0;
        SPPage p = doc.getPages().getPage(page);
        for (float y = 2; y < 842; y += 4) {
            for (float x = 2; x < 595; x += 4) {
                n += p.annotationFromPoint(x, y) != null ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void bridgeFillsConstantStartsComponentsAndReturnsThePath() {
        bridge.setValues("北京市", qm1, "", qm3, seal, "file://" + photo, "", "现场笔录");
        assertEquals("北京市", Constant.RYSZ_QX);
        assertEquals("file://" + photo, Constant.PICTRUE_WS1);
        assertEquals("现场笔录", Constant.NAME_PDF);
        bridge.openDocument(pdf.getPath());
        Intent document = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        // The document screen gets the path as a file: URI.
        assertEquals("file", document.getData().getScheme());
        bridge.openExport(pdf.getPath());
        assertEquals(ExportPDFActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bridge.exportPDF(pdf.getPath());
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(ExportPDFService.class.getName(), service.getComponent().getClassName());
        // The export service gets the PDF through the intent's data URI rather than an extra.
        assertEquals(pdf.getPath(), service.getData().getPath());
    }

    @Test
    public void exportServiceStampsFlattensCopiesAndReportsThePath() throws Exception {
        bridge.setValues("北京市", qm1, "", qm3, seal, "file://" + photo, "", "现场笔录");
        bridge.exportPDF(pdf.getPath());
        // The service is built from the very intent the bridge started and given one start
        // command; settle() then runs the results it posted.
        Robolectric.buildService(ExportPDFService.class, shadowOf(main).getNextStartedService()).create()
                .startCommand(0, 1);
        settle();
        File[] out = new File(storage(), "ajzf/ZFWS").listFiles();
        assertEquals(1, out.length);
        // Output name: ws_ plus the document name plus a minute-resolution time stamp in
        // hyphen-separated digit groups.
        assertTrue(out[0].getName(), out[0].getName().matches("ws_现场笔录\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.pdf"));
        assertFalse("source deleted", pdf.exists());
        // The path reaches the page by evaluating showPath with the path as a JSON-quoted string.
        assertEquals("showPath(" + org.json.JSONObject.quote(out[0].getPath()) + ")", shadowOf(web).getLastEvaluatedJavascript());

        SPDocument doc = new SPDocument();
        assertEquals(0, doc.open(out[0].getPath()));
        // One photo does not add a page; it lands on the last of the source's two pages.
        assertEquals(2, doc.getPages().getCount());
        // label "检查人员（签名）：" ends at x 180 on line y 660; "负责人（签名）：" ends at 168 on y 620
        assertTrue("signature 1 beside its label", pixels(doc, 0, 200, 668, Color.BLUE) > 20);
        assertTrue("signature 3 beside its label", pixels(doc, 0, 190, 628, Color.GREEN) > 20);
        // The seal is probed at the same spot on both pages: present on the first, no pixel of its
        // red on the second.
        assertTrue("seal on page 1", pixels(doc, 0, 440, 142, Color.RED) > 20);
        assertEquals("no seal on the photo page", 0, pixels(doc, 1, 440, 142, Color.RED));
        assertTrue("photo on the last page", pixels(doc, 1, 300, 420, Color.MAGENTA) > 20);
        doc.close();
    }

    @Test
    public void exportServiceWithoutAnOpenableFileExportsNothingAndABindExports() throws Exception {
        // No seal and no photos here, so only signature 1 could be stamped if anything got
        // exported.
        bridge.setValues("北京市", qm1, "", "", "", "", "", "现场笔录");
        // A start with no data, a bind with no data, and a file that begins like a PDF but can't
        // be opened must all export nothing.
        Robolectric.buildService(ExportPDFService.class, new Intent()).create().startCommand(0, 1);
        Robolectric.buildService(ExportPDFService.class, new Intent()).create().bind();
        File bad = new File(storage(), "bad.pdf");
        java.nio.file.Files.write(bad.toPath(), "%PDF-1.4 garbage".getBytes());
        Robolectric.buildService(ExportPDFService.class, new Intent(null, android.net.Uri.fromFile(bad))).create()
                .startCommand(0, 2);
        settle();
        // The ZFWS folder is not even made when every attempt fails.
        assertFalse("nothing exported", new File(storage(), "ajzf/ZFWS").exists());

        // A bind with a file URI does export, and the copy exists as soon as bind returns, with no
        // settle() in between.
        Robolectric.buildService(ExportPDFService.class, new Intent(null, android.net.Uri.fromFile(pdf))).create().bind();
        assertEquals(1, new File(storage(), "ajzf/ZFWS").listFiles().length);
    }

    @Test
    public void exportWithTwoPhotosAndNoSignatures() throws Exception {
        // "" for a signature skips it (an image that can't be read would stop the export).
        String photo2 = image("photo2.png", 300, 400, Color.CYAN);
        // Signatures are empty, the seal is set and two photos are given, with a different region
        // and document name.
        bridge.setValues("上海市", "", "", "", seal, "file://" + photo, "file://" + photo2, "无签名");
        bridge.exportPDF(pdf.getPath());
        Robolectric.buildService(ExportPDFService.class, shadowOf(main).getNextStartedService()).create()
                .startCommand(0, 1);
        settle();
        SPDocument doc = new SPDocument();
        assertEquals(0, doc.open(new File(storage(), "ajzf/ZFWS").listFiles()[0].getPath()));
        // Photos fill the pages from the end: with two pages the first photo lands on page 0 and
        // the second on page 1.
        assertTrue("photo 1 on the second-to-last page", pixels(doc, 0, 300, 420, Color.MAGENTA) > 20);
        assertTrue("photo 2 on the last page", pixels(doc, 1, 300, 420, Color.CYAN) > 20);
        doc.close();
    }

    @Test
    public void exportScreenStampsOnOpenSealsForBeijingOnlyAndCloses() throws Exception {
        // Only signature 1 is set; the region decides whether the seal button shows.
        bridge.setValues("北京市", qm1, "", "", "", "", "", "");
        bridge.openExport(pdf.getPath());
        org.robolectric.android.controller.ActivityController<ExportPDFActivity> built = Robolectric.buildActivity(
                ExportPDFActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // File length after the first stamping; the rebuilt activity must not stamp again, so the
        // length must stay the same.
        long stamped = pdf.length();
        // recreate() destroys and rebuilds the activity as a configuration change would, running
        // the open-time path a second time.
        built.recreate();
        settle();
        ExportPDFActivity screen = built.get();
        assertNotNull("rebuilt screen shows the document", com.sydanor.pdf.ReaderTesting.first(screen, com.sydanor.pdf.viewer.SPView.class));
        assertEquals("no second stamping", stamped, pdf.length());
        SPDocument doc = new SPDocument();
        doc.open(pdf.getPath());
        // Annotation coverage of page 2 before sealing, compared with the count after the press.
        int before = annotations(doc, 1);
        assertTrue("signature placed", annotations(doc, 0) > 0);
        doc.close();
        // The seal button shows for the first region value; the second half of the test uses
        // another region and expects it gone.
        View sealButton = screen.findViewById(R.id.save_btn2);
        assertEquals(View.VISIBLE, sealButton.getVisibility());
        sealButton.performClick();
        doc.open(pdf.getPath());
        assertTrue("seal on every page", annotations(doc, 1) > before);
        // The seal drawn by the screen is counted in rgb(220, 20, 20), with a lower bar of 10
        // hits.
        assertTrue(pixels(doc, 1, 440, 142, Color.rgb(220, 20, 20)) > 10);
        doc.close();
        // save_btn3 closes the screen.
        screen.findViewById(R.id.save_btn3).performClick();
        assertTrue(screen.isFinishing());

        bridge.setValues("上海市", "", "", "", "", "", "", "");
        bridge.openExport(pdf.getPath());
        screen = Robolectric.buildActivity(ExportPDFActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.save_btn2).getVisibility());
    }

    @Test
    public void documentScreenSignsOnOpenSealsPrintsAndSavesOnBack() throws Exception {
        // Signatures 1 and 3 are set, with no seal and no photos passed through the bridge.
        bridge.setValues("北京市", qm1, "", qm3, "", "", "", "");
        bridge.openDocument(pdf.getPath());
        org.robolectric.android.controller.ActivityController<DocumentActivity> built = Robolectric.buildActivity(
                DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // Length after signing on open; as on the export screen, recreating must not sign again.
        long signed = pdf.length();
        built.recreate();
        settle();
        DocumentActivity screen = built.get();
        assertEquals("no second stamping", signed, pdf.length());
        SPDocument shown = com.sydanor.pdf.ReaderTesting.first(screen, com.sydanor.pdf.viewer.SPView.class).getDocument();
        // The signature is looked for in the document the view shows, at the point beside the
        // first label.
        assertNotNull("signature placed on open", shown.getPages().getPage(0).annotationFromPoint(200, 668));
        // With ajzf removed the seal button only shows a toast; after the folder is made again,
        // the next press stamps page 2.
        assertTrue(new File(storage(), "ajzf").delete());
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals("seal folder missing", "公章文件不可用", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        new File(storage(), "ajzf").mkdir();
        screen.findViewById(R.id.save_btn).performClick();
        SPDocument doc = new SPDocument();
        doc.open(pdf.getPath());
        assertTrue("seal on page 2", pixels(doc, 1, 440, 142, Color.rgb(220, 20, 20)) > 10);
        assertTrue("PNG signature shows", pixels(doc, 0, 200, 668, Color.BLUE) > 20);
        doc.close();

        // Print opens the named print activity with ACTION_VIEW on the PDF's path.
        screen.findViewById(R.id.print_btn).performClick();
        Intent print = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.dynamixsoftware.printershare.ActivityPrintPDF", print.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, print.getAction());
        assertEquals(pdf.getPath(), print.getData().getPath());
        // checkActivities(true) makes Robolectric start only activities that resolve, so the print
        // app now counts as missing and a toast shows; it is turned off again after.
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.findViewById(R.id.print_btn).performClick();
        assertEquals("print app missing", "没有安装打印程序", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getApplication()).checkActivities(false);

        com.sydanor.pdf.viewer.SPView view = com.sydanor.pdf.ReaderTesting.first(screen, com.sydanor.pdf.viewer.SPView.class);
        // Adding an annotation marks the document as modified, so back asks whether to save; the
        // positive button saves, clears the flag, starts another activity and finishes.
        view.getDocument().getPages().getPage(0).addAnnotation(com.sydanor.pdf.core.SPAnnotSubtype.SP_ANNOT_TEXT);
        screen.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(view.getDocument().isModified());
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
