package unnamed;

import android.app.Activity;
import android.content.Intent;

public class NavigationUtils {

    /**
     * Starts the intent with the two animations, and finishes the activity when asked.
     */
    public static void startWithTransition(Activity activity, int enterAnim, int exitAnim, boolean finish, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(enterAnim, exitAnim);
        if (finish) {
            activity.finish();
        }
    }
}
