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

/** Makes small test PDFs: A4 pages with CJK lines in the machine's WenQuanYi font. */
public final class PdfMaker {
    public static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc";

    /** Each page gets the given lines, one per entry, at x 72 from y 700 downward, 12 pt. */
    public static File make(File file, String password, String[]... pages) throws IOException {
        try (PDDocument doc = new PDDocument();
                TrueTypeCollection fonts = new TrueTypeCollection(new File(FONT))) {
            PDType0Font font = PDType0Font.load(doc, fonts.getFontByName("WenQuanYiZenHei"), true);
            for (String[] lines : pages) {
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
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }
}
