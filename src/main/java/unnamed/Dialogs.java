/*
 * Shows alert dialogs with an OK button and, where asked, a negative and a neutral button, then
 * turns the button that closed each dialog into the call its typed listener expects. Every public
 * method ends in show, which builds and shows the dialog through PioUtils.runOnUiThread and
 * returns a DialogHandle at once. When called off the main thread the dialog is posted, so the
 * handle's dialog may still be null on return. Each answer is given from the dismiss listener, so
 * a button press and a cancel both reach the listener.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import print.io.R;

/**
 * Shows the screens' alert dialogs and reports the answer to their listener; callable from any thread.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Receives the button that closed a dialog (a DialogInterface.BUTTON_ value), or 0 when it was cancelled.
     */
    private interface Answer {
        void onAnswer(int button);
    }

    /**
     * The handle is not returned, so a caller of this method cannot dismiss the dialog later.
     */
    public static void showFetchError(Activity activity) {
        showError(activity, activity.getString(R.string.error_fetching_data));
    }

    public static DialogHandle showError(Activity activity, String message) {
        return showError(activity, message, null);
    }

    /**
     * The listener may be null; the answer is then dropped. Example: OK gives BUTTON_POSITIVE, so
     * onDismissed(true); back leaves the recorded button at 0, so onDismissed(false).
     */
    public static DialogHandle showError(Activity activity, String message, final ErrorDialog.Listener listener) {
        // No title and no extra buttons: only OK.
        return show(activity, null, message, 0, 0, new Answer() {
            @Override
            public void onAnswer(int button) {
                if (listener != null) {
                    listener.onDismissed(button == DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    public static DialogHandle showMessage(Activity activity, String message) {
        return showMessage(activity, message, null, null);
    }

    public static DialogHandle showMessage(Activity activity, String message, MessageDialog.Listener listener) {
        return showMessage(activity, message, null, listener);
    }

    /**
     * The listener hears whether the message was cancelled rather than closed with OK.
     */
    public static DialogHandle showMessage(Activity activity, String message, String title,
                                           final MessageDialog.Listener listener) {
        // The title may be null, which shows no title.
        return show(activity, title, message, 0, 0, new Answer() {
            @Override
            public void onAnswer(int button) {
                if (listener != null) {
                    // Back or an outside tap leaves the button at 0, which is not BUTTON_POSITIVE,
                    // so onClosed(true).
                    listener.onClosed(button != DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    /**
     * The listener must not be null here: onAnswer calls it without a check, unlike the other
     * listeners.
     */
    public static DialogHandle showConfirm(Activity activity, String message, final ConfirmDialog.Listener listener) {
        // Adds the platform's Cancel as the negative button; Cancel and back both give
        // onResult(false).
        return show(activity, null, message, android.R.string.cancel, 0, new Answer() {
            @Override
            public void onAnswer(int button) {
                listener.onResult(button == DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    public static DialogHandle showHelp(Activity activity, String text) {
        return showHelp(activity, text, null, false, null);
    }

    /**
     * With showVideo the dialog offers the help video too.
     */
    public static DialogHandle showHelp(Activity activity, String text, String title, boolean showVideo,
                                        final HelpDialog.Listener listener) {
        // The neutral button exists only when showVideo is true.
        return show(activity, title, text, 0, showVideo ? R.string.watch_video : 0, new Answer() {
            @Override
            public void onAnswer(int button) {
                if (listener == null) {
                    return;
                }
                // The neutral button goes to onWatchVideo alone, so onDismissed is not called for
                // it.
                if (button == DialogInterface.BUTTON_NEUTRAL) {
                    listener.onWatchVideo();
                } else {
                    listener.onDismissed(button == DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    /**
     * An OK button, and the negative and neutral buttons whose texts are given (0 for none).
     */
    private static DialogHandle show(final Activity activity, final String title, final String message,
                                     final int negativeText, final int neutralText, final Answer answer) {
        // Made before the UI work so it can be returned at once even when that work is posted to
        // the main thread.
        final DialogHandle handle = new DialogHandle();
        PioUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the anonymous click listener store the button that the
                // dismiss listener reads later; it stays 0 when the dialog is cancelled without a
                // click.
                final int[] button = {0};
                // Shared by every button and only records which one was pressed; the AlertDialog
                // dismisses itself after the click, which fires the dismiss listener.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        button[0] = which;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, click);
                // 0 means no negative button.
                if (negativeText != 0) {
                    builder.setNegativeButton(negativeText, click);
                }
                if (neutralText != 0) {
                    builder.setNeutralButton(neutralText, click);
                }
                // Answering on dismiss rather than on click covers button presses and cancels with
                // one callback.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        answer.onAnswer(button[0]);
                    }
                });
                // The field is volatile, so another thread holding the handle sees the dialog once
                // it is assigned.
                handle.dialog = builder.show();
            }
        });
        return handle;
    }
}
