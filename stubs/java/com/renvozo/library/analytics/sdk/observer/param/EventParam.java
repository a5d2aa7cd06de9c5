// Stand-in for the Teemo analytics SDK's EventParam (com.renvozo.library.analytics), which can't be
// had here: the app builds its event parameters as EventParam.Param(key, value); the value may be null.
package com.renvozo.library.analytics.sdk.observer.param;

public class EventParam {
    public static class Param {
        public final String mKey;
        public final String mValue;

        public Param(String key, String value) {
            mKey = key;
            mValue = value;
        }
    }
}
