package unnamed;

/**
 * The help dialog of {@link Dialogs}.
 */
public final class HelpDialog {

    private HelpDialog() {
    }

    /**
     * Hears whether the help was closed with OK, or that the help video was asked for.
     */
    public interface Listener {
        void onDismissed(boolean positive);

        void onWatchVideo();
    }
}
