/*
 * Stand-in for the native PDF engine (libistylepdfengine) that com.sydanor.pdf.core calls through
 * JNI: the engine itself can't be had. engine_jni.c forwards each native method of the core
 * classes to the static method of the same name here, with the calling object first; this class
 * does the work with Apache PDFBox. Handles are numbers handed out here and mapped back to the
 * PDFBox objects. Page space is the page's media box with y growing downward from its top-left;
 * user space is PDF space (y up).
 */
package pdfengine;

import android.graphics.Bitmap;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDestination;
import com.sydanor.pdf.core.SPFields;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Engine {
    /** Annotation subtypes by the number the core classes use (SPAnnotSubtype's order). */
    static final String[] SUBTYPES = {"Text", "FreeText", "Stamp", "Ink", "Widget"};

    private static final Map<Long, Object> HANDLES = new HashMap<>();
    private static long next = 1;

    static final class Doc {
        String path;
        /** The password the document was opened with; a save protects the file with it again. */
        String password = "";
        PDDocument pd;
        PDFRenderer renderer;
        /** The font text appearances draw with, loaded and embedded once per document. */
        PDFont font;
        boolean modified;
        List<float[]> hits = new ArrayList<>();
        int hit;

        PDFRenderer renderer() {
            if (renderer == null) {
                renderer = new PDFRenderer(pd);
            }
            return renderer;
        }
    }

    static final class Page {
        final Doc doc;
        final int index;

        Page(Doc doc, int index) {
            this.doc = doc;
            this.index = index;
        }

        PDPage page() {
            return doc.pd.getPage(index);
        }
    }

    static final class Annot {
        final Page page;
        final PDAnnotation annot;

        Annot(Page page, PDAnnotation annot) {
            this.page = page;
            this.annot = annot;
        }
    }

    /** The text of a page, one box (user space) per character; line breaks have none. */
    static final class Text {
        final StringBuilder chars = new StringBuilder();
        final List<float[]> boxes = new ArrayList<>();
    }

    // ---- handles and fields ----

    static synchronized long put(Object value) {
        long handle = next++;
        HANDLES.put(handle, value);
        return handle;
    }

    static synchronized <T> T get(long handle, Class<T> type) {
        Object value = HANDLES.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static synchronized void drop(long handle) {
        HANDLES.remove(handle);
    }

    /** Sets a private field of the calling object, as the engine reports some results. */
    static void set(Object self, String name, Object value) {
        try {
            Field field = self.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(self, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- document ----

    public static long nativeDocumentOpen(Object self, String fileName) {
        Doc doc = new Doc();
        doc.path = fileName;
        try {
            doc.pd = Loader.loadPDF(Files.readAllBytes(new File(fileName).toPath()));
        } catch (InvalidPasswordException e) {
            set(self, "mOpenRet", 2L);
            return put(doc);
        } catch (IOException | RuntimeException e) {
            set(self, "mOpenRet", 3L);
            return 0;
        }
        return put(doc);
    }

    /** 1 when the password opens the document, else 0. */
    public static long nativeDocumentAuthenticate(Object self, long handle, String password) {
        Doc doc = get(handle, Doc.class);
        if (doc == null) {
            return 0;
        }
        if (doc.pd != null) {
            return 1;
        }
        try {
            doc.pd = Loader.loadPDF(Files.readAllBytes(new File(doc.path).toPath()), password);
            doc.password = password;
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static long nativeDocumentClose(Object self, long handle) {
        Doc doc = get(handle, Doc.class);
        if (doc == null) {
            return -1;
        }
        drop(handle);
        try {
            if (doc.pd != null) {
                doc.pd.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static long nativeDocumentModified(Object self, long handle) {
        Doc doc = get(handle, Doc.class);
        return doc != null && doc.modified ? 1 : 0;
    }

    public static long nativeDocumentSave(Object self, long handle) {
        Doc doc = get(handle, Doc.class);
        return doc == null ? -1 : nativeDocumentSaveAs(self, handle, doc.path);
    }

    public static long nativeDocumentSaveAs(Object self, long handle, String filePath) {
        Doc doc = get(handle, Doc.class);
        if (doc == null || doc.pd == null) {
            return -1;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (signed(doc)) {
                // A full rewrite would move the bytes that each signature covers.
                doc.pd.saveIncremental(bytes);
                store(doc, filePath, bytes.toByteArray());
            } else {
                if (doc.pd.isEncrypted()) {
                    // The owner password isn't known: the one it was opened with stands for both.
                    StandardProtectionPolicy policy = new StandardProtectionPolicy(doc.password, doc.password,
                            doc.pd.getCurrentAccessPermission());
                    policy.setEncryptionKeyLength(doc.pd.getEncryption().getLength());
                    doc.pd.protect(policy);
                }
                doc.pd.save(bytes);
                Files.write(new File(filePath).toPath(), bytes.toByteArray());
            }
            doc.modified = false;
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** Whether a field of the document holds a signature. */
    static boolean signed(Doc doc) {
        for (PDTerminalField f : fields(doc)) {
            if (f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an incremental save to the target; when that is the document's own file, the
     * document is read again from it, so that the next increment follows this one.
     */
    static void store(Doc doc, String target, byte[] bytes) throws IOException {
        Files.write(new File(target).toPath(), bytes);
        if (target.equals(doc.path)) {
            doc.pd = Loader.loadPDF(bytes, doc.password);
            doc.renderer = null;
            doc.font = null;
            doc.modified = false;
        }
    }

    /** Pages are rendered from the document as it is, so there is nothing to refresh. */
    public static long nativeDocumentRefreshPage(Object self, long handle, long pageIndex, boolean allContent) {
        Doc doc = get(handle, Doc.class);
        return doc != null && pageIndex >= 0 && pageIndex < doc.pd.getNumberOfPages() ? 0 : -1;
    }

    public static long nativeDocumentInsertBlankPage(Object self, long handle, float width, float height,
            int rotation, int pos) {
        Doc doc = get(handle, Doc.class);
        if (doc == null) {
            return -1;
        }
        PDPage page = new PDPage(new PDRectangle(width, height));
        page.setRotation(rotation);
        if (pos >= 0 && pos < doc.pd.getNumberOfPages()) {
            doc.pd.getPages().insertBefore(page, doc.pd.getPage(pos));
        } else {
            doc.pd.addPage(page);
        }
        doc.modified = true;
        return 0;
    }

    public static long nativePagesCount(Object self, long handle) {
        Doc doc = get(handle, Doc.class);
        return doc == null || doc.pd == null ? 0 : doc.pd.getNumberOfPages();
    }

    private static long bounds(PDPage page, long box, float[] bds) {
        if (box != SPBoxEnum.MEDIA.ordinal()) {
            return -1;
        }
        PDRectangle media = page.getMediaBox();
        bds[0] = media.getLowerLeftX();
        bds[1] = media.getLowerLeftY();
        bds[2] = media.getUpperRightX();
        bds[3] = media.getUpperRightY();
        return 0;
    }

    public static long nativeDocumentGetPageBounds(Object self, long handle, long pageNo, long box, float[] bds) {
        Doc doc = get(handle, Doc.class);
        if (doc == null || pageNo < 0 || pageNo >= doc.pd.getNumberOfPages()) {
            return -1;
        }
        return bounds(doc.pd.getPage((int) pageNo), box, bds);
    }

    public static long nativeDocumentGetPageRotate(Object self, long handle, long pageNo) {
        Doc doc = get(handle, Doc.class);
        return doc == null ? 0 : doc.pd.getPage((int) pageNo).getRotation();
    }

    /**
     * Renders the region drawRect (pixels at dpi, from the page's top-left corner) of a page into
     * the bitmap, which has the region's size.
     */
    public static long nativeDocumentRenderPageToBitmap(Object self, long handle, long pageNo, float dpi,
            int[] drawRect, Bitmap bitmap) {
        Doc doc = get(handle, Doc.class);
        if (doc == null || pageNo < 0 || pageNo >= doc.pd.getNumberOfPages()) {
            return -1;
        }
        int width = drawRect[2] - drawRect[0];
        int height = drawRect[3] - drawRect[1];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour before drawing.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, width, height);
            g.translate(-drawRect[0], -drawRect[1]);
            doc.renderer().renderPageToGraphics((int) pageNo, g, dpi / 72f);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            g.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        return 0;
    }

    // ---- page ----

    public static long nativePageLoad(Object self, long document, long pageIndex) {
        Doc doc = get(document, Doc.class);
        if (doc == null || doc.pd == null || pageIndex < 0 || pageIndex >= doc.pd.getNumberOfPages()) {
            return 0;
        }
        return put(new Page(doc, (int) pageIndex));
    }

    public static long nativePageFree(Object self, long page) {
        if (get(page, Page.class) == null) {
            return -1;
        }
        drop(page);
        return 0;
    }

    public static long nativePageBounds(Object self, long page, long type, float[] bds) {
        Page p = get(page, Page.class);
        return p == null ? -1 : bounds(p.page(), type, bds);
    }

    public static long nativePageRotation(Object self, long page) {
        Page p = get(page, Page.class);
        return p == null ? 0 : p.page().getRotation();
    }

    /** Maps a point between page space (toUser 0 gives it) and user space (toUser 1 gives it). */
    private static void transform(PDPage page, int toUser, float[] pt, int at) {
        PDRectangle media = page.getMediaBox();
        if (toUser == 1) {
            pt[at] = pt[at] + media.getLowerLeftX();
            pt[at + 1] = media.getUpperRightY() - pt[at + 1];
        } else {
            pt[at] = pt[at] - media.getLowerLeftX();
            pt[at + 1] = media.getUpperRightY() - pt[at + 1];
        }
    }

    /** A rectangle's corners, mapped and put back in order (smaller values first). */
    public static long nativePageTransformUser(Object self, long page, int toUser, float[] rect) {
        Page p = get(page, Page.class);
        if (p == null) {
            return -1;
        }
        transform(p.page(), toUser, rect, 0);
        transform(p.page(), toUser, rect, 2);
        float x1 = Math.min(rect[0], rect[2]), x2 = Math.max(rect[0], rect[2]);
        float y1 = Math.min(rect[1], rect[3]), y2 = Math.max(rect[1], rect[3]);
        rect[0] = x1;
        rect[1] = y1;
        rect[2] = x2;
        rect[3] = y2;
        return 0;
    }

    public static long nativePageTransformUserPt(Object self, long page, int toUser, float[] pt) {
        Page p = get(page, Page.class);
        if (p == null) {
            return -1;
        }
        transform(p.page(), toUser, pt, 0);
        return 0;
    }

    /** Page space to device pixels (toDev 1) at the given scale, or back (toDev 0). */
    public static long nativePageTransformDevPt(Object self, long page, float scale, long rotation, int toDev,
            float[] pt) {
        if (get(page, Page.class) == null || scale == 0) {
            return -1;
        }
        float factor = toDev == 1 ? scale : 1 / scale;
        pt[0] *= factor;
        pt[1] *= factor;
        return 0;
    }

    // ---- text and search ----

    public static long nativePageLoadText(Object self, long page) {
        Page p = get(page, Page.class);
        if (p == null) {
            return -1;
        }
        PDRectangle media = p.page().getMediaBox();
        Text text = new Text();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> positions) {
                    for (TextPosition tp : positions) {
                        float x = media.getLowerLeftX() + tp.getXDirAdj();
                        float base = media.getUpperRightY() - tp.getYDirAdj();
                        float size = tp.getFontSizeInPt();
                        for (int i = 0; i < tp.getUnicode().length(); i++) {
                            text.chars.append(tp.getUnicode().charAt(i));
                            text.boxes.add(new float[] {x, base - 0.2f * size, x + tp.getWidthDirAdj(),
                                    base + 0.8f * size});
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    text.chars.append(' ');
                    text.boxes.add(null);
                }

                @Override
                protected void writeLineSeparator() {
                    text.chars.append('\n');
                    text.boxes.add(null);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(p.index + 1);
            stripper.setEndPage(p.index + 1);
            stripper.getText(p.doc.pd);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        set(self, "mPageText", put(text));
        set(self, "mPageSheet", put(text.boxes));
        return 0;
    }

    public static long nativePageFreeText(Object self, long page, long pageText, long pageSheet) {
        drop(pageText);
        drop(pageSheet);
        return 0;
    }

    /** Finds every hit of the text on the page; 0 when there is one. searchNext steps to each. */
    public static long nativePageSearchFirst(Object self, long document, long pageText, String search,
            boolean matchCase, boolean wholeWord) {
        Doc doc = get(document, Doc.class);
        Text text = get(pageText, Text.class);
        if (doc == null || text == null || search == null || search.isEmpty()) {
            return -1;
        }
        doc.hits = new ArrayList<>();
        doc.hit = -1;
        String chars = matchCase ? text.chars.toString() : text.chars.toString().toLowerCase();
        String wanted = matchCase ? search : search.toLowerCase();
        for (int at = chars.indexOf(wanted); at >= 0; at = chars.indexOf(wanted, at + 1)) {
            int end = at + wanted.length();
            if (wholeWord && ((at > 0 && Character.isLetterOrDigit(chars.charAt(at - 1)))
                    || (end < chars.length() && Character.isLetterOrDigit(chars.charAt(end))))) {
                continue;
            }
            float[] box = null;
            for (int i = at; i < end; i++) {
                float[] b = text.boxes.get(i);
                if (b != null) {
                    box = box == null ? b.clone() : new float[] {Math.min(box[0], b[0]), Math.min(box[1], b[1]),
                            Math.max(box[2], b[2]), Math.max(box[3], b[3])};
                }
            }
            if (box != null) {
                doc.hits.add(box);
            }
        }
        return doc.hits.isEmpty() ? 1 : 0;
    }

    public static long nativePageSearchNext(Object self, long document) {
        Doc doc = get(document, Doc.class);
        if (doc == null || doc.hit + 1 >= doc.hits.size()) {
            return 1;
        }
        doc.hit++;
        return 0;
    }

    public static long nativePageSearchResultRect(Object self, long document, long page, long pageText,
            float[] rect) {
        Doc doc = get(document, Doc.class);
        if (doc == null || doc.hit < 0 || doc.hit >= doc.hits.size()) {
            return 1;
        }
        System.arraycopy(doc.hits.get(doc.hit), 0, rect, 0, 4);
        return 0;
    }

    // ---- annotations ----

    public static long nativePageAddAnnotation(Object self, long page, long type) {
        Page p = get(page, Page.class);
        if (p == null || type < 0 || type >= SUBTYPES.length) {
            return 0;
        }
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setName(COSName.SUBTYPE, SUBTYPES[(int) type]);
        PDAnnotation annot;
        try {
            annot = PDAnnotation.createAnnotation(dict);
            annot.setRectangle(new PDRectangle(0, 0, 0, 0));
            annot.setPrinted(true);
            annot.setAnnotationName(UUID.randomUUID().toString());
            annot.setModifiedDate(Calendar.getInstance());
            List<PDAnnotation> annots = p.page().getAnnotations();
            annots.add(annot);
            p.page().setAnnotations(annots);
        } catch (IOException e) {
            return 0;
        }
        p.doc.modified = true;
        return put(new Annot(p, annot));
    }

    /** The topmost annotation whose rectangle holds the user-space point, or 0. */
    public static long nativePageIsOverlapAnnot(Object self, long page, float x, float y) {
        Page p = get(page, Page.class);
        if (p == null) {
            return 0;
        }
        try {
            List<PDAnnotation> annots = p.page().getAnnotations();
            for (int i = annots.size() - 1; i >= 0; i--) {
                PDAnnotation annot = annots.get(i);
                PDRectangle r = annot.getRectangle();
                if (r != null && !annot.isHidden() && x >= r.getLowerLeftX() && x <= r.getUpperRightX()
                        && y >= r.getLowerLeftY() && y <= r.getUpperRightY()) {
                    return put(new Annot(p, annot));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String nativeAnnotSubtype(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        return a == null ? null : a.annot.getSubtype();
    }

    public static long nativeAnnotType(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a != null) {
            for (int i = 0; i < SUBTYPES.length; i++) {
                if (SUBTYPES[i].equals(a.annot.getSubtype())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int nativeAnnotFlags(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        return a == null ? 0 : a.annot.getAnnotationFlags();
    }

    public static long nativeAnnotSetFlags(Object self, long annot, int flags) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        a.annot.setAnnotationFlags(flags);
        a.page.doc.modified = true;
        return 0;
    }

    /** The rectangle in page space. */
    public static long nativeAnnotRect(Object self, long annot, float[] rect) {
        Annot a = get(annot, Annot.class);
        if (a == null || a.annot.getRectangle() == null) {
            return -1;
        }
        PDRectangle r = a.annot.getRectangle();
        rect[0] = r.getLowerLeftX();
        rect[1] = r.getLowerLeftY();
        rect[2] = r.getUpperRightX();
        rect[3] = r.getUpperRightY();
        transform(a.page.page(), 0, rect, 0);
        transform(a.page.page(), 0, rect, 2);
        return 0;
    }

    /** Takes the rectangle in page space. */
    public static long nativeAnnotSetRect(Object self, long annot, float[] rect) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        float[] user = rect.clone();
        transform(a.page.page(), 1, user, 0);
        transform(a.page.page(), 1, user, 2);
        a.annot.setRectangle(new PDRectangle(Math.min(user[0], user[2]), Math.min(user[1], user[3]),
                Math.abs(user[2] - user[0]), Math.abs(user[3] - user[1])));
        a.page.doc.modified = true;
        return 0;
    }

    /** Kept on the annotation; appearances made for it draw with this blend mode. */
    public static long nativeAnnotSetBlendMode(Object self, long annot, String mode) {
        Annot a = get(annot, Annot.class);
        if (a == null || mode == null) {
            return -1;
        }
        a.annot.getCOSObject().setName(COSName.BM, mode);
        a.page.doc.modified = true;
        return 0;
    }

    public static long nativeAnnotDelete(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        try {
            List<PDAnnotation> annots = a.page.page().getAnnotations();
            annots.removeIf(x -> x.getCOSObject() == a.annot.getCOSObject());
            a.page.page().setAnnotations(annots);
        } catch (IOException e) {
            return -1;
        }
        drop(annot);
        a.page.doc.modified = true;
        return 0;
    }

    /**
     * Makes the annotation's normal appearance the image in a file, drawn over the whole
     * rectangle. The picture is decoded by what its bytes are, whatever imageType says.
     */
    public static long nativeAnnotSetImageAppearance(Object self, long document, long annot, int apType,
            int imageType, String path) {
        Annot a = get(annot, Annot.class);
        if (a == null || path == null) {
            return -1;
        }
        try {
            PDDocument pd = a.page.doc.pd;
            PDImageXObject image = PDImageXObject.createFromByteArray(pd, Files.readAllBytes(new File(path).toPath()),
                    path);
            PDAppearanceStream stream = new PDAppearanceStream(pd);
            stream.setBBox(new PDRectangle(1, 1));
            stream.setResources(new PDResources());
            try (PDPageContentStream content = new PDPageContentStream(pd, stream)) {
                COSName mode = a.annot.getCOSObject().getCOSName(COSName.BM);
                if (mode != null) {
                    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                    state.setBlendMode(BlendMode.getInstance(mode));
                    content.setGraphicsStateParameters(state);
                }
                content.drawImage(image, 0, 0, 1, 1);
            }
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(stream);
            a.annot.setAppearance(appearance);
            a.page.doc.modified = true;
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // ---- form fields ----

    static final class FieldRef {
        final Doc doc;
        final PDTerminalField field;

        FieldRef(Doc doc, PDTerminalField field) {
            this.doc = doc;
            this.field = field;
        }

        PDAnnotationWidget widget() {
            List<PDAnnotationWidget> widgets = field.getWidgets();
            return widgets.isEmpty() ? null : widgets.get(0);
        }
    }

    /** The document's terminal fields in the form's order. */
    static List<PDTerminalField> fields(Doc doc) {
        List<PDTerminalField> list = new ArrayList<>();
        PDAcroForm form = doc.pd == null ? null : doc.pd.getDocumentCatalog().getAcroForm();
        if (form != null) {
            for (PDField f : form.getFieldTree()) {
                if (f instanceof PDTerminalField) {
                    list.add((PDTerminalField) f);
                }
            }
        }
        return list;
    }

    public static long nativeFieldsLoad(Object self, long document) {
        Doc doc = get(document, Doc.class);
        List<PDTerminalField> list = doc == null ? new ArrayList<>() : fields(doc);
        return list.isEmpty() ? 0 : put(new FieldRef(doc, list.get(0)));
    }

    public static long nativeFieldNext(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null) {
            return 0;
        }
        List<PDTerminalField> list = fields(f.doc);
        for (int i = 0; i < list.size() - 1; i++) {
            if (list.get(i).getCOSObject() == f.field.getCOSObject()) {
                return put(new FieldRef(f.doc, list.get(i + 1)));
            }
        }
        return 0;
    }

    /** The field's kind as SPFields.FieldType numbers it. */
    public static long nativeFieldGetType(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        Class<?>[] kinds = {PDPushButton.class, PDCheckBox.class, PDRadioButton.class, PDTextField.class,
            PDComboBox.class, PDListBox.class, PDSignatureField.class};
        for (int i = 0; f != null && i < kinds.length; i++) {
            if (kinds[i].isInstance(f.field)) {
                return i;
            }
        }
        return kinds.length;
    }

    public static int nativeFieldGetFlags(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        return f == null ? 0 : f.field.getFieldFlags();
    }

    /** The rectangle of the field's widget, in user space. */
    public static long nativeFieldGetRect(Object self, long field, float[] rect) {
        FieldRef f = get(field, FieldRef.class);
        PDAnnotationWidget widget = f == null ? null : f.widget();
        if (widget == null || widget.getRectangle() == null) {
            return -1;
        }
        PDRectangle r = widget.getRectangle();
        rect[0] = r.getLowerLeftX();
        rect[1] = r.getLowerLeftY();
        rect[2] = r.getUpperRightX();
        rect[3] = r.getUpperRightY();
        return 0;
    }

    /** The index of the page that shows the field's widget, or -1. */
    static int pageIndex(Doc doc, PDAnnotation widget) {
        if (widget == null) {
            return -1;
        }
        if (widget.getPage() != null) {
            int index = doc.pd.getPages().indexOf(widget.getPage());
            if (index >= 0) {
                return index;
            }
        }
        for (int i = 0; i < doc.pd.getNumberOfPages(); i++) {
            try {
                for (PDAnnotation a : doc.pd.getPage(i).getAnnotations()) {
                    if (a.getCOSObject() == widget.getCOSObject()) {
                        return i;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static int nativeFieldGetPageIndex(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        return f == null ? -1 : pageIndex(f.doc, f.widget());
    }

    static final class SigRef {
        final FieldRef field;
        String name;

        SigRef(FieldRef field) {
            this.field = field;
        }
    }

    /** A handle of the field's signature, or 0 when it is not signed. */
    public static long nativeFieldGetSignature(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null || !(f.field instanceof PDSignatureField)
                || ((PDSignatureField) f.field).getSignature() == null) {
            return 0;
        }
        return put(new SigRef(f));
    }

    // ---- annotation properties and appearances ----

    /** The CJK font that text appearances draw with (a font the machine has). */
    static final String CJK_FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    static PDFont font(Doc doc) throws IOException {
        if (doc.font == null) {
            if (new File(CJK_FONT).exists()) {
                TrueTypeCollection fonts = new TrueTypeCollection(new File(CJK_FONT));
                doc.font = PDType0Font.load(doc.pd, fonts.getFontByName("WenQuanYiZenHei"), true);
            } else {
                doc.font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            }
        }
        return doc.font;
    }

    static long modified(Annot a) {
        a.annot.setModifiedDate(Calendar.getInstance());
        a.page.doc.modified = true;
        return 0;
    }

    public static long nativeAnnotNext(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return 0;
        }
        try {
            List<PDAnnotation> annots = a.page.page().getAnnotations();
            for (int i = 0; i < annots.size() - 1; i++) {
                if (annots.get(i).getCOSObject() == a.annot.getCOSObject()) {
                    return put(new Annot(a.page, annots.get(i + 1)));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String nativeAnnotContents(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        return a == null ? null : a.annot.getContents();
    }

    public static long nativeAnnotSetContents(Object self, long annot, String contents) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        a.annot.setContents(contents);
        return modified(a);
    }

    public static long nativeAnnotSetTitle(Object self, long annot, String title) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        a.annot.getCOSObject().setString(COSName.T, title);
        return modified(a);
    }

    /** Kept as /Rotate; the appearances here are drawn upright. */
    public static long nativeAnnotSetRotation(Object self, long annot, long rotate) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        a.annot.getCOSObject().setInt(COSName.ROTATE, (int) rotate);
        return modified(a);
    }

    public static long nativeAnnotBorderWidth(Object self, long annot, float width) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(width);
        a.annot.getCOSObject().setItem(COSName.BS, border);
        return modified(a);
    }

    public static long nativeAnnotSetColor(Object self, long annot, float[] color) {
        Annot a = get(annot, Annot.class);
        if (a == null || color == null) {
            return -1;
        }
        a.annot.setColor(new PDColor(color, PDDeviceRGB.INSTANCE));
        return modified(a);
    }

    public static long nativeAnnotSetTransparency(Object self, long annot, float value) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        a.annot.getCOSObject().setFloat(COSName.CA, value);
        return modified(a);
    }

    /** Font size and colour of a free-text annotation live in its /DA ("/F1 12 Tf r g b rg"). */
    static float[] da(Annot a) {
        float[] v = {12, 0, 0, 0};
        String da = a.annot.getCOSObject().getString(COSName.DA);
        if (da != null) {
            String[] t = da.trim().split("\\s+");
            for (int i = 0; i < t.length; i++) {
                if (t[i].equals("Tf") && i >= 1) {
                    v[0] = Float.parseFloat(t[i - 1]);
                } else if (t[i].equals("rg") && i >= 3) {
                    v[1] = Float.parseFloat(t[i - 3]);
                    v[2] = Float.parseFloat(t[i - 2]);
                    v[3] = Float.parseFloat(t[i - 1]);
                }
            }
        }
        return v;
    }

    static long setDa(Annot a, float[] v) {
        a.annot.getCOSObject().setString(COSName.DA,
                String.format(Locale.US, "/F1 %.1f Tf %.3f %.3f %.3f rg", v[0], v[1], v[2], v[3]));
        return modified(a);
    }

    public static long nativeAnnotSetFontSize(Object self, long annot, float size) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        float[] v = da(a);
        v[0] = size;
        return setDa(a, v);
    }

    public static long nativeAnnotSetFontColor(Object self, long annot, float r, float g, float b) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        float[] v = da(a);
        v[1] = r;
        v[2] = g;
        v[3] = b;
        return setDa(a, v);
    }

    public static float nativeAnnotGetFontSize(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        return a == null ? 0 : da(a)[0];
    }

    /** The font colour as an opaque ARGB int. */
    public static int nativeAnnotGetFontColor(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return 0;
        }
        float[] v = da(a);
        return 0xFF000000 | Math.round(v[1] * 255) << 16 | Math.round(v[2] * 255) << 8 | Math.round(v[3] * 255);
    }

    /** The ink strokes (user space x, y pairs); the rectangle becomes their bounds. */
    public static long nativeAnnotSetInkList(Object self, long annot, float[][] inkList, int[] counts, int count) {
        Annot a = get(annot, Annot.class);
        if (a == null || !(a.annot instanceof PDAnnotationInk)) {
            return -1;
        }
        float[][] paths = new float[count][];
        float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            paths[i] = Arrays.copyOf(inkList[i], counts[i] * 2);
            for (int j = 0; j < paths[i].length; j += 2) {
                x1 = Math.min(x1, paths[i][j]);
                x2 = Math.max(x2, paths[i][j]);
                y1 = Math.min(y1, paths[i][j + 1]);
                y2 = Math.max(y2, paths[i][j + 1]);
            }
        }
        ((PDAnnotationInk) a.annot).setInkList(paths);
        if (x1 <= x2) {
            float pad = 4;
            a.annot.setRectangle(new PDRectangle(x1 - pad, y1 - pad, x2 - x1 + 2 * pad, y2 - y1 + 2 * pad));
        }
        return modified(a);
    }

    /** A form XObject appearance with the given box and content, drawn with the annotation's blend mode. */
    static PDAppearanceStream appearance(Annot a, PDRectangle box, byte[] content, PDResources resources)
            throws IOException {
        PDDocument pd = a.page.doc.pd;
        PDAppearanceStream stream = new PDAppearanceStream(pd);
        stream.setBBox(box);
        stream.setResources(resources == null ? new PDResources() : resources);
        COSName mode = a.annot.getCOSObject().getCOSName(COSName.BM);
        String prefix = "";
        if (mode != null) {
            PDExtendedGraphicsState state = new PDExtendedGraphicsState();
            state.setBlendMode(BlendMode.getInstance(mode));
            prefix = "/" + stream.getResources().add(state).getName() + " gs\n";
        }
        try (OutputStream out = stream.getCOSObject().createOutputStream()) {
            out.write(prefix.getBytes(StandardCharsets.US_ASCII));
            out.write(content);
        }
        PDAppearanceDictionary dict = new PDAppearanceDictionary();
        dict.setNormalAppearance(stream);
        a.annot.setAppearance(dict);
        modified(a);
        return stream;
    }

    /** Sets the rectangle (user space) and an appearance drawn in those same coordinates. */
    public static long nativeAnnotSetFormApAbsoluteCoordinate(Object self, long annot, float llx, float lly,
            float urx, float ury, byte[] data) {
        Annot a = get(annot, Annot.class);
        if (a == null || data == null) {
            return -1;
        }
        PDRectangle rect = new PDRectangle(llx, lly, urx - llx, ury - lly);
        a.annot.setRectangle(rect);
        try {
            appearance(a, rect, data, null);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** An appearance of the given size whose content is drawn from (0, 0). */
    public static long nativeAnnotSetFormAppearance(Object self, long document, long annot, int apType,
            float width, float height, byte[] data) {
        Annot a = get(annot, Annot.class);
        if (a == null || data == null) {
            return -1;
        }
        try {
            appearance(a, new PDRectangle(width, height), data, null);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Makes the appearance from the annotation's properties: a free-text box sized to its text,
     * drawn in its font size and colour; notes and ink through PDFBox's appearance handlers.
     */
    public static long nativeAnnotUpdateAppearance(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return -1;
        }
        try {
            if ("FreeText".equals(a.annot.getSubtype())) {
                float[] v = da(a);
                PDFont font = font(a.page.doc);
                String[] lines = (a.annot.getContents() == null ? "" : a.annot.getContents()).split("\n");
                float width = 0;
                for (String line : lines) {
                    width = Math.max(width, font.getStringWidth(line) / 1000 * v[0]);
                }
                float pad = 2, height = lines.length * v[0] * 1.2f + 2 * pad;
                PDRectangle old = a.annot.getRectangle();
                PDRectangle box = new PDRectangle(width + 2 * pad, height);
                a.annot.setRectangle(new PDRectangle(old.getLowerLeftX(), old.getUpperRightY() - height,
                        box.getWidth(), height));
                PDResources resources = new PDResources();
                COSName name = resources.add(font);
                StringBuilder content = new StringBuilder(String.format(Locale.US,
                        "BT /%s %.1f Tf %.3f %.3f %.3f rg %.1f TL %.1f %.1f Td", name.getName(), v[0], v[1], v[2],
                        v[3], v[0] * 1.2f, pad, height - pad - v[0]));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bytes.write(content.toString().getBytes(StandardCharsets.US_ASCII));
                for (int i = 0; i < lines.length; i++) {
                    bytes.write(' ');
                    bytes.write('<');
                    for (byte b : font.encode(lines[i])) {
                        bytes.write(String.format("%02X", b & 0xFF).getBytes(StandardCharsets.US_ASCII));
                    }
                    bytes.write(i == 0 ? "> Tj".getBytes(StandardCharsets.US_ASCII)
                            : "> '".getBytes(StandardCharsets.US_ASCII));
                }
                bytes.write(" ET".getBytes(StandardCharsets.US_ASCII));
                appearance(a, box, bytes.toByteArray(), resources);
            } else {
                if ("Text".equals(a.annot.getSubtype()) && a.annot.getColor() == null) {
                    a.annot.setColor(new PDColor(new float[] {1, 0.85f, 0.2f}, PDDeviceRGB.INSTANCE));
                }
                a.annot.constructAppearances(a.page.doc.pd);
                modified(a);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // ---- certificates and signatures ----

    /** The private key and certificate chain of a PKCS#12. */
    static final class Pfx {
        PrivateKey key;
        Certificate[] chain;
    }

    /** Opens a PKCS#12; 0 ok, 1 no certificate in it, 2 wrong password. */
    static long openPfx(byte[] pfx, String password, Pfx out) {
        if (pfx == null || pfx.length == 0) {
            return 1;
        }
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pfx), password == null ? null : password.toCharArray());
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    out.key = (PrivateKey) store.getKey(alias, password.toCharArray());
                    out.chain = store.getCertificateChain(alias);
                    return 0;
                }
            }
            return 1;
        } catch (IOException e) {
            return e.getCause() instanceof UnrecoverableKeyException
                    || String.valueOf(e.getMessage()).contains("password") ? 2 : 1;
        } catch (GeneralSecurityException e) {
            return 2;
        }
    }

    static String commonName(X500Name name) {
        RDN[] cn = name.getRDNs(BCStyle.CN);
        return cn.length == 0 ? name.toString() : IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    /** Checks the PKCS#12 with its password (mPfxPwdRet) and answers its owner's name. */
    public static String nativeDocumentVerifyPfxBytePwd(Object self, byte[] pfx, String password) {
        Pfx p = new Pfx();
        long result = openPfx(pfx, password, p);
        set(self, "mPfxPwdRet", result);
        if (result != 0) {
            return null;
        }
        return commonName(X500Name.getInstance(((X509Certificate) p.chain[0]).getSubjectX500Principal().getEncoded()));
    }

    public static long nativeFieldsSignatureCount(Object self, long document) {
        Doc doc = get(document, Doc.class);
        long n = 0;
        for (PDTerminalField f : doc == null ? new ArrayList<PDTerminalField>() : fields(doc)) {
            n += f instanceof PDSignatureField ? 1 : 0;
        }
        return n;
    }

    /** A new field of the SPFields.FieldType number (text and signature fields) in the form. */
    public static long nativeFieldsCreate(Object self, long document, int type) {
        Doc doc = get(document, Doc.class);
        if (doc == null) {
            return 0;
        }
        PDAcroForm form = doc.pd.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(doc.pd);
            doc.pd.getDocumentCatalog().setAcroForm(form);
        }
        PDTerminalField field;
        if (type == SPFields.FieldType.SIGNATURE.ordinal()) {
            field = new PDSignatureField(form);
        } else if (type == SPFields.FieldType.TEXT.ordinal()) {
            field = new PDTextField(form);
        } else {
            return 0;
        }
        fieldArray(form).add(field.getCOSObject());
        doc.modified = true;
        return put(new FieldRef(doc, field));
    }

    /** The form's /Fields array. */
    static COSArray fieldArray(PDAcroForm form) {
        COSArray array = form.getCOSObject().getCOSArray(COSName.FIELDS);
        if (array == null) {
            array = new COSArray();
            form.getCOSObject().setItem(COSName.FIELDS, array);
        }
        return array;
    }

    public static long nativeFieldSetName(Object self, long field, String name) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null) {
            return -1;
        }
        f.field.setPartialName(name);
        f.doc.modified = true;
        return 0;
    }

    /** Puts the field's widget on the page; answers the widget annotation. */
    public static long nativePageAddField(Object self, long page, long field) {
        Page p = get(page, Page.class);
        FieldRef f = get(field, FieldRef.class);
        if (p == null || f == null || f.widget() == null) {
            return 0;
        }
        PDAnnotationWidget widget = f.widget();
        widget.setPage(p.page());
        widget.setPrinted(true);
        widget.setRectangle(new PDRectangle(0, 0, 0, 0));
        try {
            List<PDAnnotation> annots = p.page().getAnnotations();
            annots.add(widget);
            p.page().setAnnotations(annots);
        } catch (IOException e) {
            return 0;
        }
        p.doc.modified = true;
        return put(new Annot(p, widget));
    }

    /** The form field a widget annotation belongs to, or 0. */
    public static long nativeAnnotGetField(Object self, long annot) {
        Annot a = get(annot, Annot.class);
        if (a == null) {
            return 0;
        }
        for (PDTerminalField f : fields(a.page.doc)) {
            for (PDAnnotationWidget w : f.getWidgets()) {
                if (w.getCOSObject() == a.annot.getCOSObject()) {
                    return put(new FieldRef(a.page.doc, f));
                }
            }
        }
        return 0;
    }

    public static long nativeFieldDelete(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null) {
            return -1;
        }
        PDAcroForm form = f.doc.pd.getDocumentCatalog().getAcroForm();
        COSArray array = fieldArray(form);
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.getObject(i) == f.field.getCOSObject()) {
                array.remove(i);
            }
        }
        for (PDAnnotationWidget w : f.field.getWidgets()) {
            int index = pageIndex(f.doc, w);
            if (index >= 0) {
                try {
                    List<PDAnnotation> annots = f.doc.pd.getPage(index).getAnnotations();
                    annots.removeIf(x -> x.getCOSObject() == w.getCOSObject());
                    f.doc.pd.getPage(index).setAnnotations(annots);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        drop(field);
        f.doc.modified = true;
        return 0;
    }

    public static long nativeFieldCreateSig(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        return f == null || !(f.field instanceof PDSignatureField) ? 0 : put(new SigRef(f));
    }

    public static long nativeSigFree(Object self, long sig) {
        drop(sig);
        return 0;
    }

    public static long nativeSigSetName(Object self, long sig, String name) {
        SigRef s = get(sig, SigRef.class);
        if (s == null) {
            return -1;
        }
        s.name = name;
        return 0;
    }

    public static String nativeSigGetSubFilter(Object self, long sig) {
        SigRef s = get(sig, SigRef.class);
        PDSignature signature = s == null ? null : ((PDSignatureField) s.field.field).getSignature();
        return signature == null ? "" : signature.getSubFilter();
    }

    /**
     * Signs the field with the PKCS#12 (adbe.pkcs7.detached, BouncyCastle CMS) and saves the
     * document incrementally to newPath, or to its own file when newPath is empty.
     */
    public static long nativeSigSaveByMem(Object self, long sig, String newPath, byte[] pfx, String password) {
        SigRef s = get(sig, SigRef.class);
        Pfx p = new Pfx();
        if (s == null || openPfx(pfx, password, p) != 0) {
            return -1;
        }
        Doc doc = s.field.doc;
        String target = newPath == null || newPath.isEmpty() ? doc.path : newPath;
        try {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(s.name);
            signature.setSignDate(Calendar.getInstance());
            ((PDSignatureField) s.field.field).setValue(signature);
            // PDFBox makes the widget of a signature it adds invisible: keep its box and appearance.
            PDAnnotationWidget widget = s.field.widget();
            PDRectangle box = widget.getRectangle();
            COSBase look = widget.getCOSObject().getDictionaryObject(COSName.AP);
            doc.pd.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                            new JcaDigestCalculatorProviderBuilder().build()).build(
                            new JcaContentSignerBuilder("SHA256withRSA").build(p.key), (X509Certificate) p.chain[0]));
                    generator.addCertificates(new JcaCertStore(Arrays.asList(p.chain)));
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
            widget.setRectangle(box);
            widget.getCOSObject().setItem(COSName.AP, look);
            widget.getCOSObject().setNeedToBeUpdated(true);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            doc.pd.saveIncremental(signed);
            store(doc, target, signed.toByteArray());
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** 1 when the signature is valid over the file's bytes (mCommonName is then the signer), else 0. */
    public static long nativeSigVerify(Object self, long field, long sig, String file) {
        SigRef s = get(sig, SigRef.class);
        PDSignature signature = s == null ? null : ((PDSignatureField) s.field.field).getSignature();
        if (signature == null) {
            return 0;
        }
        try {
            byte[] pdf = Files.readAllBytes(new File(file).toPath());
            int[] range = signature.getByteRange();
            ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
            for (int i = 0; i + 1 < range.length; i += 2) {
                signedBytes.write(pdf, range[i], range[i + 1]);
            }
            // The contents are the DER signature followed by the placeholder's zero padding.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedBytes.toByteArray()),
                    ContentInfo.getInstance(
                            new ASN1InputStream(signature.getContents(pdf)).readObject()));
            for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certs = cms.getCertificates().getMatches(signer.getSID());
                X509CertificateHolder cert = certs.iterator().next();
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                    return 0;
                }
                set(self, "mCommonName", commonName(cert.getSubject()));
            }
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- form field values ----

    public static String nativeFieldGetValue(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        if (f != null && f.field instanceof PDChoice) {
            List<String> values = ((PDChoice) f.field).getValue();
            return values.isEmpty() ? "" : values.get(0);
        }
        return f == null ? null : f.field.getValueAsString();
    }

    /** Sets the value; where the field's font can't show it, viewers are asked to draw it. */
    public static long nativeFieldSetValue(Object self, long field, String value) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null) {
            return -1;
        }
        try {
            f.field.setValue(value);
        } catch (IllegalArgumentException e) {
            // The field's font can't show the value: keep it and let viewers draw it.
            f.field.getCOSObject().setString(COSName.V, value);
            f.doc.pd.getDocumentCatalog().getAcroForm().setNeedAppearances(true);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        f.doc.modified = true;
        return 0;
    }

    public static int nativeFieldGetOptLen(Object self, long field) {
        FieldRef f = get(field, FieldRef.class);
        return f != null && f.field instanceof PDComboBox ? ((PDComboBox) f.field).getOptions().size() : 0;
    }

    public static String nativeFieldGetOptString(Object self, long field, int index) {
        FieldRef f = get(field, FieldRef.class);
        return f != null && f.field instanceof PDComboBox ? ((PDComboBox) f.field).getOptions().get(index) : null;
    }

    /** Maximum length (0 none) and alignment: /Q across, top for multi-line fields, else centred. */
    public static long nativeFieldGetWidgetInfo(Object self, long field, Object info) {
        FieldRef f = get(field, FieldRef.class);
        if (f == null) {
            return -1;
        }
        if (f.field instanceof PDTextField) {
            PDTextField text = (PDTextField) f.field;
            set(info, "mMaxlen", Math.max(0, text.getMaxLen()));
            set(info, "mHalign", text.getQ());
            set(info, "mValign", text.isMultiline() ? 0 : 1);
        }
        return 0;
    }

    // ---- bookmarks ----

    static final class Mark {
        final Doc doc;
        final PDOutlineItem item;

        Mark(Doc doc, PDOutlineItem item) {
            this.doc = doc;
            this.item = item;
        }
    }

    static final class Dest {
        final Doc doc;
        final PDPageDestination dest;

        Dest(Doc doc, PDPageDestination dest) {
            this.doc = doc;
            this.dest = dest;
        }
    }

    /** The first top-level outline item, or 0 when there is none. */
    public static long nativeDocumentGetBookmarks(Object self, long document) {
        Doc doc = get(document, Doc.class);
        PDDocumentOutline outline = doc == null ? null : doc.pd.getDocumentCatalog().getDocumentOutline();
        return outline == null || outline.getFirstChild() == null ? 0 : put(new Mark(doc, outline.getFirstChild()));
    }

    public static String nativeBookmarkGetTitle(Object self, long mark) {
        Mark m = get(mark, Mark.class);
        return m == null ? null : m.item.getTitle();
    }

    public static long nativeBookmarkGetChild(Object self, long mark) {
        Mark m = get(mark, Mark.class);
        return m == null || m.item.getFirstChild() == null ? 0 : put(new Mark(m.doc, m.item.getFirstChild()));
    }

    public static long nativeBookmarkGetNext(Object self, long mark) {
        Mark m = get(mark, Mark.class);
        return m == null || m.item.getNextSibling() == null ? 0 : put(new Mark(m.doc, m.item.getNextSibling()));
    }

    /** The item's page destination (direct, named or through a GoTo action), or 0. */
    public static long nativeBookmarkGetDest(Object self, long mark) {
        Mark m = get(mark, Mark.class);
        if (m == null) {
            return 0;
        }
        try {
            PDDestination dest = m.item.getDestination();
            if (dest == null && m.item.getAction() instanceof PDActionGoTo) {
                dest = ((PDActionGoTo) m.item.getAction()).getDestination();
            }
            if (dest instanceof PDNamedDestination) {
                PDDocumentNameDictionary names = m.doc.pd.getDocumentCatalog().getNames();
                dest = names == null || names.getDests() == null ? null
                        : names.getDests().getValue(((PDNamedDestination) dest).getNamedDestination());
            }
            return dest instanceof PDPageDestination ? put(new Dest(m.doc, (PDPageDestination) dest)) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Page destinations are all "go to" ones (SPDestination.DestType.GOTO). */
    public static long nativeDestGetType(Object self, long dest) {
        return get(dest, Dest.class) == null ? -1 : 0;
    }

    public static int nativeDestGetPageIndex(Object self, long dest) {
        Dest d = get(dest, Dest.class);
        return d == null ? -1 : d.dest.retrievePageNumber();
    }

    /** The target in user space; what the destination leaves open is DEST_USE_DEFAULT. */
    public static long nativeDestGetRect(Object self, long dest, float[] rect) {
        Dest d = get(dest, Dest.class);
        Arrays.fill(rect, SPDestination.DEST_USE_DEFAULT);
        if (d == null) {
            return -1;
        }
        if (d.dest instanceof PDPageXYZDestination) {
            PDPageXYZDestination xyz = (PDPageXYZDestination) d.dest;
            rect[0] = xyz.getLeft() == -1 ? SPDestination.DEST_USE_DEFAULT : xyz.getLeft();
            rect[3] = xyz.getTop() == -1 ? SPDestination.DEST_USE_DEFAULT : xyz.getTop();
        } else if (d.dest instanceof PDPageFitWidthDestination) {
            int top = ((PDPageFitWidthDestination) d.dest).getTop();
            rect[3] = top == -1 ? SPDestination.DEST_USE_DEFAULT : top;
        } else if (d.dest instanceof PDPageFitHeightDestination) {
            int left = ((PDPageFitHeightDestination) d.dest).getLeft();
            rect[0] = left == -1 ? SPDestination.DEST_USE_DEFAULT : left;
        } else if (d.dest instanceof PDPageFitRectangleDestination) {
            PDPageFitRectangleDestination r = (PDPageFitRectangleDestination) d.dest;
            rect[0] = r.getLeft();
            rect[1] = r.getBottom();
            rect[2] = r.getRight();
            rect[3] = r.getTop();
        }
        return 0;
    }
}
