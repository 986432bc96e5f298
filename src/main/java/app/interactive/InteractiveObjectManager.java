package app.interactive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crossword.CrosswordGrid;

/** Manager for all interactive objects. Creates from pixel data, loads from/saves to json */
public class InteractiveObjectManager {

	/** all known detectors */
	protected Detector[] detectors;

	public InteractiveObjectManager(Detector... detectors) {
		this.detectors = detectors;
	}

	/** Runs all detector and returns all objects found in that page */
	public List<InteractiveObject> detectAll(int[][] image) {
		// A manager with no detectors is a configuration error, not an empty result.
		if (detectors == null || detectors.length == 0) throw new IllegalStateException("Not configured for InteractiveObject detection");
		List<InteractiveObject> res = new ArrayList<InteractiveObject>();
		for (int i = 0; i < detectors.length; i++) {
			// Detectors run in order. Each gets the list returned by the previous one and replaces
			// it, so it may keep or drop earlier results.
			res = detectors[i].detect(image, res);
		}
		return res;
	}

	/** parses an InteractiveObject from json */
	public InteractiveObject parseObject(JSONObject json) throws JSONException {
		// A missing type reads as empty and so parses as BOX.
		InteractiveObject.ObjectType type = InteractiveObject.typeFromString(json.optString("type", ""));
		switch (type) {
			case CROSSWORD:
				return new CrosswordGrid(json);
			case BOX:
			default:
				return new BoxObject(json);
		}
	}

	/** parses objects from json */
	public List<InteractiveObject> parseArray(JSONArray arr) {
		// One bad entry discards the whole array and yields an empty list.
		try {
			List<InteractiveObject> res = new ArrayList<InteractiveObject>();
			for (int i = 0; i < arr.length(); i++) {
				res.add(parseObject(arr.getJSONObject(i)));
			}
			return res;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return new ArrayList<InteractiveObject>();
	}
}
