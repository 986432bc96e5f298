/*
 * Sorts a mixed list of issues and document histories by the name of each entry's issue group.
 */
package app.brivetor;

import java.util.Comparator;

public class MixedItemComparators {

    public static final Comparator<Object> ITEM_ORDER = new Comparator<Object>() {

        // each argument is either an Issue or a DocumentHistory
        public int compare(Object iOrDh1, Object iOrDh2) {

            // Anything that is not an Issue is cast to DocumentHistory and replaced by its current
            // issue. Any other type throws ClassCastException.
            Issue i1 = (iOrDh1 instanceof Issue ? (Issue) iOrDh1 : ((DocumentHistory) iOrDh1).getCurrent());
            Issue i2 = (iOrDh2 instanceof Issue ? (Issue) iOrDh2 : ((DocumentHistory) iOrDh2).getCurrent());

            return RegionComparators.byName.compare(i1.getGroup(), i2.getGroup());

        }

    };
}
