/*
 * Robolectric tests of FileUtil: choosing the ajzf working folder by external storage state, and
 * copying an input stream to a new file. The storage state is switched through ShadowEnvironment
 * within one test, so both branches of setMkdir run against the same application context.
 */
package com.ralralia.ajmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setMkdirMakesAjzfOnStorageOrInCache() {
        // With storage mounted, setMkdir creates and returns ajzf under external storage; once
        // unmounted it falls back to the app's cache folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtil.checkSDCard());
        String onStorage = FileUtil.setMkdir(context);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ajzf").getPath(), onStorage);
        assertTrue(new File(onStorage).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(FileUtil.checkSDCard());
        String inCache = FileUtil.setMkdir(context);
        assertEquals(new File(context.getCacheDir(), "ajzf").getPath(), inCache);
        assertTrue(new File(inCache).isDirectory());
    }

    @Test
    public void writeFileFromInputCreatesFolderAndFile() throws Exception {
        FileUtil util = new FileUtil();
        // Neither a nor b exists yet, so the copy must create the whole folder chain.
        String dir = context.getCacheDir() + "/a/b/";
        assertFalse(util.isFileExist(dir + "f.bin"));
        // The single non-zero byte at the end shows that the copy went all the way through the
        // stream.
        byte[] data = new byte[10000];
        data[9999] = 7;
        File file = util.writeFileFromInput(dir, "f.bin", new ByteArrayInputStream(data));
        assertTrue(util.isFileExist(dir + "f.bin"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // This stream yields the same 10000 bytes and then throws, so the copy fails part way and
        // the call is expected to return null.
        InputStream cut = new java.io.SequenceInputStream(new ByteArrayInputStream(data), new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
        assertNull("a failed copy is no file", util.writeFileFromInput(dir, "g.bin", cut));
    }
}
