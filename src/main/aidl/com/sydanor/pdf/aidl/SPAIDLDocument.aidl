package com.sydanor.pdf.aidl;

// A document opened in the reader, controlled by another app.
interface SPAIDLDocument {
    void init(String path);
    void save();
    void saveAs(String path);
    String getFileName();
    void close();
}
