package print.io;

/**
 * The photo sources screen, where photos for a design are chosen; only its start belongs to these screens.
 */
public class ActivityImageUpload extends ActivitySideMenu {
}
