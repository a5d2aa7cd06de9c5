// Stand-in for the Teemo analytics SDK's Switcher (com.renvozo.library.analytics), which can't be had
// here: the collection switches the settings screen turns on.
package com.renvozo.library.analytics.sdk.content;

public enum Switcher {
    NETWORK,
    LOCATION
}
