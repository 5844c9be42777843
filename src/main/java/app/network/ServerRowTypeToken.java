/*
 * Captures HashMap<String, Object> as a Gson type so a server row decodes into a map.
 */
package app.network;

import java.util.HashMap;

class ServerRowTypeToken extends com.google.gson.reflect.TypeToken<HashMap<String, Object>> {
}
