/*
 * An immutable analytics event made of a category, action, label and numeric value; its only
 * output is the " / "-joined string from toString, such as "a / b / c / 5".
 */
package unnamed;

/**
 * A user action reported to analytics.
 */
public class AnalyticsEvent {

    private final String category, action, label;
    private final long value;

    public AnalyticsEvent(String category, String action, String label, long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return category + " / " + action + " / " + label + " / " + value;
    }
}
