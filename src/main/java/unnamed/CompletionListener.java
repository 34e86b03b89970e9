/*
 * Callback that AudioEffectPlayer.stop() runs when one is set.
 */
package unnamed;

public interface CompletionListener {

    void onCompletion();
}
