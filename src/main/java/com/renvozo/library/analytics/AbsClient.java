/*
 * Base analytics client that sets up the Teemo context and forwards the public setter and tracking
 * calls to it. The constructor registers itself in a static holder and rejects a second client. It
 * then loads an optional AnalyticsConfig.xml test config from the SD-card directory and fills a
 * TeemoContext.Builder with collectors and config values. Subclasses adjust the builder through
 * onBuild before setup() and receive the result in onBuildAfter. Several setters write fixed keys
 * into global params through EventStoreManager, while trackEvent and the page methods go to
 * trackers held by the context. getAgent() gives static access to the registered client.
 */
package com.renvozo.library.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.renvozo.library.analytics.core.ActivityPageCollector;
import com.renvozo.library.analytics.core.ActivityPageInscriber;
import com.renvozo.library.analytics.core.ActivityTask;
import com.renvozo.library.analytics.core.provider.TaskConstants;
import com.renvozo.library.analytics.gid.GidHelper;
import com.renvozo.library.analytics.sdk.collection.EventCollector;
import com.renvozo.library.analytics.sdk.collection.PageCollector;
import com.renvozo.library.analytics.sdk.content.Constants;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.contract.EventTracker;
import com.renvozo.library.analytics.sdk.contract.Gid;
import com.renvozo.library.analytics.sdk.contract.MainProcess;
import com.renvozo.library.analytics.sdk.contract.PageTracker;
import com.renvozo.library.analytics.sdk.db.EventContentProvider;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.db.GeoLocationInfo;
import com.renvozo.library.analytics.sdk.entry.LocationEntity;
import com.renvozo.library.analytics.sdk.job.JobEngine;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.library.analytics.sdk.utils.IoUtil;
import com.renvozo.library.analytics.setup.SetupClient;
import com.renvozo.library.analytics.setup.UncaughtExceptionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

abstract class AbsClient implements SetupClient, TeemoContext.TeemoContextInitializer {
    private static final String EXCEPTION_MSG = "Please, initialize Teemo by calling 'Teemo.setup(Application).start()' before this invocation!";
    /**
     * Holds the registered client; volatile so a holder set on one thread is seen by getAgent() on
     * another. It is assigned in the constructor or filled lazily from EventContentProvider.
     */
    private static volatile ITeemoHolder TEEMO_HOLDER;

    /**
     * Built once in the constructor and used by every forwarding method below.
     */
    final TeemoContext mTeemoContext;

