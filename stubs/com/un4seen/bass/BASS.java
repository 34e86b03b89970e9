/*
 * Stand-in for the BASS native audio library (a device layer that can't be had here): no sound
 * device, no plug-ins, no native code. Initialising and freeing always succeed and no plug-in
 * loads. The app computes its effects itself, in unnamed.AudioEffectPlayer.
 */
package com.un4seen.bass;

public class BASS {

    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    /**
     * Returns 0, the library's answer when a plug-in can't be loaded.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return 0;
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static boolean BASS_Free() {
        return true;
    }
}
