/*
 * Robolectric tests for the effect screen. Each test opens EffectActivity on a generated tone
 * recording and waits for the background renders of the normal and effect voices. It then drives
 * buttons, dialogs, seek bars and the back key, and checks views, written files, toasts, started
 * activities and content-resolver calls. setUp resets the shared AudioEngine and registers fake
 * media durations, so it must run before open. drainTasks is static and is also used by
 * EffectExample.
 */
package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import unnamed.AudioEngine;
import unnamed.BackgroundSound;
import unnamed.BackgroundTask;
import unnamed.ListDialog;
import unnamed.TaskCallback;
import unnamed.Wav;

@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

    /**
     * The effectId extra that open sends. The tests expect it to pick the character shown as
     * Giant, whose voice renders 15% slower.
     */
    private static final int GIANT = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The recording the activity opens, written in setUp into the temporary folder. Some tests
     * delete it.
     */
    private File audio;
    private ActivityController<EffectActivity> controller;

    @Before
    public void setUp() throws IOException {
        // AudioEngine is a single shared instance, so state left by an earlier test is cleared
        // before the next recording is written.
        AudioEngine.getInstance().clear();
        // A 300 Hz tone, mono at 8 kHz, written as a WAV file.
        audio = Wav.write(new File(folder.getRoot(), "voice.wav"), 8000, 1, Wav.tone(8000, 300, 0.5, 8000));
        for (String name : new String[]{"record_normal.wav", "record_effect.wav"}) {
            // Robolectric's MediaPlayer needs media info for each data source before it can
            // prepare. Both render outputs get 2500 ms, which the seek bars show as a maximum of 2
            // at one step per second.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(2500, 0));
        }
    }

    /**
     * The renders and saved files appear next to the recording, so every expected file is looked
     * up in the temporary folder.
     */
    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    private EffectActivity open(Intent intent) {
        // setup() runs the whole launch lifecycle. The controller is kept so tests can pause the
        // activity later.
        controller = Robolectric.buildActivity(EffectActivity.class, intent).setup();
        // Renders are executed when the first tasks finish, so wait for both rounds.
        drainTasks();
        drainTasks();
        return controller.get();
    }

    /**
     * Opens on the generated recording with the Giant effect, as most tests do.
     */
    private EffectActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)
                .putExtra("KEY_PATH_AUDIO", audio.getAbsolutePath()).putExtra("effectId", GIANT));
    }

    /**
     * Waits until every task executed so far has finished: tasks finish in the order executed.
     */
    static void drainTasks() {
        // A one-element array lets the anonymous callback set a flag that this method reads.
        final boolean[] done = {false};
        // The marker task does no work. Only its onFinish matters, as the signal that the tasks
        // before it are done.
        new BackgroundTask(new TaskCallback() {
            public void onStart() {
            }

            public void onBackground() {
            }

            public void onFinish() {
                done[0] = true;
            }
        }).execute();
        // Polls for up to 10 seconds of real time. Each pass runs the main looper's pending work,
        // where onFinish is delivered, then sleeps 5 ms so the worker thread can progress.
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test when the 10 second limit passed before the marker finished.
        assertTrue(done[0]);
    }

    private static int backgroundOf(View view) {
        // The background's source drawable resource id, which tells the play icon from the pause
        // icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due, such as
        // seek bar ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertLeftFor(EffectActivity activity, Class<?> next) {
        // The next started activity must be of the expected class, and the current one must be
        // finishing.
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWithCharacterAndRendersBothVoices() throws IOException {
        EffectActivity activity = open();

        assertEquals("Giant", ((TextView) activity.findViewById(R.id.name_character)).getText().toString());
        assertEquals(R.drawable.giant, shadowOf(((ImageView) activity.findViewById(R.id.img_character)).getDrawable()).getCreatedFromResId());
        // The normal render must equal the input sample for sample.
        assertArrayEquals(Wav.read(audio), Wav.read(file("record_normal.wav")));
        // The giant speaks 15% slower.
        assertEquals(Wav.read(audio).length / 0.85, Wav.read(file("record_effect.wav")).length, 1);
    }

    @Test
    public void noPathOrMissingFileLeavesForChoice() {
        // Without a KEY_PATH_AUDIO extra, the activity leaves at once for the choice screen.
        assertLeftFor(open(new Intent(RuntimeEnvironment.getApplication(), EffectActivity.class)), ChoiceActivity.class);

        // A path to a deleted file also leaves, and it shows a toast.
        audio.delete();
        assertLeftFor(open(), ChoiceActivity.class);
        assertEquals("File not found exception", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playPauseSeekAndResume() {
        EffectActivity activity = open();
        View play = activity.findViewById(R.id.btn_play_normal);
        SeekBar seekBar = activity.findViewById(R.id.seekbar_normal);

        // Playing switches the icon to pause. After 1.1 s the seek bar reads 1 of 2, since 2500 ms
        // maps to a maximum of 2.
        play.performClick();
        assertEquals(R.drawable.pause, backgroundOf(play));
        idleFor(1100);
        assertEquals(2, seekBar.getMax());
        assertEquals(1, seekBar.getProgress());

        play.performClick();
        assertEquals(R.drawable.play, backgroundOf(play));
        play.performClick();
        assertEquals(R.drawable.pause, backgroundOf(play));

        // Simulates a user drag to position 2. idleFor(0) then runs what this posted without
        // moving the clock.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        idleFor(0);
        // Pausing the activity stops playback and resets the icon, but the seek position stays at
        // 2.
        controller.pause();
        assertEquals(R.drawable.play, backgroundOf(play));
        assertEquals(2, seekBar.getProgress());
    }

    @Test
    public void startingOnePlayerStopsTheOtherAndTheEndReleasesIt() {
        EffectActivity activity = open();
        View playNormal = activity.findViewById(R.id.btn_play_normal);
        View playEffect = activity.findViewById(R.id.btn_play_effect);
        SeekBar effectSeekBar = activity.findViewById(R.id.seekbar_effect);

        playNormal.performClick();
        idleFor(1100);
        // Starting the effect player stops the normal one and rewinds its seek bar to 0.
        playEffect.performClick();
        assertEquals(R.drawable.play, backgroundOf(playNormal));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar_normal)).getProgress());
        assertEquals(R.drawable.pause, backgroundOf(playEffect));

        // At 2.1 s the effect bar reads 2. One second later, past the 2500 ms end, its icon and
        // bar are reset.
        idleFor(2100);
        assertEquals(2, effectSeekBar.getProgress());
        idleFor(1000);
        assertEquals(R.drawable.play, backgroundOf(playEffect));
        assertEquals(0, effectSeekBar.getProgress());
        // Both seek bar tickers end with their players.
        idleFor(1000);
        // Duration.ZERO here means no task is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void playBeforeTheRenderIsWrittenCanBePressedAgain() {
        EffectActivity activity = open();
        for (int button : new int[]{R.id.btn_play_normal, R.id.btn_play_effect}) {
            String name = button == R.id.btn_play_normal ? "record_normal.wav" : "record_effect.wav";
            // Preparing the render now throws, as if the file were not written yet. After two
            // presses the icon must read play again, so the button is not left stuck.
            ShadowMediaPlayer.addException(DataSource.toDataSource(file(name).getAbsolutePath()), new IOException());
            View play = activity.findViewById(button);
            play.performClick();
            play.performClick();
            assertEquals(R.drawable.play, backgroundOf(play));
        }
    }

    @Test
    public void backgroundSoundStartsOnlyWhenItsSettingIsOn() throws Exception {
        EffectActivity activity = open();
        // backgroundPlayer is private, so reflection is used to see whether a background sound was
        // started.
        java.lang.reflect.Field field = EffectActivity.class.getDeclaredField("backgroundPlayer");
        field.setAccessible(true);

        activity.findViewById(R.id.btn_play_normal).performClick();
        // With the setting off, playing creates no background player.
        assertNull(field.get(activity));

        // The background sound comes from a raw resource, so its android.resource URI needs media
        // info before it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.background),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // commit writes synchronously, so the next click already sees the setting on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(BackgroundSound.KEY_ENABLED, true).commit();
        activity.findViewById(R.id.btn_play_effect).performClick();
        assertTrue(((android.media.MediaPlayer) field.get(activity)).isPlaying());
    }

    /**
     * Clicks a save button and answers the name prompt. A null name cancels, any other name is
     * typed and confirmed. Then it waits for the save's background work.
     */
    private void save(EffectActivity activity, int button, String name) {
        activity.findViewById(button).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (name == null) {
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) shadowOf(prompt).getView()).setText(name);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The button's listener runs from the main looper; the render it executes runs after it.
        shadowOf(Looper.getMainLooper()).idle();
        drainTasks();
    }

    /**
     * Picks an item in the list dialog shown after a save. The tests use 0 for share, 1 for
     * ringtone and 2 for notification. Picking an item must dismiss the dialog.
     */
    private static void chooseOption(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ListDialog && dialog.isShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The list is the second child of the dialog's content root.
        ListView list = (ListView) root.getChildAt(1);
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savesUnderTheTypedNameAndShares() throws IOException {
        EffectActivity activity = open();
        save(activity, R.id.btn_save_effect, "my voice");

        // The saved file is the typed name plus .wav, in the recording's folder, copied from the
        // effect render.
        File saved = file("my voice.wav");
        assertArrayEquals(Wav.read(file("record_effect.wav")), Wav.read(saved));
        assertEquals(activity.getString(R.string.info_save_voice, saved.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

        chooseOption(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void badNameSavesNothingAndSkipKeepsTheDefaultName() throws IOException {
        EffectActivity activity = open();
        // A name with '/' and '?' is rejected with a toast. The folder still holds only its three
        // files: the recording and the two renders.
        save(activity, R.id.btn_save_normal, "my/voice?");
        assertEquals(activity.getString(R.string.info_your_name_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, folder.getRoot().list().length);

        // Cancelling the prompt saves the unedited recording under a default voice_<digits>.wav
        // name.
        save(activity, R.id.btn_save_normal, null);
        File[] saved = folder.getRoot().listFiles((dir, name) -> name.matches("voice_\\d+\\.wav"));
        assertEquals(1, saved.length);
        assertArrayEquals(Wav.read(audio), Wav.read(saved[0]));
    }

    @Test
    public void setsRingtoneByInsertAndNotificationByUpdate() {
        EffectActivity activity = open();
        ContentResolver resolver = activity.getContentResolver();
        save(activity, R.id.btn_save_normal, "hero");

        chooseOption(1);
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals(file("hero.wav").getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("hero", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
                .startsWith("content://media/"));
        assertEquals(activity.getString(R.string.info_set_ringtone_successfully), ShadowToast.getTextOfLatestToast());

        // A row with _ID 7 lets the next lookup find the file. Option 2 then updates instead of
        // inserting, and the notification URI ends in 7.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Audio.Media._ID));
        row.setResults(new Object[][]{{"7"}});
        shadowOf(resolver).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        save(activity, R.id.btn_save_normal, "hero");
        chooseOption(2);
        assertEquals(1, shadowOf(resolver).getInsertStatements().size());
        assertEquals(1, shadowOf(resolver).getUpdateStatements().size());
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(activity.getString(R.string.info_set_notification_successfully), ShadowToast.getTextOfLatestToast());
    }

    private void assertCleanedUp() {
        // Leaving the screen must delete the recording and both renders.
        for (String name : new String[]{"voice.wav", "record_normal.wav", "record_effect.wav"}) {
            assertFalse(name, file(name).exists());
        }
    }

    @Test
    public void backButtonAndBackKeyCleanUpAndLeaveForChoice() throws Exception {
        // Reads AudioEngine's private player field by reflection, to check that leaving releases
        // it.
        java.lang.reflect.Field audio = AudioEngine.class.getDeclaredField("player");
        audio.setAccessible(true);
        EffectActivity activity = open();
        activity.findViewById(R.id.btn_back).performClick();
        assertCleanedUp();
        assertNull(audio.get(AudioEngine.getInstance()));
        assertLeftFor(activity, ChoiceActivity.class);

        // setUp writes the recording again and registers media info, because the first leave
        // deleted the files.
        setUp();
        activity = open();
        // onKeyDown must return true, showing that the back key was consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertCleanedUp();
        assertLeftFor(activity, ChoiceActivity.class);
    }

    @Test
    public void galleryCleansUpAndClearsTheCharacter() {
        EffectActivity activity = open();
        assertEquals("Giant", AudioEngine.getInstance().getCharacter().getName());
        // The gallery button cleans up like back, and also clears the engine's character.
        activity.findViewById(R.id.btn_gallery).performClick();
        assertCleanedUp();
        assertNull(AudioEngine.getInstance().getCharacter());
        assertLeftFor(activity, GalleryActivity.class);
    }

    @Test
    public void adBannerOnlineAndPlayersPinnedOffline() {
        EffectActivity activity = open();
        // While online, the ad layout holds a banner as its first child.
        assertTrue(((ViewGroup) activity.findViewById(R.id.layout_ad)).getChildAt(0) instanceof AdView);

        // With no active network, the next open hides the ad layout. It pins the players to the
        // bottom with the dialog margin.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ad).getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.layout_players).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin), params.bottomMargin);
    }

    @Test
    public void everyFifthCountShowsTheInterstitial() {
        EffectActivity activity = open();
        int shown = ShadowDialog.getShownDialogs().size();
        // Calls countAndShowAd until a dialog appears, at most five times. This reaches the point
        // where one shows, whatever count earlier code left.
        for (int i = 0; i < 5 && ShadowDialog.getShownDialogs().size() == shown; i++) {
            activity.countAndShowAd();
        }
        shown = ShadowDialog.getShownDialogs().size();
        // After that, four more calls show nothing and the fifth shows exactly one. So the
        // interstitial comes on every fifth call.
        for (int i = 0; i < 4; i++) {
            activity.countAndShowAd();
        }
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        activity.countAndShowAd();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
