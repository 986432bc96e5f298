/*
 * A JSONObject holding tuning values for interactive object detection; createDefault fills a fixed
 * set of float and int entries for start cells, next cells, scan points and division, and returns
 * null instead of a partly filled object if any put throws.
 */
package app.interactive;

import org.json.JSONObject;

public class DetectionSettings extends JSONObject {

	protected DetectionSettings() {
		super();
	}

	public static DetectionSettings createDefault() {
		try {
			DetectionSettings res = new DetectionSettings();
			res.put("minBoxWidth", 0.01f);
			
			res.put("scanRadius", 0.05f);
			
			res.put("startCellMinBgMainColorCoverage", 0.15f);
			res.put("startCellMinBgColorTotalCoverage", 0.7f);
			res.put("startCellMinStepBgCoverage", 0.9f);
			res.put("startCellMinTotalBgCoverage", 0.98f);
			res.put("startCellMainBgColorTolerance", 50);

			res.put("nextCellMinBgMainColorCoverage", 0.15f);
			res.put("nextCellMinBgColorTotalCoverage", 0.7f);
			res.put("nextCellMinStepBgCoverage", 0.8f);
			res.put("nextCellMinTotalBgCoverage", 0.9f);
			res.put("nextCellMainBgColorTolerance", 50);

			res.put("numScanPointsHorizontal", 30);
			res.put("numScanPointsVertical", 40);
			res.put("divide", 10);
			
			return res;
		} catch (Throwable e) {}
		return null;
	}
}
