/*
 * Holds three free-text device labels and turns them into a JSON object keyed "name", "platform"
 * and "app".
 */
package org.zalvotix.libresync.auth

import org.json.JSONObject

/** Free-text labels describing this device: its name, platform and app. */
data class DeviceInfo(
    val name: String,
    val platform: String,
    val app: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("name", name)
        .put("platform", platform)
        .put("app", app)
}
