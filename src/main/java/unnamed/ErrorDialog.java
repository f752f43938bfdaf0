package unnamed;

/**
 * The error dialog of {@link Dialogs}.
 */
public final class ErrorDialog {

    private ErrorDialog() {
    }

    /**
     * Hears whether the error was acknowledged with OK.
     */
    public interface Listener {
        void onDismissed(boolean accepted);
    }
}
