/*
 * Static byte-array helpers: the two readBinaryFile overloads copy a file or a stream into memory
 * in 4 KB chunks until end of stream, and readBinaryResource feeds an Android raw resource into
 * the stream version. writeBinaryFile writes a whole array to a file, creating missing parent
 * directories and letting other apps read the result.
 */
package jp.co.velralio.advop.servlet;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "priapp_srv";

    /** 指定したファイルを丸ごと読み込む */
    public static byte[] readBinaryFile(String path) throws IOException {
        File file = new File(path);
        // length() reports 0 for a missing file; the FileInputStream below then throws
        // FileNotFoundException, which propagates to the caller.
        Log.d(TAG, "read bin from " + path + " size:" + file.length());

        InputStream input = null;
        ByteArrayOutputStream rtn = new ByteArrayOutputStream();
        try {
            input = new BufferedInputStream(new FileInputStream(file));

            final int DEFAULT_BUFFER_SIZE = 1024 * 4;
            int readBytes;
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            while (-1 != (readBytes = input.read(buf))) {
                rtn.write(buf, 0, readBytes);
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }

        return rtn.toByteArray();
    }

    /** 指定したストリームを丸ごと読み込む */
    public static byte[] readBinaryFile(InputStream stream) throws IOException {
        // available() is only an estimate of bytes readable without blocking, so the logged size
        // may differ from what is actually read.
        Log.d(TAG, "read bin from stream size:" + stream.available());

        InputStream input = null;
        ByteArrayOutputStream rtn = new ByteArrayOutputStream();
        try {
            input = new BufferedInputStream(stream);

            final int DEFAULT_BUFFER_SIZE = 1024 * 4;
            int readBytes;
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            while (-1 != (readBytes = input.read(buf))) {
                rtn.write(buf, 0, readBytes);
            }
        } finally {
            // Closing the buffered wrapper also closes the caller's stream, so the stream cannot
            // be reused after this call.
            if (input != null) {
                input.close();
            }
        }

        return rtn.toByteArray();
    }

    /** 指定したリソースを読み込む */
    public static byte[] readBinaryResource(Resources res, int id) throws IOException {
        try {
            InputStream is = res.openRawResource(id);
            return readBinaryFile(is);
        } catch (Resources.NotFoundException e) {
            // Converted so callers only need to handle IOException; the original exception is not
            // chained.
            throw new FileNotFoundException("Raw Resource not found.");
        }
    }

    /** 指定したパスに指定したバイト配列を書き込む */
    public static void writeBinaryFile(File file, byte[] buf) throws IOException {
        Log.d(TAG, "write bin to " + file.getAbsolutePath());

        // 親ディレクトリが無い場合は作成しアクセス権限を付与する
        File parent = file.getParentFile();
        // The file must have a parent path; permissions are applied only to a directory created
        // here, and an existing directory keeps its own.
        if (!parent.exists()) {
            parent.mkdirs();
            parent.setReadable(true, false); // アプリ外に対する読み込み許可
            parent.setWritable(true); // 書き込みはアプリ内のみ許可
            parent.setExecutable(true, false); // アプリ外に対する実行許可
        }

        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(file));
            output.write(buf);
        } finally {
            if (output != null) {
                output.close();
            }
        }

        // Set after the stream is closed; the file becomes readable by every app while write
        // permission stays with the owner.
        file.setReadable(true, false); // アプリ外に対する読み込み許可
        file.setWritable(true); // 書き込みはアプリ内のみ許可
    }
}
