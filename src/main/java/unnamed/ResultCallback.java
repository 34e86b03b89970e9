/*
 * Callback with one no-argument method that signals that work has completed.
 */
package unnamed;

public interface ResultCallback {

    void onComplete();
}
