/*
 * Checks the two bound services together: a client's openDocument through the SPAIDL binder must
 * start the reader on the file and answer a document object, and the document service, registered
 * so that binding by its action reaches it, must then report, save and close that same file.
 */
package com.sydanor.pdf.aidl;

import static com.sydanor.pdf.ReaderTesting.pdf;
import static com.sydanor.pdf.ReaderTesting.settle;
import static com.sydanor.pdf.ReaderTesting.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.sydanor.pdf.SPReaderViewActivity;
import com.sydanor.pdf.core.SPDocument;

import java.io.File;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPAIDLServiceTest {
    @Test
    public void openDocumentStartsReaderAndDocumentServiceWorksOnTheFile() throws Exception {
        // The test later expects a copy of this file to hold three pages.
        File file = pdf(new File(storage(), "aidl.pdf"), null);
        Application app = RuntimeEnvironment.getApplication();
        // The system's side of binding: the document service found by its action.
        IBinder documentBinder = Robolectric.buildService(SPAIDLDocumentService.class).create().get()
                .onBind(new Intent(SPAIDLDocument.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SPAIDLDocument.class.getName()).setPackage(app.getPackageName()),
                new ComponentName(app, SPAIDLDocumentService.class), documentBinder);

        SPAIDLService service = Robolectric.buildService(SPAIDLService.class).create().get();
        SPAIDL aidl = SPAIDL.Stub.asInterface(service.onBind(new Intent()));
        // A client's call arrives on a binder thread and gets the document it opened.
        FutureTask<SPAIDLDocument> call = new FutureTask<>(() -> aidl.openDocument(file.getPath(), null, 12, 0));
        new Thread(call).start();
        while (!call.isDone()) {
            settle();
        }
        assertEquals(file.getPath(), call.get().getFileName());

        // Opening must have started the reader with a VIEW intent carrying the file's URI.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SPReaderViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), started.getData());
        assertEquals(Intent.ACTION_VIEW, started.getAction());

        SPAIDLDocument document = SPAIDLDocument.Stub.asInterface(documentBinder);
        assertEquals(file.getPath(), document.getFileName());
        // saveAs writes the copy first; the later save and close act on the original, which must
        // still hold bytes afterwards.
        File copy = new File(storage(), "aidl-copy.pdf");
        document.saveAs(copy.getPath());
        document.save();
        document.close();
        // A fresh SPDocument reads the copy, where 0 from open means it opened.
        SPDocument reopened = new SPDocument();
        assertEquals(0, reopened.open(copy.getPath()));
        assertEquals(3, reopened.getPages().getCount());
        assertTrue(file.length() > 0);
    }
}
