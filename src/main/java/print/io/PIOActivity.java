package print.io;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the library's flows for a result (request 49153), which the starting screen passes back.
 */
public final class PIOActivity {

    private PIOActivity() {
    }

    /**
     * Opens the photo sources screen with the intent's extras.
     */
    public static void launchPhotoSources(Activity activity, Intent intent) {
        intent.setClass(activity, ActivityImageUpload.class);
        launchForResult(activity, intent);
    }

    public static void launchForResult(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, 49153);
    }
}
