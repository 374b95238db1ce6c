/*
 * Shared SDK constants: a package prefix, five supported language codes, the current-quest
 * endpoint path and two version strings.
 */
package com.calteria.auth.util

interface Constants {
    companion object {
        const val PACKAGE_NAME_PREFIX = "com.calteria.android.auth"
        val SUPPORTED_LANGUAGES = listOf(
            "en",
            "fr",
            "zh",
            "ja",
            "es"
        )

        const val QUEST_ENDPOINT = "/api/v1/quests/current"

        const val API_MIN_VERSION = "1.0"
        const val X_SDK_VERSION = "1.1"
    }

}
