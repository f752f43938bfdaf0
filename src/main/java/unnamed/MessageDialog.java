package unnamed;

/**
 * The message dialog of {@link Dialogs}.
 */
public final class MessageDialog {

    private MessageDialog() {
    }

    /**
     * Hears whether the message was cancelled rather than closed with OK.
     */
    public interface Listener {
        void onClosed(boolean canceled);
    }
}