    AbsClient(Teemo.Config config) {
        // Only a holder that already carries an agent blocks construction; a holder without an
        // agent is replaced.
        if (TEEMO_HOLDER != null && TEEMO_HOLDER.getTeemoAgent() != null) {
            throw new UnsupportedOperationException("Teemo should be initialized for once only.");
        }

        // Registration happens before mTeemoContext is assigned, so this client is handed to the
        // holder while its context is still being built.
        TEEMO_HOLDER = config.mTeemoHolder;
        TEEMO_HOLDER.setTeemoAgent(this);

        TeemoLog.setLevel(config.mLogConsoleLevel.mLevel, config.mLogFileLevel.mLevel);

        // Null unless the SD-card file exists and parses; the builder receives the value either
        // way.
        Map<String, String> testConfig = tryLoadTestConfig(config);

        TeemoContext.Builder builder = new TeemoContext.Builder(config.mApplication, config.mTeemoHolder)
                .setTestConfig(testConfig)
                .setDefaultNetworkSwitcher(config.mDefaultNetworkSwitcher)
                .setInitializer(this)
                .setGidProvider(GidHelper.getGidProvider())
                .setGidChangedCallback(buildGidChangedCallback(config.mGidChangedListener))
                .setEventTracker(new EventCollector())
                .setPageTracker(new PageCollector())
                .setActivityParamCollector(new ActivityPageCollector(config.mActivityPageRecordTag))
                .setActivityTask(new ActivityTask())
                .setActivityPageInscriber(new ActivityPageInscriber())
                .setEnableAutoFetchLocation(config.mAllowAutoFetchLocation)
                .setPrivacyControll(config.privacyControls)
                .setSensitiveDataControl(config.sensitiveDataControl);

        // The subclass hook runs before setup(), so any changes it makes to the builder take
        // effect in the resulting context.
        onBuild(builder);

        mTeemoContext = builder.setup();

        // Receives the finished context; mTeemoContext is already set at this point.
        onBuildAfter(mTeemoContext);

        // Initial app params are written only from the main process, as decided by the subclass's
        // isMainProcess().
        if (config.mAppGlobalParams != null && isMainProcess()) {
            putAppGlobalParams(config.mAppGlobalParams);
        }

        config.mApplication.registerActivityLifecycleCallbacks(mTeemoContext.getActivityLifecycleCallbacks());

        setupSessionListener(config.mSessionListener);

        // Replaces the default uncaught-exception handler for the whole runtime, which is used for
        // threads that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    @Override
    public void onInitialized(TeemoContext context) {
        // do nothing.
    }

    @Override
    public void onKillProcess() {
        UncaughtExceptionHandler.pushCrash(mTeemoContext, null);
    }

    /**
     * Returns the registered client, first filling an empty holder from EventContentProvider's
     * instance; throws with setup instructions when neither source yields an agent.
     */
    static final SetupClient getAgent() {
        if (TEEMO_HOLDER == null && EventContentProvider.gInstance != null) {
            // The cast requires the provider's holder to be an ITeemoHolder; any other type throws
            // ClassCastException.
            TEEMO_HOLDER = (ITeemoHolder) EventContentProvider.gInstance.teemoContextHolder;
        }
        if (TEEMO_HOLDER != null && TEEMO_HOLDER.getTeemoAgent() != null) {
            return TEEMO_HOLDER.getTeemoAgent();
        }
        throw new UnsupportedOperationException(EXCEPTION_MSG);
    }

    @MainProcess
    @Override
    public void switchOn(boolean permanent, Switcher... switchers) {
        // do nothing.
    }

    @MainProcess
    @Override
    public void switchOff(boolean permanent, Switcher... switchers) {
        // do nothing.
    }

    @Override
    public boolean isSwitchOn(Switcher switcher) {
        return mTeemoContext.isSwitchOn(switcher);
    }


    @Override
    public String getGid() {
        // Asks the gid provider for the current record on every call, telling it whether this is
        // the main process; getId and getStatus each make their own request.
        return mTeemoContext.getGidProvider().get(mTeemoContext, isMainProcess()).getId();
    }

    @Override
    public int getGidStatus() {
        return mTeemoContext.getGidProvider().get(mTeemoContext, isMainProcess()).getStatus();
    }

    @Override
    public void setUserId(String uid) {
        // This setter and the four below each store under one fixed key (uid, channel, ads,
        // location, ab) in the shared global params.
        EventStoreManager.addTeemoGlobalParams(mTeemoContext.getContext(),
                "uid", uid);
    }

    @Override
    public void setChannel(String channel) {
        EventStoreManager.addTeemoGlobalParams(mTeemoContext.getContext(),
                "channel", channel);
    }

    @Override
    public void setAdvertising(String advertisingId) {
        EventStoreManager.addTeemoGlobalParams(mTeemoContext.getContext(),
                "ads", advertisingId);
        // The advertising id also goes to GidHelper, in addition to the global param.
        GidHelper.setAdvertisingId(advertisingId);
    }

    @Override
    public void setLocation(double latitude, double longitude) {
        // LocationEntity formats both coordinates into one string value.
        String toString = LocationEntity.toString(latitude, longitude);
        EventStoreManager.addTeemoGlobalParams(mTeemoContext.getContext(),
                "location", toString);
    }

    @Override
    @Deprecated
    public void setAbCodes(String abCodes) {
        EventStoreManager.addTeemoGlobalParams(mTeemoContext.getContext(),
                "ab", abCodes);
    }

    @Override
    public void putAppGlobalParams(HashMap<String, String> params) {
        // Collects everything into one ContentValues so all params reach EventStoreManager in a
        // single update.
        ContentValues cv = new ContentValues();
        String key, value;
        String temp = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            // A null value is replaced by temp, so the key is kept instead of being dropped.
            if (value == null) {
                value = temp;
            }
            // Null or empty keys are skipped; if every key is skipped, the update still runs with
            // an empty ContentValues.
            if (!TextUtils.isEmpty(key)) {
                cv.put(key, value);
            }
        }
        EventStoreManager.updateAppGlobalParams(mTeemoContext.getContext(), cv);
    }

    @Override
    public void deleteGlobalParams(String[] keys) {
        EventStoreManager.deleteAppGlobalParams(mTeemoContext.getContext(), keys);
    }

    @Override
    public void setGeoLocationInfo(GeoLocationInfo info) {
        EventStoreManager.setGeoLocationInfo(mTeemoContext.getContext(), info);
    }

    @Override
    public void setAllPrivacyControlls(boolean isClose) {
        mTeemoContext.setAllPrivacyControlls(isClose);
    }

    @Override
    public void setPrivacyControl(PrivacyControl key, boolean isClose) {
        mTeemoContext.setPrivacyControll(key, isClose);
    }

    @Override
    public void setStartSource(Uri startSource) {
        // do nothing.
    }

    @MainProcess
    @Override
    public void setStartSource(String type, String label, String subLabel, String extra) {
        // do nothing.
    }

