/*
 * Reads the warehouse web-app version and URI from a JSON response and appends fixed query
 * parameters to the URI. Both fields stay empty when there is no warehouse object.
 */
package ru.nornenix.warehouse.models

import com.google.gson.JsonElement

class WebAppUriResponse(jsonElement: JsonElement) {

    var warehouseVersion: String = ""
        private set

    var webAppUri: String = ""
        private set

    init {
        val warehouse = jsonElement.asJsonObject.get("warehouse")?.asJsonObject
        if(warehouse != null) {
            warehouseVersion = warehouse.get("web-app").asString
            webAppUri = warehouse.get("web-app-uri").asString + "?platform=android&a=wh-hybrid&v=1.6.4"
        }
    }
}
