package app.auth;

import java.util.AbstractMap;
import java.util.Hashtable;

import org.json.simple.parser.JSONParser;

import org.json.simple.JSONObject;

/**
 *This class parses the json response to obtain the server message and the server return code inside a Map similar to the FIM7 parsing result.
 *It is also in charge of extracting the secure channel request message.
 */
final class JsonResponseParser {

	/**
	 * Returns a map with RETCODE, an optional MESSAGE and an optional SECURE_CHANNEL_MESSAGE,
	 * shaped like the key=value parser result.
	 */
	@SuppressWarnings("unchecked")
	static Hashtable<String, Object> parseJsonResponse(String jsonMsg) {
try {
		Hashtable<String, Object> returnedMap = new Hashtable<String, Object>();
		JSONParser reader = new JSONParser();
		JSONObject jsonObject = (JSONObject)reader.parse(jsonMsg);
		
		// Requires resultCodes.returnCode; when it is absent, the exception is caught and null is
		// returned.
		returnedMap.put("RETCODE", ((JSONObject)jsonObject.get("resultCodes")).get("returnCode").toString());
		if(((JSONObject)jsonObject.get("resultCodes")).get("errorMessage")!=null) {
			returnedMap.put("MESSAGE", ((JSONObject)jsonObject.get("resultCodes")).get("errorMessage").toString());
		}
		
		JSONObject result = ((JSONObject)jsonObject.get("result"));
		if(result!=null && result.get("requestMessage") != null) {
			returnedMap.put("SECURE_CHANNEL_MESSAGE", result.get("requestMessage"));
		}
		return returnedMap;
} catch (Exception x) {
	// Any parse or structure error yields null instead of an exception.
	return null;
}
	}
}
