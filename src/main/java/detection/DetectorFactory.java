package detection;

import app.interactive.DetectionSettings;
import app.interactive.Detector;

/**
 * Builds the detectors that find interactive objects in page images, configured by the given
 * detection settings. The app ships no detector implementation, so the set is empty and pages
 * rely on the object files that come with the issue.
 */
public class DetectorFactory {

    protected final DetectionSettings settings;

    public DetectorFactory(DetectionSettings settings) {
        this.settings = settings;
    }

    public Detector[] createDetectors() {
        return new Detector[0];
    }
}
