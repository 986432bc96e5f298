package crossword;

import app.interactive.DetectionSettings;
import app.interactive.Detector;
import app.interactive.InteractiveObject;

/**
 * Abstract base of crossword detectors; keeps the detection settings for its subclasses.
 */
public abstract class CrosswordPuzzleBase extends Detector {
    protected final DetectionSettings settings;

    public CrosswordPuzzleBase(DetectionSettings settings) {
        super(InteractiveObject.ObjectType.CROSSWORD);
        this.settings = settings;
    }
}
