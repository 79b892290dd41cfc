/*
 * Converts between React Native maps and org.json: JavaScript maps pass through plain Maps and
 * Lists into JSON, and JSON text comes back as Bundles that are turned into WritableMaps.
 */
package converter

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

object PaymentJsonConverter {
  // From JavaScript, nested maps and arrays come as Maps and Lists.
  fun toJsonObject(map: ReadableMap) = toJson(map.toHashMap()) as JSONObject

  /**
   * Numbers, strings and booleans pass through unchanged, and put at length() appends, so list
   * order is kept.
   */
  private fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key as String, toJson(item)) } }
    is List<*> -> JSONArray().apply { value.forEach { put(length(), toJson(it)) } }
    else -> value
  }

  fun toWritableMap(json: String) = Arguments.fromBundle(fromJson(JSONObject(json)) as Bundle)

  private fun fromJson(value: Any): Any? = when (value) {
    is JSONObject -> Bundle().apply {
      for (key in value.keys()) when (val item = fromJson(value.get(key))) {
        is Bundle -> putBundle(key, item)
        else -> putSerializable(key, item as Serializable?)
      }
    }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    // JSON null becomes null, which is stored with putSerializable, while arrays become Lists.
    JSONObject.NULL -> null
    else -> value
  }
}
