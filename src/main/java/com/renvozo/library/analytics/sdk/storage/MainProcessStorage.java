/*
 * Main-process JSON storage that mirrors its file into a backup file. Each save copies the saved
 * file over the backup. Initialization reads the backup and merges it in when its PREFS_VERSION is
 * higher than the loaded version. Backup failures are logged and do not stop the main storage.
 */
package com.renvozo.library.analytics.sdk.storage;

import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.io.FileHelper;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主进程存储类，用于管理数据的读取和保存，以及备份文件的合并
 */
class MainProcessStorage extends JsonStorage implements Storage {
    private static final String TAG = "MainProcessStorage";
    private final FileHelper mBackupFileHelper;

    MainProcessStorage(TeemoContext teemoContext) {
        super(teemoContext.getPrivatizedStoragePath());
        // 备份文件
        mBackupFileHelper = teemoContext.getBackupStoragePath();
    }

    /**
     * 开始初始化操作
     */
    @Override
    public void startInitialization() {
        // 数据读取
        super.startInitialization();
        if (mBackupFileHelper != null) {
            try {
                JSONObject backupJson = new JSONObject(mBackupFileHelper.readUtf8());
                // A backup with invalid JSON or without PREFS_VERSION throws JSONException and is
                // skipped; an equal or lower version, say 4 against a loaded 4, leaves the loaded
                // data as is.
                if (backupJson.getLong("PREFS_VERSION") > getVersion()) {
                    overlayJsonValue(backupJson, true);
                }
            } catch (JSONException e) {
                TeemoLog.e(TAG, "Failed with backup json:" + mBackupFileHelper.getAbsolutePath());
            } catch (IOException e) {
                TeemoLog.e(TAG, "Failed read backup file:" + mBackupFileHelper.getAbsolutePath());
            }
        }
    }

    /**
     * 保存Json 数据到文件
     */
    @Override
    protected void saveDataToFile() {
        // Json 数据
        super.saveDataToFile();
        if (mBackupFileHelper != null) {
            try {
                mBackupFileHelper.overlay(mFileHelper);
            } catch (IOException e) {
                TeemoLog.e(TAG, "Failed overlay to backup file:" + mBackupFileHelper.getAbsolutePath());
            }
        }
    }
}
