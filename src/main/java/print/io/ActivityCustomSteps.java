package print.io;

/**
 * The screen of products made in custom steps; only its start belongs to these screens.
 */
public class ActivityCustomSteps extends ActivitySideMenu {
}
