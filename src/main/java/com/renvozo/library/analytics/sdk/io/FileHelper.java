/*
 * Wraps one file on disk with whole-file byte and character reads, overwriting or appending
 * writes, a copy from another helper, and an optional change watch. The constructor makes sure the
 * file and its parent folders exist, then records the file's modification time in mLastModified.
 * The write methods refresh that time afterwards. The watch pairs an Android FileObserver for
 * MODIFY events with a delayed runnable on JobEngine's scheduler. That runnable compares the
 * file's current time with mLastModified, so only changes the helper has not already recorded
 * reach the listener.
 */
package com.renvozo.library.analytics.sdk.io;

import android.os.FileObserver;

import com.renvozo.library.analytics.sdk.job.JobEngine;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.utils.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * 文件操作帮助类，处理文件的读写
 *
 */
public class FileHelper {
    private static final String TAG = "FileHelper";

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * 文件变化回调延迟 3000ms, 期间重复的变化只回调一次.
     */
    private static final int WATCH_DELAY = 3 * 1000;
    private final File mFile;
    /**
     * Modification time the helper last accepted, as returned by File.lastModified (0 when the
     * file is missing); the watch reports a change only when the file's time differs from it.
     */
    private long mLastModified;

    public FileHelper(String pathname) {
        this(new File(pathname));
    }

    public FileHelper(File parent, String child) {
        this(new File(parent, child));
    }

