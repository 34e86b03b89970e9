package unnamed;

/**
 * The three steps of a {@link BackgroundTask}: onStart and onFinish on the main thread,
 * onBackground on a worker thread in between.
 */
public interface TaskCallback {

    void onStart();

    void onBackground();

    void onFinish();
}
