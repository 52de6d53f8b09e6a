/*
 * Checks FileUtil against a Robolectric app's files directory. Bytes written by writeBinaryFile
 * must come back unchanged through both readBinaryFile overloads. New folders and files must be
 * readable but not writable by others. A failed raw resource lookup must surface as
 * FileNotFoundException.
 */
package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void writtenBytesReadBackThroughPathAndStream() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Neither new nor new/dir exists yet, so the write must create the missing parent folders
        // itself.
        File file = new File(context.getFilesDir(), "new/dir/data.bin");
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps every 256, e.g. index 300 stores 44, giving a varied pattern across
            // all 10000 bytes.
            data[i] = (byte) i;
        }

        FileUtil.writeBinaryFile(file, data);

        assertArrayEquals(data, FileUtil.readBinaryFile(file.getPath()));
        assertArrayEquals(data, FileUtil.readBinaryFile(new FileInputStream(file)));
    }

    @Test
    public void othersMayReadButNotWriteANewFolderAndFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared/list.json");

        FileUtil.writeBinaryFile(file, new byte[] {'{', '}'});

        // The parent folder is checked as well, since the same write created it.
        for (File written : new File[] {file.getParentFile(), file}) {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(written.toPath());
            assertTrue(permissions.contains(PosixFilePermission.OTHERS_READ));
            assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void missingRawResourceThrowsFileNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resources.NotFoundException is unchecked and is not a FileNotFoundException, so this
        // passes only if readBinaryResource reports the failure as FileNotFoundException.
        FileUtil.readBinaryResource(context.getResources(), 0x7f0f0001);
    }
}