    /**
     * Missing parent folders and an empty file are created here, but failures are only logged, so
     * the helper can exist for a file that is not there; reads on it then throw
     * FileNotFoundException.
     */
    public FileHelper(File file) {
        mFile = file;
        if (!mFile.exists()) {
            File parentFile = file.getParentFile();
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                TeemoLog.e(TAG, "Failed mkdirs:" + parentFile.getAbsolutePath());
            }
            try {
                if (!file.createNewFile()) {
                    TeemoLog.e(TAG, "Failed createNewFile:" + file.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
                TeemoLog.e(TAG, "Failed createNewFile io error:%s %s", file.getAbsolutePath(), e.getMessage());
            }
        }
        mLastModified = mFile.lastModified();
    }

    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    public long getLastModified() {
        return mLastModified;
    }

    /**
     * 注册文件监听.
     * 文件修改后经 JobEngine 延迟回调 OnFileChangedListener.
     */
    public void registerWatchChange(final OnFileChangedListener changedListener) {
        // Only the first registration takes effect; later calls return here and their listener is
        // ignored.
        if (mFileObserver != null) {
            return;
        }
        mOnFileChangedListener = changedListener;

        FileObserver observer = new FileObserver(mFile.getAbsolutePath(), FileObserver.MODIFY) {
            @Override
            public void onEvent(int event, String path) {
                // An event whose file time still equals mLastModified is dropped at once; the
                // runnable checks again when the delay ends.
                if (mLastModified != mFile.lastModified()) {
                    // Removing before posting restarts the delay: for events at 0, 1000 and 2000
                    // ms, the single callback runs at about 5000 ms.
                    JobEngine.scheduler().remove(mOnFileChangeDelayRunnable);
                    JobEngine.scheduler().post(mOnFileChangeDelayRunnable, WATCH_DELAY);
                }
            }
        };
        observer.startWatching();
        // Keeping the observer in a field keeps it reachable; an unreferenced FileObserver can be
        // garbage collected and stop reporting events.
        mFileObserver = observer;
    }

    private FileObserver mFileObserver;
    private FileHelper.OnFileChangedListener mOnFileChangedListener;
    private final Runnable mOnFileChangeDelayRunnable = new Runnable() {
        @Override
        public void run() {
            final OnFileChangedListener listener = mOnFileChangedListener;
            // Rechecks when the delay ends: if a write through this helper has meanwhile refreshed
            // mLastModified, nothing is reported; otherwise the new time is stored before the
            // listener runs, so one change is reported once.
            if (listener != null && mFile.lastModified() != mLastModified) {
                mLastModified = mFile.lastModified();
                listener.onFileChanged(FileHelper.this);
            }
        }
    };

    /**
     * 读取字节内容
     *
     * @return 字节内容
     * @throws IOException
     */
    public byte[] readBytes() throws IOException {
        // Reads the whole file into memory; readAllBytesAndClose closes the stream even when
        // copying fails.
        return readAllBytesAndClose(new FileInputStream(mFile));
    }

    /**
     * 写入字节内容
     *
     * @throws IOException
     */
    public void writeBytes(byte[] bytes) throws IOException {
        // Replaces the whole content; mLastModified is refreshed in finally, so it follows the
        // file even when the write throws.
        OutputStream os = new FileOutputStream(mFile);
        try {
            os.write(bytes);
        } finally {
            IoUtil.close(os);
            mLastModified = mFile.lastModified();
        }
    }

    /**
     * 读取字符串内容
     *
     * @return 字符串内容
     * @throws IOException
     */
    public String readUtf8() throws IOException {
        return readChars(DEFAULT_CHARSET);
    }

    /**
     * 读取字符串内容
     *
     * @param charset 字符编码
     * @return 字符串内容
     * @throws IOException
     */
    public String readChars(String charset) throws IOException {
        return readAllCharsAndClose(new InputStreamReader(new FileInputStream(mFile), charset));
    }

    /**
     * 写入字符串内容
     *
     * @param str 字符串内容
     * @throws IOException
     */
    public void writeUtf8(CharSequence str) throws IOException {
        writeChars(DEFAULT_CHARSET, str, false);
    }

    /**
     * 追加字符串内容
     *
     * @param str 字符串内容
     * @throws IOException
     */
    public void appendUtf8(CharSequence str) throws IOException {
        writeChars(DEFAULT_CHARSET, str, true);
    }

    /**
     * 替换或追加字符串内容
     *
     * @param charset 字符编码
     * @param str     字符串内容
     * @param append  true:追加字符串内容;false:替换字符串内容。
     * @throws IOException
     */
    public void writeChars(String charset, CharSequence str, boolean append) throws IOException {
        Writer writer = null;
        try {
            // The FileOutputStream truncates when append is false and appends otherwise;
            // writeAllCharsAndClose closes the writer, which flushes the encoded characters to the
            // file.
            writer = new OutputStreamWriter(new FileOutputStream(mFile, append), charset);
            writeAllCharsAndClose(writer, str);
        } finally {
            mLastModified = mFile.lastModified();
        }
    }

    /**
     * Returns an appending UTF-8 writer that flushes on println, printf and format, or null if the
     * file cannot be opened; the caller must close it, and writes through it do not refresh
     * mLastModified.
     */
    public PrintWriter getPrintWriter() {
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(mFile, true);
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            return new PrintWriter(outputStreamWriter, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用 fileHelper 的文件内容覆盖当前文件
     *
     * @throws IOException
     */
    public void overlay(FileHelper fileHelper) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(fileHelper.mFile);
            // Opening this stream truncates this file before the copy; mLastModified is updated
            // only after a successful copy, and both streams are closed in finally.
            os = new FileOutputStream(mFile);
            IoUtil.copy(is, os);
            mLastModified = mFile.lastModified();
        } finally {
            IoUtil.close(is, os);
        }
    }

    /**
     * 读取全部字符
     *
     * @param reader 字符读取流
     * @return 字符
     * @throws IOException
     */
    private String readAllChars(Reader reader) throws IOException {
        // Reads 4096 characters at a time until read returns -1; an empty file gives an empty
        // string.
        char[] buffer = new char[1024 * 4];
        int n = 0;
        StringBuilder builder = new StringBuilder();
        while ((n = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, n);
        }
        return builder.toString();
    }

    /**
     * 将字符写入文件并关流
     *
     * @param writer 字符写入流
     * @throws IOException
     */
    private void writeAllCharsAndClose(Writer writer, CharSequence str) throws IOException {
        try {
            writer.append(str);
        } finally {
            IoUtil.close(writer);
        }
    }

    /**
     * 读取全部字符并关流
     *
     * @param reader 字符读取流
     * @return 字符
     * @throws IOException
     */
    private String readAllCharsAndClose(Reader reader) throws IOException {
        try {
            return FileHelper.this.readAllChars(reader);
        } finally {
            IoUtil.close(reader);
        }
    }

    /**
     * 读取字节流并关流
     *
     * @param is 输入流
     * @return 字节流
     * @throws IOException
     */
    private byte[] readAllBytesAndClose(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IoUtil.copy(is, bos);
            return bos.toByteArray();
        } finally {
            IoUtil.close(is);
        }
    }

    /**
     * FileObserver 回调
     */
    public interface OnFileChangedListener {
        void onFileChanged(FileHelper fileHelper);
    }
}
