package callbacks

import org.json.JSONObject

/** The `(Int, JSONObject) -> Unit` reply lambda that the Java tasks hold, wrapped so Java can name its type. */
class ApiCallback(private val fn: (Int, JSONObject) -> Unit) : (Int, JSONObject) -> Unit {
    override fun invoke(code: Int, params: JSONObject) = fn(code, params)
}
