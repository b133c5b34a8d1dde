package com.sydanor.pdf.aidl;

import android.content.Intent;
import com.sydanor.pdf.aidl.SPAIDLDocument;

// Opens a document in the reader for another app.
interface SPAIDL {
    SPAIDLDocument openDocument(String path, in Intent intent, int fontSize, int editorType);
}
