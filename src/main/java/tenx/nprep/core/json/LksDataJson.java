package tenx.nprep.core.json;

import org.json.JSONObject;

/**
 * Last-known-state data of a ZooKeeper node: text that must parse as a JSON object.
 */
public class LksDataJson {

	private final JSONObject _json;

	public LksDataJson(String json, String appName) {
		_json = new JSONObject(json);
	}

	public String asString() {
		return _json.toString();
	}
}
