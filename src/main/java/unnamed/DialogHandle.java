package unnamed;

import android.app.AlertDialog;

/**
 * Stands for a dialog that {@link Dialogs} shows; the dialog is set once it is on screen.
 */
public class DialogHandle {

    volatile AlertDialog dialog;
}
