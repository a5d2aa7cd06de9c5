// Stand-in for the Teemo analytics SDK's entry point (com.renvozo.library.analytics), which can't be
// had here: it collects nothing; each switch turned on is written to the log under the tag "Teemo".
package com.renvozo.library.analytics;

import android.util.Log;
import com.renvozo.library.analytics.sdk.content.Switcher;

public final class Teemo {
    private Teemo() {
    }

    public static void switchOn(Switcher... switchers) {
        for (Switcher switcher : switchers) {
            Log.i("Teemo", "switch on " + switcher);
        }
    }
}
