/*
 * A PartyPreferences object that adds no settings or overrides of its own.
 */
package com.elletia.camera.preference.photo

object PartyChildPreferences : PartyPreferences()
