/*
 * Drives SPDocument end to end on files made by PdfMaker. The first test covers opening, page
 * size, rendering, text search, coordinate transforms, and a stamp annotation that must survive
 * save and reopen. The second shows that a reused document object reads the fields of the file it
 * now has open, each only once. The third checks the result codes for locked and damaged files.
 * Pixel checks render at 72 dpi, where one pixel is one point.
 */
package com.sydanor.pdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Nine characters; PdfMaker puts them at the start of page 2's second line, at y 660.
     */
    private static final String LABEL = "检查人员（签名）：";

    /**
     * Counts pixels in the half-open area whose red channel is below 128. Black text counts, while
     * the red stamp, with red 220, does not.
     */
    private static int darkPixels(Bitmap bitmap, Rect area) {
        int dark = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }

    /**
     * Makes a 40 by 20 solid red PNG. TemporaryFolder refuses to create sign.png a second time, so
     * a test can call this only once.
     */
    private File png() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(220, 0, 0));
        File file = tmp.newFile("sign.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void opensRendersFindsLabelAndKeepsStampAfterSave() throws Exception {
        File pdf = PdfMaker.make(tmp.newFile("a.pdf"), null, new String[] {"第一页"},
                new String[] {"现场检查记录", LABEL + "  负责人（签名）："});
        SPDocument doc = new SPDocument();
        assertEquals(0, doc.open(pdf.getPath()));
        assertEquals(2, doc.getPages().getCount());
        SPRect box = doc.getPageBounds(1, SPBoxEnum.MEDIA);
        assertEquals(595.3f, box.width(), 0.1f);
        assertEquals(841.9f, box.height(), 0.1f);

        // 72 dpi: one pixel per point; the label's line is at y 660, 182 points from the top.
        Bitmap page = doc.renderPageToBitmap(1, 72, new Rect(0, 0, 595, 842));
        // Nine 12-point glyphs from x 72 end near x 180, and the baseline lies at row 842 − 660 =
        // 182. The area, rows 168 to 183, therefore covers the glyphs above it.
        assertTrue(darkPixels(page, new Rect(72, 168, 180, 184)) > 50);
        assertEquals(0, darkPixels(page, new Rect(300, 300, 500, 500)));

        SPPage p = doc.getPages().getPage(1);
        // searchFirst only finds the hits; the first searchNext steps onto the first one, and a
        // second must report that there is no other.
        assertTrue(p.searchFirst(LABEL, true, false));
        assertTrue(p.searchNext());
        SPRect hit = p.searchResultRect();
        assertEquals(72, hit.llx, 1);
        assertEquals(72 + 9 * 12, hit.urx, 2);
        // The box must reach below the baseline at 660 and above 668, that is, across the glyphs'
        // height.
        assertTrue(hit.lly < 660 && hit.ury > 668);
        assertFalse(p.searchNext());
        assertFalse(p.searchFirst("不存在", true, false));

        // The user point (100, 700) becomes page y 841.9 − 700 = 141.9, then x 200 at scale 2, and
        // the two reverse steps must give back (100, 700).
        float[] pt = {100, 700};
        p.transformPointUserToPage(pt);
        assertEquals(841.9f - 700, pt[1], 0.1f);
        p.transformPageToDev(2, 0, pt);
        assertEquals(200, pt[0], 0.01f);
        p.transformDevToPage(2, 0, pt);
        p.transformPointPageToUser(pt);
        assertEquals(100, pt[0], 0.01f);
        assertEquals(700, pt[1], 0.01f);

        SPAnnotation stamp = p.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
        // The blend mode is set before the image appearance, because the appearance takes the mode
        // when it is built.
        stamp.setBlendMode("Multiply");
        // An 80 by 40 rectangle in user space just right of the label, so its centre lies at
        // (hit.urx + 40, 670).
        float[] rect = {hit.urx, 650, hit.urx + 80, 690};
        assertEquals(0, stamp.setRect(rect));
        assertEquals(0, stamp.setImageAppearance(SPAnnotation.Appearance_Type.STANDARD,
                SPAnnotation.Image_Type.PNG, png().getPath()));
        assertTrue(doc.isModified());
        assertEquals(0, doc.save());
        assertFalse(doc.isModified());
        doc.close();

        SPDocument again = new SPDocument();
        assertEquals(0, again.open(pdf.getPath()));
        SPPage reopened = again.getPages().getPage(1);
        SPAnnotation found = reopened.annotationFromPoint(hit.urx + 40, 670);
        assertNotNull(found);
        assertEquals(SPAnnotSubtype.SP_ANNOT_STAMP.ordinal(), found.getType());
        SPRect r = found.getRect();
        assertEquals(hit.urx, r.llx, 0.01f);
        assertEquals(650, r.lly, 0.01f);
        assertEquals(hit.urx + 80, r.urx, 0.01f);
        assertEquals(690, r.ury, 0.01f);
        assertNull(reopened.annotationFromPoint(400, 400));
        Bitmap stamped = again.renderPageToBitmap(1, 72, new Rect(0, 0, 595, 842));
        // Row 842 − 670 = 172 at 72 dpi is the rectangle's centre, where the red image must show
        // through.
        int pixel = stamped.getPixel((int) hit.urx + 40, 842 - 670);
        assertTrue(Color.red(pixel) > 150 && Color.green(pixel) < 80);

        found.delete();
        assertNull(reopened.annotationFromPoint(hit.urx + 40, 670));
        again.close();
    }

    @Test
    public void reopenedDocumentReadsTheNewFileFieldsOnceEach() throws Exception {
        File plain = PdfMaker.make(tmp.newFile("plain.pdf"), null, new String[] {"无表单"});
        File form = PdfMaker.formsAndOutline(PdfMaker.make(tmp.newFile("form.pdf"), null,
                new String[] {"表单"}, new String[] {"二"}, new String[] {"三"}));
        SPDocument doc = new SPDocument();
        assertEquals(0, doc.open(plain.getPath()));
        assertNull(doc.getFields().getRootField());
        doc.close();
        assertEquals(0, doc.open(form.getPath()));
        SPFields fields = doc.getFields();
        assertNotNull("fields of the file now open", fields.getRootField());
        // These calls run first so that the count below would reveal any field they had listed
        // again.
        fields.getUnsignedFieldsRects(true);
        fields.getFieldsRects();
        assertEquals("one unsigned field, listed once", 1, fields.getUnsignedFieldsRects(false).get(0).size());
        doc.close();
    }

    @Test
    public void passwordAndDamagedFiles() throws Exception {
        File locked = PdfMaker.make(tmp.newFile("p.pdf"), "secret", new String[] {"保密"});
        SPDocument doc = new SPDocument();
        // open answers 2 for a file that needs a password and 3 for one that cannot be read, while
        // 0 means it opened.
        assertEquals(2, doc.open(locked.getPath()));
        assertFalse(doc.authenticate("wrong"));
        assertTrue(doc.authenticate("secret"));
        assertEquals(1, doc.getPages().getCount());
        doc.close();

        File damaged = tmp.newFile("d.pdf");
        Files.write(damaged.toPath(), "%PDF-1.4 this is not a PDF".getBytes());
        assertEquals(3, new SPDocument().open(damaged.getPath()));
    }
}
