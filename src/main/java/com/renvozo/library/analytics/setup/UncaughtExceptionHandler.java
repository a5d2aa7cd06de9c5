/*
 * Reports crashes before normal crash handling runs. When a TeemoContext instance exists,
 * pushCrash builds a URI on the provider's "crash" path with the process id as key, adds the
 * summary and stack trace as query parameters, and sends it as a ContentResolver delete.
 * Afterwards the exception is passed on to the handler that was the default when this object was
 * created.
 */
package com.renvozo.library.analytics.setup;

import android.content.ContentResolver;
import android.net.Uri;

import com.renvozo.library.analytics.core.provider.TaskConstants;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read when the object is created, so it holds whatever default handler was installed before
     * this one replaces it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        TeemoContext teemoContext = TeemoContext.instance();
        if (teemoContext != null) {
            pushCrash(teemoContext, e);
        }
        if (null != mDefaultHandler) {
            try {
                mDefaultHandler.uncaughtException(t, e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void pushCrash(TeemoContext teemoContext, Throwable ex) {
        String myPid = String.valueOf(android.os.Process.myPid());
        String crashUri = TaskConstants.getProviderUri(teemoContext.getContext(), "crash");
        String summary = null;
        String crashDetail = null;
        if (ex != null) {
            ByteArrayOutputStream baos = null;
            try {
                // Falls back to the class name when there is no message; for example, a bare
                // NullPointerException gives "java.lang.NullPointerException".
                summary = null != ex.getMessage() ? ex.getMessage() : ex.getClass().getName();
                baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos, true);
                ex.printStackTrace(pw);
                pw.flush();
                // Decodes with the platform default charset, the same one the PrintWriter used
                // when writing the bytes.
                crashDetail = new String(baos.toByteArray());
                pw.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != baos) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        //ignore.
                    }
                }
            }
        }
        Uri.Builder uriBuilder = Uri.parse(crashUri).buildUpon();
        uriBuilder.appendQueryParameter("key", myPid);
        // If the summary or stack trace could not be collected, only the key is sent, without the
        // detail.
        if (null != summary && null != crashDetail) {
            uriBuilder.appendQueryParameter("summary", summary);
            uriBuilder.appendQueryParameter("detail", crashDetail);
        }
        Uri uri = uriBuilder.build();
        try {
            final ContentResolver contentResolver = teemoContext.getContext().getContentResolver();
            if (contentResolver != null) {
                // Everything is carried in the URI's query parameters; the selection and its
                // arguments are null.
                contentResolver.delete(uri, null, null);
            } else {
                TeemoLog.e("UncaughtExceptionHandler", "contentResolver is null, abort");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
