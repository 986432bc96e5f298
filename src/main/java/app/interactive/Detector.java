package app.interactive;

import java.util.List;

/** Base class to detect interactive object */
public abstract class Detector {

	/**
	 * Fixed at construction and readable by callers.
	 */
	public final InteractiveObject.ObjectType type;

	protected Detector(InteractiveObject.ObjectType type) {
		this.type = type;
	}

	/** computes/detects object and returns them */
	public abstract List<InteractiveObject> detect(int[][] imeage, List<InteractiveObject> prevObjects);


}
