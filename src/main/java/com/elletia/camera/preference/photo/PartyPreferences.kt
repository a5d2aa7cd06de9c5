/*
 * Base for the party modes. Its entries use the fixed module name "PartyPreferences" rather than
 * each subclass's own, so every party subclass gets entries under the same module name and keys.
 * The guide flag starts true.
 */
package com.elletia.camera.preference.photo

import com.elletia.camera.preference.Preferences

abstract class PartyPreferences : PhotoPreferences() {

    val isGuideEnabled = Preferences.BooleanPreference("PartyPreferences", "key_is_guide_enabled", true)

    private val filterData = Preferences.StringPreference("PartyPreferences", "key_filter_data")
    private val makeupData = Preferences.StringPreference("PartyPreferences", "key_makeup_data")

}
