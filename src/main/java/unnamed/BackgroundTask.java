package unnamed;

import android.os.AsyncTask;

/**
 * Runs a {@link TaskCallback}. Tasks run one after another in the order they were executed, so
 * the finish of each comes before the finish of any task executed after it.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    private final TaskCallback callback;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        callback.onBackground();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onFinish();
    }
}
