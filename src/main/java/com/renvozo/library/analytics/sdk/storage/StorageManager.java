/*
 * Facade over the JSON storages, chosen per process in startInitialization. The main process gets
 * a MainProcessStorage for reads and writes, plus a SharedStorage that receives the keys flagged
 * for sharing. Changes to the shared file are merged back into the main storage, and the shared
 * version last merged is kept under PREFS_VERSION_SHARED. Other processes get a SubProcessStorage
 * only and cannot write through put, while get reads the process's own storage in every case.
 */
package com.renvozo.library.analytics.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.io.FileHelper;
import com.renvozo.library.analytics.sdk.io.OnFileChangedDelegate;
import com.renvozo.library.analytics.sdk.job.Initializer;
import com.renvozo.library.analytics.sdk.job.InitializerChecker;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

/**
 * 顶层数据设置管理类
 */
public class StorageManager extends InitializerChecker implements Initializer {
    private static final String TAG = "StorageManager";

    private Storage mStorage;
    // 提供进程间和进程内共享的storage
    private Storage mSharedStorage;
    private TeemoContext mTeemoContext;

    public StorageManager(TeemoContext teemoContext) {
        mTeemoContext = teemoContext;
    }

    /**
     * 获得对应Persistence类型的值，{@link Persistence}
     *
     * @param persistence 配置数据对象
     */
    public <T> T get(Persistence<T> persistence) {
        // Reads go to mStorage only; shared values reach it through put, which writes both
        // storages, and through the merge in SharedFileChangedListener.
        checkInitializationState();
        if (String.class.equals(persistence.mTypeClx)) {
            return (T) mStorage.getString(persistence.mName, (String) persistence.mDefValue);
        } else if (Integer.class.equals(persistence.mTypeClx)) {
            return (T) Integer.valueOf(mStorage.getInt(persistence.mName, (Integer) persistence.mDefValue));
        } else if (Long.class.equals(persistence.mTypeClx)) {
            return (T) Long.valueOf(mStorage.getLong(persistence.mName, (Long) persistence.mDefValue));
        } else if (Boolean.class.equals(persistence.mTypeClx)) {
            return (T) Boolean.valueOf(mStorage.getBoolean(persistence.mName, (Boolean) persistence.mDefValue));
        } else {
            throw new IllegalArgumentException("Illegal ues:" + persistence.mTypeClx.getSimpleName());
        }
    }

    /**
     * 设置相应的Persistence里的值，{@link Persistence}
     * note:只能用于主进程的存储类
     *
     * @param persistence 存储的Persistence类
     * @param val         存储的value
     */
    public <T> StorageManager put(Persistence<T> persistence, T val) {
        // Writes from other processes are dropped without notice; since mSharedStorage is set only
        // in the main process, this check also keeps the share branch away from a null field.
        if (!mTeemoContext.isMainProcess()) {
            return this;
        }
        checkInitializationState();
        String name = persistence.mName;
        boolean share = persistence.mShare;
        if (String.class.equals(persistence.mTypeClx)) {
            putString(name, (String) val, share);
        } else if (Integer.class.equals(persistence.mTypeClx)) {
            putInt(name, (Integer) val, share);
        } else if (Long.class.equals(persistence.mTypeClx)) {
            putLong(name, (Long) val, share);
        } else if (Boolean.class.equals(persistence.mTypeClx)) {
            putBoolean(name, (Boolean) val, share);
        } else {
            throw new IllegalArgumentException("Illegal ues:" + persistence.mTypeClx.getSimpleName());
        }
        return this;
    }

    private void putString(String name, String val, boolean share) {
        mStorage.put(name, val);
        if (share) {
            mSharedStorage.put(name, val);
        }
    }

    private void putInt(String name, Integer val, boolean share) {
        // The Integer argument is unboxed, so it takes the int overload of put.
        mStorage.put(name, val);
        if (share) {
            mSharedStorage.put(name, val);
        }
    }

    private void putLong(String name, Long val, boolean share) {
        mStorage.put(name, val);
        if (share) {
            mSharedStorage.put(name, val);
        }
    }

    private void putBoolean(String name, Boolean val, boolean share) {
        mStorage.put(name, val);
        if (share) {
            mSharedStorage.put(name, val);
        }
    }

    @Override
    public void startInitialization() {
        JsonStorage storage;
        if (mTeemoContext.isMainProcess()) {
            storage = new MainProcessStorage(mTeemoContext);
            // The delegate goes to SharedStorage before the listener exists, because the listener
            // needs the shared storage itself; setListener links them afterwards.
            OnFileChangedDelegate delegate = new OnFileChangedDelegate();
            SharedStorage sharedStorage = new SharedStorage(mTeemoContext, delegate);
            delegate.setListener(new SharedFileChangedListener(storage, sharedStorage));

            storage.startInitialization();
            sharedStorage.startInitialization();

            mSharedStorage = sharedStorage;

            // A shared file newer than the version last merged was changed since that merge; for a
            // recorded 3 and a file at 5, the merge runs now and records 5.
            long sharedVersion = sharedStorage.getVersion();
            long originVersion = storage.getLong(Persistence.PREFS_VERSION_SHARED.mName, Persistence.PREFS_VERSION_SHARED.mDefValue);
            if (originVersion < sharedVersion) {
                TeemoLog.i(TAG, "SharedStorage file changed in app closed state, await sync.");
                delegate.onFileChanged(sharedStorage.getFileHelper());
            }
        } else {
            storage = new SubProcessStorage(mTeemoContext);
            storage.startInitialization();
        }
        // mStorage is assigned only after initialization, so isInitialized reports false until
        // then.
        mStorage = storage;
        super.startInitialization();
    }

    @Override
    public boolean isInitialized() {
        final Initializer storage = mStorage;
        return storage != null && storage.isInitialized();
    }

    /**
     * 获得私有存储器
     *
     * @return context提供的存储器
     */
    public SharedPreferences getPrivatizedPrefs() {
        // A plain Android SharedPreferences file, separate from the JSON storages and untouched by
        // put or the shared-file merge.
        return mTeemoContext.getContext().getSharedPreferences("TeemoPrivatizedPrefs", Context.MODE_PRIVATE);
    }

    /**
     * 共享存储文件改变的监听类
     */
    private class SharedFileChangedListener implements FileHelper.OnFileChangedListener {

        private final JsonStorage mStorage;
        private final JsonStorage mSharedStorage;

        /**
         * @param storage       主进程存储类
         * @param sharedStorage 进程间共享存储数据类
         */
        public SharedFileChangedListener(JsonStorage storage, JsonStorage sharedStorage) {
            mStorage = storage;
            mSharedStorage = sharedStorage;
        }

        @Override
        public void onFileChanged(FileHelper fileHelper) {
            TeemoLog.i(TAG, "SharedStorage file changed, try overlay.");
            // Merges the shared values into the main storage, then records the shared version, so
            // the startup check does not merge the same version again.
            mStorage.overlayJsonValue(mSharedStorage, false);
            mStorage.put(Persistence.PREFS_VERSION_SHARED.mName, mSharedStorage.getVersion());
        }
    }


}
