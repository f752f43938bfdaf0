package print.io;

/**
 * The shopping cart screen; only its start belongs to these screens.
 */
public class ActivityShoppingCart extends ActivitySideMenu {
}
