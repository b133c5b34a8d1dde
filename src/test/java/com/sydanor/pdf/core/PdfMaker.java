/*
 * Builds the PDFs that the core tests read, using PDFBox. make writes a new document page by page,
 * draws each given line with an embedded CJK font and can encrypt the result. formsAndOutline then
 * reopens such a file, adds form fields on its first page and a two-level outline, and saves it
 * over itself. The outline entries come from item, which picks the kind of destination from the
 * top value.
 */
package com.sydanor.pdf.core;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import java.util.Arrays;

/** Makes small test PDFs: A4 pages with CJK lines in the machine's WenQuanYi font. */
public final class PdfMaker {
    /**
     * make throws IOException on a machine without this font file, since the collection is opened
     * from it.
     */
    public static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    /** Each page gets the given lines, one per entry, at x 72 from y 700 downward, 12 pt. */
    public static File make(File file, String password, String[]... pages) throws IOException {
        // The collection stays open until after save, because the font is embedded as a subset
        // that is written only when the document is saved.
        try (PDDocument doc = new PDDocument();
                TrueTypeCollection fonts = new TrueTypeCollection(new File(FONT))) {
            PDType0Font font = PDType0Font.load(doc, fonts.getFontByName("WenQuanYiZenHei"), true);
            for (String[] lines : pages) {
                // A4 is 595.28 by 841.89 points, so every line starts 72 points in from the left
                // edge.
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    for (int i = 0; i < lines.length; i++) {
                        content.beginText();
                        content.setFont(font, 12);
                        content.newLineAtOffset(72, 700 - 40 * i);
                        content.showText(lines[i]);
                        content.endText();
                    }
                }
            }
            // With a password the file opens only when that password is given as the user
            // password. The owner password is the same word prefixed with "owner-", and a default
            // AccessPermission grants everything.
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * Adds to a PDF with three pages, on page 1: a text field "name" at (72, 500, 272, 520), a
     * combo box "region" (北京市, 上海市) at (72, 440, 272, 460) and an unsigned signature field at
     * (300, 100, 500, 160); and an outline: 第一章 (page 2, top 800) with child 1.1 (page 3), 第二章.
     */
    public static File formsAndOutline(File file) throws IOException {
        // The file must already have at least three pages, because the outline points at pages 2
        // and 3 by index; with fewer pages getPage throws.
        try (PDDocument doc = Loader.loadPDF(file)) {
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDResources resources = new PDResources();
            // The Helv font and the default appearance give the text and combo fields what PDFBox
            // needs to draw their values.
            resources.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"),
                    new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 10 Tf 0 g");
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDComboBox region = new PDComboBox(form);
            region.setPartialName("region");
            region.setOptions(Arrays.asList("北京市", "上海市"));
            PDSignatureField sig = new PDSignatureField(form);
            sig.setPartialName("sig1");
            PDPage page = doc.getPage(0);
            // Each entry is x, y, width and height, so {72, 500, 200, 20} gives the rectangle (72,
            // 500, 272, 520).
            float[][] rects = {{72, 500, 200, 20}, {72, 440, 200, 20}, {300, 100, 200, 60}};
            PDTerminalField[] fields = {name, region, sig};
            java.util.List<org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation> annots = page.getAnnotations();
            for (int i = 0; i < fields.length; i++) {
                // A new terminal field comes with a single widget. It is placed on page 1 through
                // its rectangle, its /P entry and the page's /Annots.
                PDAnnotationWidget widget = fields[i].getWidgets().get(0);
                widget.setRectangle(new PDRectangle(rects[i][0], rects[i][1], rects[i][2], rects[i][3]));
                widget.setPage(page);
                widget.setPrinted(true);
                annots.add(widget);
            }
            // Writing the list back keeps the widgets in /Annots even when the page had no
            // annotations before.
            page.setAnnotations(annots);
            form.setFields(Arrays.asList(fields));
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem one = item("第一章", doc.getPage(1), 800);
            one.addLast(item("1.1", doc.getPage(2), -1));
            outline.addLast(one);
            outline.addLast(item("第二章", doc.getPage(2), -1));
            doc.getDocumentCatalog().setDocumentOutline(outline);
            doc.save(file);
        }
        return file;
    }

    /**
     * A negative top gives a fit-page destination. Otherwise the result is an XYZ destination with
     * only its top set, as for the first top-level item at 800.
     */
    private static PDOutlineItem item(String title, PDPage page, int top) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        if (top < 0) {
            PDPageFitDestination fit = new PDPageFitDestination();
            fit.setPage(page);
            item.setDestination(fit);
        } else {
            PDPageXYZDestination xyz = new PDPageXYZDestination();
            xyz.setPage(page);
            xyz.setTop(top);
            item.setDestination(xyz);
        }
        return item;
    }
}
