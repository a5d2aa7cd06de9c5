/*
 * Typed keys for StorageManager: each constant carries the JSON key name, a share flag, a default
 * value and the value class. StorageManager.get picks the storage getter by that class and passes
 * it the default. StorageManager.put also writes the value to the shared storage when the flag is
 * set. The constructor is private, so the constants here are the only instances.
 */
package com.renvozo.library.analytics.sdk.storage;

/**
 * 配置数据对象
 *
 */
public class Persistence<Type> {

    /**
     * 获取持久的 gid(global ID)
     */
    public static final Persistence<String> GID = new Persistence<String>("GID", true, null, String.class);

    /**
     * 共享存储文件当前版本号
     */
    public static final Persistence<Long> PREFS_VERSION_SHARED = new Persistence<Long>("PREFS_V_SHARED", false, 0L, Long.class);

    /**
     * 持久的 d_imei
     */
    public static final Persistence<String> D_IMEI = new Persistence<String>("D_IMEI", true, null, String.class);

    /**
     * 持久的 d_icc
     */
    public static final Persistence<String> D_ICC_ID = new Persistence<String>("D_ICC_ID", true, null, String.class);

    /**
     * 持久的 d_mac
     */
    public static final Persistence<String> D_MAC = new Persistence<String>("D_MAC", true, null, String.class);

    /**
     * 持久的 d_android_id
     */
    public static final Persistence<String> D_ANDROID_ID = new Persistence<String>("D_ANDROID_ID", true, null, String.class);

    /**
     * 当前权限开关
     */
    public static final Persistence<String> PERMISSION_SWITCHER = new Persistence<String>("SWITCHER", false, "", String.class);

    /**
     * 上次获取应用列表的时间
     */
    public static final Persistence<Long> LAST_TIME_GET_APPS = new Persistence<Long>("LAST_TIME_GET_APPS", false, 0L, Long.class);

    /**
     * 上次启动的时间
     */
    public static final Persistence<Long> LAST_TIME_LAUNCH_STARTED = new Persistence<Long>("LAST_TIME_LAUNCH_STARTED", false, 0L, Long.class);

    /**
     * 云控配置
     */
    public static final Persistence<String> CLOUD_CONTROL = new Persistence<String>("CLOUD_CONTROL", false, "", String.class);

    /**
     * 紧急控制
     */
    public static final Persistence<String> EMERGENCY_CLOUD_CONTROL = new Persistence<String>("EMERGENCY_CLOUD_CONTROL", false, "", String.class);

    /**
     * O_IMEI. Old IMEI.
     */
    public static final Persistence<String> O_IMEI = new Persistence<String>("O_IMEI", false, null, String.class);

    /**
     * O_ICC_ID. Old ICC_ID.
     */
    public static final Persistence<String> O_ICC_ID = new Persistence<String>("O_ICC_ID", false, null, String.class);

    /**
     * O_MAC. Old MAC.
     */
    public static final Persistence<String> O_MAC = new Persistence<String>("O_MAC", false, null, String.class);

    /**
     * O_ANDROID_ID. Old ANDROID_ID.
     */
    public static final Persistence<String> O_ANDROID_ID = new Persistence<String>("O_ANDROID_ID", false, null, String.class);

    /**
     * O_ADS. Old ADVERTISING_ID.
     */
    public static final Persistence<String> O_ADS = new Persistence<String>("O_ADS", false, null, String.class);

    /**
     * 是否在一个比较老的版本迁移过
     */
    public static final Persistence<Boolean> IS_MIGRATED_BEFORE_3 = new Persistence<Boolean>("IS_MIGRATED_BEFORE_3", false, false, Boolean.class);

    /**
     * AB UUID
     */
    public static final Persistence<String> AB_UUID = new Persistence<String>("AB_UUID", false, null, String.class);

    /**
     * Key under which the value is stored in the JSON storages.
     */
    String mName;
    /**
     * When true, StorageManager.put also writes the value to the shared storage; GID and the four
     * D_ entries set it.
     */
    boolean mShare;
    /**
     * Handed to the storage getters as the default; Long and Boolean defaults are unboxed there,
     * so they must not be null.
     */
    Type mDefValue;
    /**
     * Chooses the getter and setter in StorageManager; only String, Integer, Long and Boolean are
     * accepted, and any other class throws IllegalArgumentException.
     */
    Class<Type> mTypeClx;

    private Persistence(String name, boolean share, Type defaultValue, Class<Type> type) {
        mName = name;
        mShare = share;
        mDefValue = defaultValue;
        mTypeClx = type;
    }
}
