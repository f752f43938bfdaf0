package unnamed;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here: screens and events go to the log.
 */
public class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private final Logger logger = new Logger(AnalyticsTracker.class);

    public static AnalyticsTracker getInstance(Context context) {
        return instance;
    }

    public void trackScreen(String screen) {
        logger.info("Screen: " + screen);
    }

    public void trackEvent(AnalyticsEvent event) {
        logger.info("Event: " + event);
    }
}
