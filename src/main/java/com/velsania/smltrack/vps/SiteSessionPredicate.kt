package com.velsania.smltrack.vps

import org.json.JSONObject

/** Bar timeline berupa site kantor. */
val SiteSessionPredicate: (JSONObject) -> Boolean = { item ->
    item.optString("type") == "site" && WorkTimeCalculator.isKantor(item.optString("name"))
}
