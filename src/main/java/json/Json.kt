/*
 * JvmName makes Java see these extensions as static methods of JsonExtensions, taking the object
 * as the first argument. The aliases add no behaviour, so Kotlin and Java code share the same
 * org.json objects.
 */
@file:JvmName("JsonExtensions")

package json

// The app's JSON types are Android's org.json types; these names and members are the ones its files
// call them by.
typealias JsonObject2 = org.json.JSONObject
typealias JsonObject = org.json.JSONObject
typealias JsonArray = org.json.JSONArray
typealias JsonException = org.json.JSONException

/**
 * put returns the same object, so calls chain.
 */
fun JsonObject2.putBoolean(key: String, value: Boolean): JsonObject2 = put(key, value)
fun JsonObject2.putInt(key: String, value: Int): JsonObject2 = put(key, value)
fun JsonObject2.putLong(key: String, value: Long): JsonObject2 = put(key, value)
fun JsonObject2.putDouble(key: String, value: Double): JsonObject2 = put(key, value)
/**
 * A null value removes the key instead of storing null; the same holds for putValue.
 */
fun JsonObject2.putString(key: String, value: String?): JsonObject2 = put(key, value)
fun JsonObject2.putValue(key: String, value: Any?): JsonObject2 = put(key, value)
/**
 * Throws JsonException when the key is missing or isn't an object; the array getters below behave
 * the same way.
 */
fun JsonObject2.getJsonObject(key: String): JsonObject2 = getJSONObject(key)
fun JsonObject2.getJsonArray(key: String): JsonArray = getJSONArray(key)
fun JsonObject2.hasKey(key: String): Boolean = has(key)
fun JsonObject2.containsKey(key: String): Boolean = has(key)

fun JsonArray.add(value: Any?): JsonArray = put(value)
fun JsonArray.getObject(index: Int): JsonObject2 = getJSONObject(index)
fun JsonArray.getJsonObject(index: Int): JsonObject2 = getJSONObject(index)
fun JsonArray.getArray(index: Int): JsonArray = getJSONArray(index)
