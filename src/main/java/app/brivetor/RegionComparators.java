/*
 * Provides a shared comparator that orders issue groups by name with the default-locale Collator,
 * which ranks strings by the locale's language rules instead of raw character codes.
 */
package app.brivetor;


import java.text.Collator;
import java.util.Comparator;

public class RegionComparators {

    /**
     * MixedItemComparators reads this field at every comparison, so mixed issue lists follow
     * whatever comparator the field holds.
     */
    public static Comparator<IssueGroup> byName = new Comparator<IssueGroup>() {
        public int compare(IssueGroup region1, IssueGroup region2) {
            // A fresh Collator is fetched on every comparison, so a change of default locale
            // applies from the next sort. A null group throws NullPointerException.
            return Collator.getInstance().compare(region1.getName(), region2.getName());
        }
    };

    static {
        // by release date of the latest issue, newest first
        new Comparator<IssueGroup>() {
            public int compare(IssueGroup region1, IssueGroup region2) {
                if (region1 != null && region1.getCurrentIssue() != null) {
                    if (region2 != null && region2.getCurrentIssue() != null) {
                        int dc = region2.getCurrentIssue().getReleaseDate().compareTo(region1.getCurrentIssue().getReleaseDate());
                        if (dc == 0) {
                            return byName.compare(region1, region2);
                        }
                        return dc;
                    }
                    return -1;
                }
                return 1;
            }

        };

        // by custom sort order
        new Comparator<IssueGroup>() {
            public int compare(IssueGroup region1, IssueGroup region2) {
                int dc = region1.getSortOrder() - region2.getSortOrder();
                if (dc == 0) {
                    return byName.compare(region1, region2);
                }
                return dc;

            }
        };

        // by display name in the default locale
        new Comparator<IssueGroup>() {
            public int compare(IssueGroup region1, IssueGroup region2) {
                Collator c = Collator.getInstance();
                return c.compare(region1.getDisplayName(), region2.getDisplayName());
            }
        };
    }
}
