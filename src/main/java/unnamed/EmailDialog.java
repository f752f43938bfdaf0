/*
 * Dialog fragment with one email-typed text field and OK/Cancel buttons. setListener must be
 * called before the dialog starts, because OK calls the listener without a null check. The OK
 * handler is installed in onStart in place of the builder's default, so OK no longer closes the
 * dialog; Cancel keeps the default and closes without calling the listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import print.io.R;

/**
 * Asks for an email address. OK hands the address to the listener and leaves the dialog open: the listener
 * dismisses it once the address is accepted.
 */
public class EmailDialog extends DialogFragment {

    public interface Listener {
        void onEmailEntered(String address);
    }

    private Listener listener;

    private EditText emailText;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        emailText = new EditText(getActivity());
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailText.setHint(R.string.email_hint);
        // The null OK listener only creates the button; its real handler is set in onStart.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.email_title).setView(emailText)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        // AlertDialog.getButton works only after the dialog has been shown, which super.onStart
        // does, so the handler goes in after it.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is handed over unchecked; PioUtils.isValidEmail can check it.
                listener.onEmailEntered(emailText.getText().toString().trim());
            }
        });
    }
}
