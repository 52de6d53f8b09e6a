package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void writtenBytesReadBackThroughPathAndStream() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "new/dir/data.bin");
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }

        FileUtil.writeBinaryFile(file, data);

        assertArrayEquals(data, FileUtil.readBinaryFile(file.getPath()));
        assertArrayEquals(data, FileUtil.readBinaryFile(new FileInputStream(file)));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingRawResourceThrowsFileNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtil.readBinaryResource(context.getResources(), 0x7f0f0001);
    }
}
