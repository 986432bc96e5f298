/*
 * Supplies comparators for sorting issues. DEFAULT_ORDER chains three public comparators: newest
 * release date first, then the name of the issue group's root group, then group priority and group
 * name. Each later comparator is consulted only when the earlier ones tie.
 */
package app.brivetor;


import java.text.Collator;
import java.util.Comparator;

public class ItemComparators {

    /**
     * Refers to byDate, byRegionName and byPriority, which are declared further down. This works
     * because compare reads those fields when it runs, after class initialisation has assigned
     * them, not when this object is built.
     */
    public static final Comparator<Issue> DEFAULT_ORDER = new Comparator<Issue>() {

        public int compare(Issue item1, Issue item2) {
            int dc = byDate.compare(item1, item2);
            if (dc == 0) {
                dc = byRegionName.compare(item1, item2);
            }
            if (dc == 0) {
                dc = byPriority.compare(item1, item2);
            }
            return dc;
        }
    };

    static {
        // by issue name
        new Comparator<Issue>() {
            public int compare(Issue item1, Issue item2) {
                return Collator.getInstance().compare(item1.getName(), item2.getName());
            }
        };

        // by id
        new Comparator<Issue>() {
            public int compare(Issue item1, Issue item2) {
                return item1.id - item2.id;
            }
        };
    }

    public static Comparator<Issue> byRegionName = new Comparator<Issue>() {
        public int compare(Issue item1, Issue item2) {
            // Collator.getInstance() follows the default locale, so the order uses that locale's
            // text rules and can differ between devices.
            return Collator.getInstance().compare(item1.getGroup().getRootGroup().getName(), item2.getGroup().getRootGroup().getName());
        }
    };


    public static Comparator<Issue> byPriority = new Comparator<Issue>() {
        public int compare(Issue item1, Issue item2) {

            // A group with non-negative priority sorts after one with negative priority; for
            // example, priorities 2 and -1 give 1. When both are on the same side of zero, the
            // group names decide and the numbers themselves are never compared.
            if (item1.getGroup().getPriority() >= 0 && item2.getGroup().getPriority() < 0) {
                return 1;
            }

            if (item2.getGroup().getPriority() >= 0 && item1.getGroup().getPriority() < 0) {
                return -1;
            }

            return Collator.getInstance().compare(item1.getGroup().getName(), item2.getGroup().getName());

        }
    };

    public static Comparator<Issue> byDate = new Comparator<Issue>() {
        public int compare(Issue item1, Issue item2) {
            // The arguments are swapped so that later release dates sort first.
            return item2.getReleaseDate().compareTo(item1.getReleaseDate());

        }
    };

    static {
        // by group name
        new Comparator<Issue>() {
            public int compare(Issue item1, Issue item2) {
                return Collator.getInstance().compare(item1.getGroup().getName(), item2.getGroup().getName());
            }
        };

        // by group name, then by date
        new Comparator<Issue>() {
            Collator c = Collator.getInstance();
            public int compare(Issue item1, Issue item2) {
                int dc1 = c.compare(item1.getGroup().getName(), item2.getGroup().getName());
                if (dc1 == 0) {
                    return byDate.compare(item1, item2);
                }
                return dc1;
            }
        };
    }
}
