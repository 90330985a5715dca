/*
 * Declares a method-less interface with one implementation that exposes a SharedPreferences
 * instance.
 */
package com.veltavia.sdk.v2.store;

import android.content.SharedPreferences;

public interface PreferencesSource {

    /** Holds a SharedPreferences instance. */
    final class SharedPreferencesStore implements PreferencesSource {
        /**
         * Stored as given, with no null check.
         */
        public final SharedPreferences prefs;

        public SharedPreferencesStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }
    }
}
