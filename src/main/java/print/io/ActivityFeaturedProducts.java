package print.io;

/**
 * The featured products screen; only its start belongs to these screens.
 */
public class ActivityFeaturedProducts extends ActivitySideMenu {
}
