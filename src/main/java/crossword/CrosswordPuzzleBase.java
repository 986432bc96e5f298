package crossword;

import app.interactive.DetectionSettings;
import app.interactive.Detector;

/**
 * Abstract base that passes detection settings straight to Detector.
 */
public abstract class CrosswordPuzzleBase extends Detector {
    public CrosswordPuzzleBase(DetectionSettings settings) {
        super(settings);
    }
}
