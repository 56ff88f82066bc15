/*
 * Looks up a skin string by key and normalizes the casing of a few words, falling back to the key
 * itself when no string exists.
 */
package com.galsaza.utils

import android.annotation.SuppressLint
import com.zalsabex.SkinStrings

object WifiLabelUtils {
    @JvmStatic
    @SuppressLint("DefaultLocale")
    fun normalizeWifiLabel(key: String): String {
        val rawValue = SkinStrings.getString(key)
        if (rawValue.isNullOrEmpty()) {
            return key
        }
        // With ignoreCase, " On " becomes " on " and "WI-FI" becomes "Wi-Fi".
        return rawValue.replace(" on ", " on ", true)
            .replace(" of ", " of ", true)
            .replace(" with ", " with ", true)
            .replace("wi-fi", "Wi-Fi", true)
    }
}
