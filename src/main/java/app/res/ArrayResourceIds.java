/*
 * Exposes array resource ids from the generated R class as constants of app.res; each field holds
 * the id of the like-named R.array entry.
 */
package app.res;

import de.inFrankenNews.news.R;

/**
 * Array resources of the app.
 */
public final class ArrayResourceIds {
    public static final int additionalLicencesFullText = R.array.additionalLicencesFullText;
    public static final int additionalLicencesName = R.array.additionalLicencesName;
    public static final int dsSourceDeviceDef = R.array.dsSourceDeviceDef;
    public static final int licencesFullText = R.array.licencesFullText;
    public static final int licencesName = R.array.licencesName;
}