    /**
     * 手动触发事件有效回传
     *
     * @param event 事件
     */
    @Override
    public void trackEvent(Event event) {
        // The context may hold no event tracker, and the event is then dropped silently; the page
        // methods below behave the same way.
        EventTracker eventTracker = mTeemoContext.getEventTracker();
        if (eventTracker == null) {
            return;
        }
        eventTracker.track(event);
    }

    /**
     * 手动触发页面开始
     *
     * @param pageName 页面名称
     */
    @Override
    public void trackPageStart(String pageName, EventParam.Param... params) {
        PageTracker pageTracker = mTeemoContext.getPageTracker();
        if (pageTracker == null) {
            return;
        }

        pageTracker.trackPageStart(pageName, params);
    }

    /**
     * 手动触发页面结束
     *
     * @param pageName 页面名称
     */
    @Override
    public void trackPageStop(String pageName, EventParam.Param... params) {
        PageTracker pageTracker = mTeemoContext.getPageTracker();
        if (pageTracker == null) {
            return;
        }

        pageTracker.trackPageStop(pageName, params);
    }

    private static Map<String, String> tryLoadTestConfig(Teemo.Config config) {
        Map<String, String> result = null;
        // With no SD-card directory there is no test config, and debug mode stays as it was.
        final String configPath = Constants.Lazy.getSdCardDir();
        if (configPath == null) {
            return result;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(configPath)
                .append(File.separator)
                .append("AnalyticsConfig.xml");


        File xmlFile = new File(builder.toString());
        if (!xmlFile.exists()) {
            return result;
        }
        // The file's presence alone turns on debug mode, even if parsing fails afterwards.
        Constants.IN_DEBUG = true;
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(xmlFile));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            result = new HashMap<>(16);
            int eventType = parser.getEventType();
            // Walks every parser event. Only start tags with at least one attribute produce an
            // entry, keyed by the first attribute's value and holding the tag's text. For example,
            // <item name="k">v</item> stores k -> v.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    eventType = parser.next();
                    continue;
                }
                if (parser.getAttributeCount() <= 0) {
                    eventType = parser.next();
                    continue;
                }
                // nextText() leaves the parser on the end tag, so next() moves past it. A tag with
                // child elements makes nextText() throw, which discards the whole map. Repeated
                // keys keep the last value.
                result.put(parser.getAttributeValue(0), parser.nextText());
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or I/O error yields null rather than a partial map.
            result = null;
        } finally {
            IoUtil.close(is);
        }

        return result;

    }

    @MainProcess
    Gid.GidChangedCallback buildGidChangedCallback(final GidChangedListener listener) {
        // The base class supplies no callback, so the listener has no effect unless a subclass
        // overrides this.
        return null;
    }

    abstract void onBuild(TeemoContext.Builder builder);

    abstract void onBuildAfter(TeemoContext context);

    protected abstract boolean isMainProcess();

    /**
     * Empty by default; a subclass overrides it to use the listener.
     */
    void setupSessionListener(SessionListener sessionListener) {
    }

    @Override
    public void presetAutoEventParams(final String event, final EventParam.Param... params) {
        // Only app_start and app_end accept presets, and a null or empty param list is ignored.
        if (params == null || params.length == 0) {
            return;
        }
        if (!"app_start".equals(event) && !"app_end".equals(event)) {
            return;
        }
        // The insert runs on the job scheduler, so this method returns before the params are
        // stored, and failures only show up in the log.
        JobEngine.scheduler().post(new Runnable() {
            @Override
            public void run() {
                // The key joins this process's id with ":0", so pid 1234 gives "1234:0"; the event
                // name travels as a separate query parameter.
                Uri uri = Uri.parse(TaskConstants.getProviderUri(TeemoContext.instance().getContext(),
                        "setAutoEventParams")).buildUpon()
                        .appendQueryParameter("key", android.os.Process.myPid() + ":0")
                        .appendQueryParameter("event", event).
                                build();
                ContentValues values = new ContentValues();
                for (EventParam.Param param : params) {
                    // Params with a null or empty key or value are left out; the insert still runs
                    // if none remain.
                    if (param != null && !TextUtils.isEmpty(param.mKey) && !TextUtils.isEmpty(param.mValue)) {
                        values.put(param.mKey, param.mValue);
                    }
                }
                ContentResolver resolver = TeemoContext.instance().getContext().getContentResolver();

                Uri result = null;
                // Exceptions from the provider are printed and leave result null, which is then
                // logged as a failure.
                try {
                    result = resolver.insert(uri, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result == null) {
                    TeemoLog.e("AbsClient", "presetAutoEventParams failed:" + event);
                }
            }
        });
    }
}
