/*
 * Builds the JSON message the app sends, which wraps a typed payload with fixed client fields. The
 * caller sets the type, token and pro flag at construction and can adjust the other fields before
 * serializing. toJson writes every field under the short keys declared in the companion object,
 * and toJsonString turns that object into the text form.
 */
package rils.apps.touchportal.Message

import org.json.JSONObject

class MessageEnvelope(
    var type: String,
    var accessToken: String,
    var upgradePro: Boolean
) {
    var upgradeSliders = false
    var upgradeMulti = false
    var appcode: String? = 83.toString()
    var data = JSONObject()

    /**
     * Both resolutions stay -1 unless the caller sets them, and are sent as they stand.
     */
    var resolutionX = -1
    var resolutionY = -1

    /**
     * Version, OS and orientation are written as constants, so only the remaining fields vary
     * between messages.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put(PARAM_VERSION, 1)
        o.put(PARAM_OS, "Android")
        o.put(PARAM_ORIENTATION, 0)
        o.put(PARAM_RESOLUTION_X, resolutionX)
        o.put(PARAM_RESOLUTION_Y, resolutionY)
        o.put(PARAM_APP_CODE, appcode)
        o.put(PARAM_TYPE, type)
        o.put(PARAM_ACCESS_TOKEN, accessToken)
        o.put(PARAM_UPGRADE_PRO, upgradePro)
        o.put(PARAM_UPGRADE_SLIDERS, upgradeSliders)
        o.put(PARAM_UPGRADE_MULTI, upgradeMulti)
        o.put(PARAM_DATA, data)
        return o
    }

    fun toJsonString(): String {
        return this.toJson().toString()
    }

    companion object {
        const val MESSAGE_TYPE_BUTTON_ACTION = "BTN"
        const val MESSAGE_TYPE_BUTTON_VALUE_ACTION = "VAL"
        const val MESSAGE_TYPE_BUTTON_DOWN_ACTION = "BTND"
        const val MESSAGE_TYPE_BUTTON_UP_ACTION = "BTNU"
        const val MESSAGE_TYPE_REQUEST_IMAGE = "IMG"
        const val MESSAGE_TYPE_REQUEST_PAGE = "PAGE"
        const val MESSAGE_TYPE_TEST_CONNECTION = "PING"

        val PARAM_VERSION = "v"
        val PARAM_APP_CODE = "pAC"
        val PARAM_DATA = "pD"
        val PARAM_UPGRADE_PRO = "pUP"
        val PARAM_UPGRADE_SLIDERS = "pUS"
        val PARAM_UPGRADE_MULTI = "pUM"
        val PARAM_ACCESS_TOKEN = "pAT"
        val PARAM_TYPE = "pT"
        val PARAM_OS = "pOS"
        val PARAM_ORIENTATION = "pSO"
        val PARAM_RESOLUTION_X = "pRX"
        val PARAM_RESOLUTION_Y = "pRY"
    }
}
