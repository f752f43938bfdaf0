package unnamed;

/**
 * The yes/no dialog of {@link Dialogs}.
 */
public final class ConfirmDialog {

    private ConfirmDialog() {
    }

    /**
     * Hears whether the question was accepted.
     */
    public interface Listener {
        void onResult(boolean accepted);
    }
}
