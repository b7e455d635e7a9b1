/*
 * Reads a hero entry from JSON; missing keys yield empty strings or zero, and relatedTile starts
 * null.
 */
package com.sollavo.core.models.section

import com.sollavo.core.models.TileModel
import org.json.JSONObject

class HeroItem(json: JSONObject) {
    var relatedTile: TileModel? = null
    var url: String = json.optString("hero_url")
    var openList: String = json.optString("list")
    var delay: Int = json.optInt("delay")
}
