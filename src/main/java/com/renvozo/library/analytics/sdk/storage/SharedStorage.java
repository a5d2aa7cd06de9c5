/*
 * JSON storage on the shared storage path that reloads itself when its file changes and then
 * notifies a listener. Getters, puts, getVersion and the initialization calls reach JsonStorage
 * only when a file helper exists. Without one, getters return the given default, puts do nothing,
 * getVersion reports -1 and the storage counts as initialized.
 */
package com.renvozo.library.analytics.sdk.storage;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.io.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

/**
 * 提供进程间共享和进程内共享的数据保存类
 */
class SharedStorage extends JsonStorage implements Storage, FileHelper.OnFileChangedListener {
    private static final String TAG = "SharedStorage";
    private final FileHelper.OnFileChangedListener mFileChangedListener;

    SharedStorage(TeemoContext teemoContext, FileHelper.OnFileChangedListener changedListener) {
        super(teemoContext.getSharedStoragePath());
        mFileChangedListener = changedListener;
        final FileHelper fileHelper = mFileHelper;
        // Watching starts in the constructor, so a change can be reported before
        // startInitialization runs.
        if (fileHelper != null) {
            fileHelper.registerWatchChange(this);
        }
    }

    @Override
    public String getString(String name, String def) {
        if (mFileHelper != null) {
            return super.getString(name, def);
        }
        return def;
    }

    @Override
    public int getInt(String name, int def) {
        if (mFileHelper != null) {
            return super.getInt(name, def);
        }
        return def;
    }

    @Override
    public long getLong(String name, long def) {
        if (mFileHelper != null) {
            return super.getLong(name, def);
        }
        return def;
    }

    @Override
    public boolean getBoolean(String name, boolean def) {
        if (mFileHelper != null) {
            return super.getBoolean(name, def);
        }
        return def;
    }

    @Override
    public Storage put(String name, String val) {
        if (mFileHelper != null) {
            return super.put(name, val);
        }
        return this;
    }

    @Override
    public Storage put(String name, int val) {
        if (mFileHelper != null) {
            return super.put(name, val);
        }
        return this;
    }

    @Override
    public Storage put(String name, long val) {
        if (mFileHelper != null) {
            return super.put(name, val);
        }
        return this;
    }

    @Override
    public Storage put(String name, boolean val) {
        if (mFileHelper != null) {
            return super.put(name, val);
        }
        return this;
    }


    @Override
    public long getVersion() {
        if (mFileHelper == null) {
            // -1 is below the default 0 that StorageManager compares it with, so with no shared
            // file and no recorded version no sync starts.
            return -1;
        } else {
            return super.getVersion();
        }
    }

    @Override
    public void startInitialization() {
        if (mFileHelper != null) {
            super.startInitialization();
        }
    }

    @Override
    public boolean isInitialized() {
        return mFileHelper == null || super.isInitialized();
    }

    @Override
    public void onFileChanged(FileHelper fileHelper) {
        TeemoLog.i(TAG, "Start reload on file changed:" + fileHelper.getAbsolutePath());
        // Data is reloaded before the listener runs, so the listener reads the new content.
        loadDataFromFile();
        final FileHelper.OnFileChangedListener changedListener = mFileChangedListener;
        if (changedListener != null) {
            changedListener.onFileChanged(fileHelper);
        }
    }
}
