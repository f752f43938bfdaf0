package print.io;

/**
 * The payment screen; only its start belongs to these screens.
 */
public class ActivityPaymentMethod extends ActivitySideMenu {
}
