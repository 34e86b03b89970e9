/*
 * Turns one recorded audio file into two rendered WAV files, one made with a neutral character and
 * one with the character chosen by the intent's effect id. The user can play either one, save a
 * named copy, and then share that copy or set it as the ringtone or notification sound. onCreate
 * checks that the source file exists, makes sure BASS and a character are ready, and queues
 * recordEffect and recordNormal, which render through AudioEffectPlayer with every effect setting
 * copied from a VoiceCharacter. Playback uses two MediaPlayer fields, and building one player
 * releases the other; each player drives its own button, seek bar and one-second ticker, and the
 * shared visualizer is relinked to it. Leaving through the back key, the back button or the
 * gallery deletes the source and both rendered files and frees BASS.
 */
package com.bralavan.superheroes.voiceeffects.voicechanger.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavan.superheroes.voiceeffects.voicechanger.app.view.visualizer.VisualizerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.IOException;

import unnamed.AssetUtils;
import unnamed.AudioEffectPlayer;
import unnamed.AudioEngine;
import unnamed.BackgroundSound;
import unnamed.BackgroundTask;
import unnamed.CharacterParser;
import unnamed.CompletionListener;
import unnamed.DeviceUtils;
import unnamed.LineRenderer;
import unnamed.ListDialog;
import unnamed.LogUtils;
import unnamed.NavigationUtils;
import unnamed.ResultCallback;
import unnamed.SoundPlayer;
import unnamed.StringUtils;
import unnamed.TaskCallback;
import unnamed.VoiceCharacter;

/**
 * State comes in matching pairs (player, playing flag, button, seek bar) for the normal track and
 * the effect track, and each track's methods mirror the other's. A change to one side usually
 * needs the same change on the other side.
 */
public class EffectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag and as the prefix of the initBass failure message.
     */
    public static final String TAG = EffectActivity.class.getSimpleName();

    /**
     * Path of the source recording, read from the KEY_PATH_AUDIO extra. Every rendered or saved
     * file is written into its parent directory, and exitToChoice deletes it.
     */
    private String audioPath;

    /**
     * Absolute path of record_normal.wav beside audioPath. It is set in onCreate before
     * renderNormal has written the file.
     */
    private String normalPath;

    /**
     * Absolute path of record_effect.wav beside audioPath, the file renderEffect writes and
     * playEffectAudio plays.
     */
    private String effectPath;

    /**
     * Id looked up in characters.data; it is 0 when the intent has no effectId extra.
     */
    private int effectId;

    /**
     * Character whose settings drive the effect rendering. initCharacter first takes it from
     * AudioEngine, and onCreate then replaces it with the one parsed for effectId.
     */
    private VoiceCharacter character;

    /**
     * Neutral character built in onCreate; renderNormal and the normal save button use it.
     */
    private VoiceCharacter normalCharacter;
    private Button playNormalButton;
    private Button playEffectButton;
    private SeekBar normalSeekBar;
    private SeekBar effectSeekBar;
    private TextView normalNameView;
    private TextView effectNameView;

    /**
     * Player on the source recording, created by startRecorder. The render steps in recordEffect,
     * recordNormal and saveVoice run only while it is non-null.
     */
    private AudioEffectPlayer recorder;
    /**
     * Lets initBass run BASS_Init once per activity; it is reset to false when initialization
     * fails so a later call can retry.
     */
    private boolean bassInitialized = false;
    /**
     * Name of the file saveVoice renders. It defaults to voice_<seconds>.wav and is replaced by a
     * name typed into promptFileName. shareFile, setRingtone and setNotification resolve it
     * against the directory of the path they receive.
     */
    private String voiceFileName;
    private String normalRecordName;
    private String effectRecordName;
    /**
     * Length in milliseconds of the player prepared most recently. Both tickers read it, so its
     * value follows whichever track was started last.
     */
    private long duration;

    private MediaPlayer normalPlayer;
    private MediaPlayer effectPlayer;
    private MediaPlayer backgroundPlayer;
    /**
     * True while the normal player runs; onClick reads it to choose between play and pause.
     */
    private boolean normalPlaying;
    private boolean effectPlaying;
    /**
     * Colour of the effect track's visualizer line, taken from the character's RGB array. It stays
     * 0 (black) when the character has no array.
     */
    private int colorRed;
    private int colorGreen;
    private int colorBlue;
    private VisualizerView visualizer;
    private TextView characterName;
    private ImageView characterImage;
    private TextView header;
    private RelativeLayout layoutPlayers;

    private AdView adView;

    /**
     * Static, so the count carries over between EffectActivity instances in the same process.
     * countAndShowAd resets it on every fifth call.
     */
    private static int adCounter = 0;


    /**
     * Creates and prepares the recorder only when audioPath is set. Its completion listener
     * releases the shared AudioEngine when the recorder finishes playing.
     */
    private void startRecorder() {

        if (!StringUtils.isEmpty(audioPath)) {

            recorder = new AudioEffectPlayer(audioPath);
            recorder.prepare();
            recorder.setOnCompletionListener(new CompletionListener() {
                @Override
                public void onCompletion() {
                    AudioEngine.getInstance().release();
                }
            });

        }

    }

    /**
     * Called on every fresh start of either track, not on resume. A player is created only when
     * BackgroundSound reports the sound as enabled.
     */
    private void startBackgroundPlayer() {
        if (BackgroundSound.isEnabled(this))
            backgroundPlayer = BackgroundSound.createPlayer(this);
    }

    /**
     * Starts the normal track, or resumes it. With no player yet, it builds and prepares one
     * synchronously from normalPath and stops any effect player. It then starts the seek-bar
     * ticker, shows the pause icon, relinks the visualizer with a white line, and wires up the
     * seek bar and the completion and error handlers. With a paused player, it only resumes from
     * the paused position, and the ticker that is still scheduled picks up again.
     */
    private void playNormalAudio() {

        // Does nothing while the path is empty or the track is already playing, so a repeated
        // click cannot start a second player.
        if (!StringUtils.isEmpty(normalPath) && !normalPlaying) {

            if (normalPlayer == null) {

                try {

                    // Releases the visualizer linked to the previous player before the new player
                    // is linked below.
                    if (visualizer != null)
                        visualizer.release();

                    normalPlayer = new MediaPlayer();
                    normalPlayer.setDataSource(normalPath);
                    normalPlayer.prepare();

                    // Stored in milliseconds; for example, 65432 ms gives the seek bar a maximum
                    // of 65 in the ticker.
                    duration = normalPlayer.getDuration();

                    // Stopping the effect player releases it, resets its bar and button, and ends
                    // its ticker, because that ticker reschedules itself only while the field
                    // still holds its own player.
                    if (effectPlayer != null) {

                        stopEffectAudio();

                        if (visualizer != null) {
                            visualizer.release();
                        }
                    }

                    normalPlayer.start();

                    // The ticker compares the field with this captured instance. A player built
                    // later starts its own ticker, and this one stops instead of running alongside
                    // it.
                    final MediaPlayer player = normalPlayer;
                    // The handler is bound to the looper of the calling thread. runOnUiThread runs
                    // the first tick at once when called on the UI thread, and posts it otherwise.
                    final Handler handler = new Handler();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // An exception in a tick ends the ticker, because the reschedule sits
                            // inside the same try block and the catch ignores the error.
                            try {
                                if (normalPlayer != null && normalPlayer.isPlaying()) {

                                    // Seek bar units are whole seconds: a position of 12999 ms
                                    // shows as 12. The cast applies to duration before the
                                    // division.
                                    normalSeekBar.setMax((int) duration / 1000);
                                    normalSeekBar.setProgress(normalPlayer.getCurrentPosition() / 1000);

                                }
                                // The ticker posts itself again every 1000 ms, also while paused,
                                // until stopNormalAudio releases this player and nulls the field.
                                if (normalPlayer == player)
                                    handler.postDelayed(this, 1000);
                            } catch (Exception e) {
                            }
                        }
                    });

                    // The icon shows the action now available, so it turns to pause while the
                    // track plays.
                    playNormalButton.setBackgroundResource(R.drawable.pause);

                    startBackgroundPlayer();

                    // Looked up again on every fresh start, then linked so it draws this player's
                    // output.
                    visualizer = findViewById(R.id.visualizerView);
                    visualizer.link(normalPlayer);
                    // The neutral track always draws in white; the effect track uses the
                    // character's colour.
                    setVisualizerColor(255, 255, 255);

                    normalPlaying = true;

                    // Bound after start. The listener seeks only on user drags, so the ticker's
                    // own setProgress calls do not cause seeks.
                    bindNormalSeekBar();

                    // A natural end releases the player and counts toward the interstitial ad. The
                    // next play click builds a new player that starts at the beginning of the
                    // file.
                    normalPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            stopNormalAudio();

                            countAndShowAd();

                        }
                    });

                    // An error releases the player and resets the controls, as a natural end does.
                    normalPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            stopNormalAudio();
                            return false;
                        }
                    });


                } catch (IOException e) {
                    LogUtils.log(TAG, "prepare() failed");
                    // An unprepared player can't be started: the next press builds a new one.
                    normalPlayer.release();
                    normalPlayer = null;
                }

            } else if (!normalPlayer.isPlaying()) {

                normalPlayer.start();
                normalPlaying = true;
                playNormalButton.setBackgroundResource(R.drawable.pause);

            }
        }

    }

    /**
     * Pauses only when the flag and the player both show playback. The seek bar is synced once
     * here because the ticker skips updates while the player is paused.
     */
    private void pauseNormalAudio() {
        if (normalPlaying) {

            if (normalPlayer != null && normalPlayer.isPlaying()) {
                normalPlayer.pause();
                normalSeekBar.setProgress(normalPlayer.getCurrentPosition() / 1000);
                normalPlaying = false;
                playNormalButton.setBackgroundResource(R.drawable.play);
            }

        }
    }

    /**
     * Releases and forgets the player, which ends its ticker at the next tick, and resets the seek
     * bar, visualizer and button. It also works when no player exists, so onDestroy, the save
     * buttons and the other track's start can call it unconditionally.
     */
    private void stopNormalAudio() {

        if (normalPlayer != null) {
            normalPlayer.release();
            normalPlayer = null;
        }

        if (normalSeekBar != null)
            normalSeekBar.setProgress(0);

        if (visualizer != null)
            visualizer.clear();

        playNormalButton.setBackgroundResource(R.drawable.play);
        normalPlaying = false;
    }


    /**
     * Mirror of playNormalAudio for effectPath. It stops the normal player instead, and colours
     * the visualizer with the character's RGB values.
     */
    private void playEffectAudio() {

        if (!StringUtils.isEmpty(effectPath) && !effectPlaying) {

            if (effectPlayer == null) {

                try {

                    if (visualizer != null)
                        visualizer.release();

                    effectPlayer = new MediaPlayer();
                    effectPlayer.setDataSource(effectPath);
                    effectPlayer.prepare();
                    duration = effectPlayer.getDuration();

                    // Only one track is kept alive: stopping the normal player resets its controls
                    // and ends its ticker.
                    if (normalPlayer != null) {

                        stopNormalAudio();

                        if (visualizer != null) {
                            visualizer.release();
                        }

                    }

                    effectPlayer.start();

                    // Captured for the same reason as in playNormalAudio: a newer effect player
                    // gets its own ticker, and this one stops.
                    final MediaPlayer player = effectPlayer;
                    final Handler handler = new Handler();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (effectPlayer != null && effectPlayer.isPlaying()) {

                                    // Uses the same seconds scale as the normal bar, with the
                                    // duration just read from this player.
                                    effectSeekBar.setMax((int) duration / 1000);

                                    effectSeekBar.setProgress(effectPlayer.getCurrentPosition() / 1000);

                                }
                                if (effectPlayer == player)
                                    handler.postDelayed(this, 1000);
                            } catch (Exception e) {
                            }

                        }
                    });

                    playEffectButton.setBackgroundResource(R.drawable.pause);

                    startBackgroundPlayer();

                    visualizer = findViewById(R.id.visualizerView);
                    visualizer.link(effectPlayer);
                    // Uses the colour read in onCreate, which is black when the character has no
                    // RGB array.
                    setVisualizerColor(colorRed, colorGreen, colorBlue);

                    effectPlaying = true;

                    bindEffectSeekBar();

                    // A natural end frees the effect player and counts toward the interstitial ad,
                    // as the normal track does.
                    effectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                            stopEffectAudio();

                            countAndShowAd();
                        }
                    });

                    effectPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            stopEffectAudio();
                            return false;
                        }
                    });

                } catch (IOException e) {
                    LogUtils.log(TAG, "prepare() failed");
                    // Released and cleared, like the normal track after a failed prepare, so the
                    // next press starts over.
                    effectPlayer.release();
                    effectPlayer = null;
                }

            } else if (!effectPlayer.isPlaying()) {

                effectPlayer.start();
                effectPlaying = true;
                playEffectButton.setBackgroundResource(R.drawable.pause);

            }

        }

    }

    /**
     * Pause for the effect track, following the same flag and player checks as pauseNormalAudio.
     */
    private void pauseEffectAudio() {

        if (effectPlaying) {

            if (effectPlayer != null && effectPlayer.isPlaying()) {
                effectPlayer.pause();
                effectSeekBar.setProgress(effectPlayer.getCurrentPosition() / 1000);
                effectPlaying = false;
                playEffectButton.setBackgroundResource(R.drawable.play);
            }

        }

    }

    /**
     * Counterpart of stopNormalAudio for the effect track. playNormalAudio also calls it to
     * silence this track.
     */
    private void stopEffectAudio() {

        if (effectPlayer != null) {
            effectPlayer.release();
            effectPlayer = null;
        }

        if (effectSeekBar != null)
            effectSeekBar.setProgress(0);

        if (visualizer != null)
            visualizer.clear();

        playEffectButton.setBackgroundResource(R.drawable.play);
        effectPlaying = false;
    }

    /**
     * Builds a renderer whose main line (3 px) and base line (1 px) share one colour at alpha 250
     * of 255. It adds the renderer to the visualizer that was just linked, one renderer per call.
     */
    private void setVisualizerColor(int red, int green, int blue) {

        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(3f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(250, red, green, blue));

        Paint baseLinePaint = new Paint();
        baseLinePaint.setStrokeWidth(1f);
        baseLinePaint.setAntiAlias(true);
        baseLinePaint.setColor(Color.argb(250, red, green, blue));

        LineRenderer renderer = new LineRenderer(linePaint, baseLinePaint, false);
        visualizer.addRenderer(renderer);

    }

    /**
     * Renders the saved copy. It opens a new AudioEffectPlayer on the source recording in the
     * background, copies all 21 settings from the character, and writes the result as
     * voiceFileName beside the source. For example, /x/rec.wav and hero.wav give /x/hero.wav. The
     * callback runs in onFinish even when open fails and nothing is written, which is why
     * saveVoice checks that the file exists.
     */
    private void renderVoice(final VoiceCharacter character, final ResultCallback task) {

        // voiceFileName is read when the render starts, so any name from promptFileName must
        // already be stored by then.
        File dir = new File(audioPath).getParentFile();
        final File outputFile = new File(dir, voiceFileName);

        final AudioEffectPlayer editor = new AudioEffectPlayer(audioPath);
        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onBackground() {

                if (editor != null && editor.open()) {

                    editor.setReverse(character.isReverse());
                    editor.setPitch(character.getPitch());
                    editor.setRate(character.getRate());
                    editor.setReverb(character.getReverb());
                    editor.setEcho(character.getEcho());
                    editor.setFlanger(character.getFlanger());
                    editor.setChorus(character.getChorus());
                    editor.setDistortion(character.getDistortion());
                    editor.setCompressor(character.getCompressor());
                    editor.setAmplify(character.getAmplify());
                    editor.setBassBoost(character.getBassBoost());
                    editor.setPhaser(character.getPhaser());
                    editor.setAutoWah(character.getAutoWah());
                    editor.setEqualizerLow(character.getEqualizerLow());
                    editor.setEqualizerMid(character.getEqualizerMid());
                    editor.setEqualizerHigh(character.getEqualizerHigh());
                    editor.setGargle(character.getGargle());
                    editor.setLowPass(character.getLowPass());
                    editor.setHighPass(character.getHighPass());
                    editor.setBandPass(character.getBandPass());
                    editor.setVolume(character.getVolume());

                    // Every setting is applied before saveTo writes the processed audio, and each
                    // render releases its own editor afterwards.
                    editor.saveTo(outputFile.getAbsolutePath());
                    editor.release();
                }

            }

            @Override
            public void onFinish() {
                // The progress indicator shown in onStart is hidden before the caller's callback
                // runs.
                hideProgress();
                if (task != null) {
                    task.onComplete();
                }

            }
        });

        backgroundTask.execute();

    }

    /**
     * Parses the character for effectId from the characters.data asset in the background and
     * stores it in characterStore. A null result sends the user back to ChoiceActivity, which
     * deletes the recordings; otherwise the callback runs.
     */
    private void loadCharacter(final ResultCallback task) {

        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {

            // Carries the parsed character from onBackground to onFinish of the same task.
            public VoiceCharacter loaded;

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onBackground() {

                loaded = CharacterParser.parse(AssetUtils.readText(EffectActivity.this, "characters.data"), effectId);

                if (loaded != null) {
                    characterStore.setCharacter(loaded);
                }
            }

            @Override
            public void onFinish() {
                hideProgress();
                if (loaded == null) {
                    exitToChoice();
                } else if (task != null) {
                    task.onComplete();
                }

            }
        });

        backgroundTask.execute();

    }

    /**
     * Shows the list of options after a save. Positions map to share (0), ringtone (1) and
     * notification (2), so the order in R.array.list_options must match. Cancel does nothing.
     */
    private void showOptionsDialog(VoiceCharacter character, final String path) {

        ListDialog.Builder dialogBuilder = new ListDialog.Builder(this)
                .backgroundColor(getResources().getColor(R.color.white))
                .title(R.string.title_options)
                .titleColor(getResources().getColor(R.color.black_text))
                .items(R.array.list_options)
                .itemsColor(getResources().getColor(R.color.black_text))
                .accentColor(getResources().getColor(R.color.nf_red))
                .secondaryColor(getResources().getColor(R.color.black_secondary_text))
                .negativeText(R.string.title_cancel)
                .cancelable(true)
                .typeface(titleTypeface, contentTypeface)
                .itemsCallback(new ListDialog.ListCallback() {
                    @Override
                    public void onSelection(ListDialog dialog, View itemView, int which, CharSequence text) {

                        if (which == 0) {
                            shareFile(path);
                        } else if (which == 1) {
                            setRingtone(path);
                        } else if (which == 2) {
                            setNotification(path);
                        }

                    }
                });

        dialogBuilder.build().show();
    }

    /**
     * Same pipeline as renderVoice, but it writes effectRecordName, the file that playEffectAudio
     * later reads through effectPath.
     */
    private void renderEffect(final VoiceCharacter character, final ResultCallback task) {

        File dir = new File(audioPath).getParentFile();
        final File outputFile = new File(dir, effectRecordName);

        final AudioEffectPlayer editor = new AudioEffectPlayer(audioPath);
        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onBackground() {

                if (editor != null && editor.open()) {

                    editor.setReverse(character.isReverse());
                    editor.setPitch(character.getPitch());
                    editor.setRate(character.getRate());
                    editor.setReverb(character.getReverb());
                    editor.setEcho(character.getEcho());
                    editor.setFlanger(character.getFlanger());
                    editor.setChorus(character.getChorus());
                    editor.setDistortion(character.getDistortion());
                    editor.setCompressor(character.getCompressor());
                    editor.setAmplify(character.getAmplify());
                    editor.setBassBoost(character.getBassBoost());
                    editor.setPhaser(character.getPhaser());
                    editor.setAutoWah(character.getAutoWah());
                    editor.setEqualizerLow(character.getEqualizerLow());
                    editor.setEqualizerMid(character.getEqualizerMid());
                    editor.setEqualizerHigh(character.getEqualizerHigh());
                    editor.setGargle(character.getGargle());
                    editor.setLowPass(character.getLowPass());
                    editor.setHighPass(character.getHighPass());
                    editor.setBandPass(character.getBandPass());
                    editor.setVolume(character.getVolume());

                    editor.saveTo(outputFile.getAbsolutePath());
                    editor.release();
                }

            }

            @Override
            public void onFinish() {
                hideProgress();
                if (task != null) {
                    task.onComplete();
                }

            }
        });

        backgroundTask.execute();

    }

    /**
     * Asks for a custom file name. OK with a non-empty name stores the name plus .wav, so "hero"
     * becomes hero.wav. An empty name or Skip keeps saveVoice's default and continues. A name with
     * special characters shows a toast and returns without calling the callback, so nothing is
     * rendered until the user saves again.
     */
    private void promptFileName(final ResultCallback task) {

        final EditText input = new EditText(this);
        input.setSingleLine(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.title_enter_name));
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.title_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // The keyboard is hidden while the input still exists, before the dialog closes.
                DeviceUtils.hideKeyboard(EffectActivity.this, input);

                String name = input.getText().toString();

                if (!StringUtils.isEmpty(name)) {

                    if (StringUtils.hasSpecialCharacters(name)) {

                        showToast(R.string.info_your_name_error);
                        return;

                    }

                    voiceFileName = name + ".wav";

                }

                if (task != null) {
                    task.onComplete();
                }

            }
        });

        alert.setNegativeButton(getString(R.string.title_skip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                if (task != null) {
                    task.onComplete();
                }

            }
        });

        alert.create().show();

    }

    /**
     * Same pipeline as renderVoice, but it writes normalRecordName, the file that playNormalAudio
     * later reads through normalPath.
     */
    private void renderNormal(final VoiceCharacter character, final ResultCallback task) {

        File dir = new File(audioPath).getParentFile();
        final File outputFile = new File(dir, normalRecordName);

        final AudioEffectPlayer editor = new AudioEffectPlayer(audioPath);
        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onBackground() {

                if (editor != null && editor.open()) {

                    editor.setReverse(character.isReverse());
                    editor.setPitch(character.getPitch());
                    editor.setRate(character.getRate());
                    editor.setReverb(character.getReverb());
                    editor.setEcho(character.getEcho());
                    editor.setFlanger(character.getFlanger());
                    editor.setChorus(character.getChorus());
                    editor.setDistortion(character.getDistortion());
                    editor.setCompressor(character.getCompressor());
                    editor.setAmplify(character.getAmplify());
                    editor.setBassBoost(character.getBassBoost());
                    editor.setPhaser(character.getPhaser());
                    editor.setAutoWah(character.getAutoWah());
                    editor.setEqualizerLow(character.getEqualizerLow());
                    editor.setEqualizerMid(character.getEqualizerMid());
                    editor.setEqualizerHigh(character.getEqualizerHigh());
                    editor.setGargle(character.getGargle());
                    editor.setLowPass(character.getLowPass());
                    editor.setHighPass(character.getHighPass());
                    editor.setBandPass(character.getBandPass());
                    editor.setVolume(character.getVolume());

                    editor.saveTo(outputFile.getAbsolutePath());
                    editor.release();
                }

            }

            @Override
            public void onFinish() {
                hideProgress();
                if (task != null) {
                    task.onComplete();
                }

            }
        });

        backgroundTask.execute();

    }

    /**
     * Runs a BackgroundTask with no work and no progress indicator; its only effect is to call the
     * callback from onFinish. recordEffect and recordNormal use it to defer their render step
     * until that task finishes.
     */
    private void runInBackground(final ResultCallback task) {


        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onBackground() {

            }

            @Override
            public void onFinish() {
                if (task != null) {
                    task.onComplete();
                }

            }
        });

        backgroundTask.execute();

    }

    /**
     * Deletes the file when a path is given. A missing file or a failed delete is ignored, because
     * File.delete reports failure by returning false.
     */
    private void deleteAudioFile(String path) {

        if (!StringUtils.isEmpty(path)) {
            try {
                new File(path).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Finds the MediaStore audio row whose DATA column equals the path and returns its _ID as
     * text. It returns null when the path is null, when no row matches, or when the query throws.
     * The path is bound as a selection argument.
     */
    private String queryMediaId(String filePath) {

        if (filePath != null) {

            try {
                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID
                };

                String selection = MediaStore.Audio.Media.DATA + " = ?";
                String[] selectionArgs = new String[]{
                        filePath
                };

                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is used if several rows share the path; the cursor is
                    // closed before returning.
                    String value = cursor.getString(cursor.getColumnIndex(projection[0]));
                    cursor.close();
                    return value;
                }

                if (cursor != null)
                    cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void shareFile(String path) {

        File dir = new File(path).getParentFile();

        File file = new File(dir, voiceFileName);
        if (file.exists() && file.isFile()) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            if (voiceFileName.endsWith(".mp3")) {
                shareIntent.setType("audio/mp3");
            } else {
                shareIntent.setType("audio/*");
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(shareIntent, "Share Via"));

        }
    }

    /**
     * Registers the saved file in MediaStore flagged as a ringtone, then makes its URI the default
     * ringtone. If queryMediaId finds a row for the path, that row is updated; otherwise a new row
     * is inserted.
     */
    private void setRingtone(String path) {

        File dir = new File(path).getParentFile();

        File file = new File(dir, voiceFileName);
        if (file != null && file.isFile()) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The title is the file name without .wav: hero.wav becomes hero. replace removes
            // every occurrence of .wav, not only the suffix.
            values.put(MediaStore.MediaColumns.TITLE, voiceFileName.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri uri;

            String idString = queryMediaId(file.getAbsolutePath());

            if (StringUtils.isEmpty(idString)) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{idString});
                // The row URI is built by appending the found id to the external audio media path.
                uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", idString));
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
            showToast(R.string.info_set_ringtone_successfully);

        }

    }

    /**
     * Same steps as setRingtone, but the row is flagged as a notification sound and becomes the
     * default notification sound.
     */
    private void setNotification(String path) {

        File dir = new File(path).getParentFile();

        File file = new File(dir, voiceFileName);
        if (file != null && file.isFile()) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, voiceFileName.replace(".wav", ""));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

            Uri uri;

            String idString = queryMediaId(file.getAbsolutePath());

            if (StringUtils.isEmpty(idString)) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[]{idString});
                uri = Uri.parse(String.format("content://media/external/audio/media/%1$s", idString));
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, uri);
            showToast(R.string.info_set_notification_successfully);

        }

    }

    /**
     * When AudioEngine already holds a character, initializes BASS and creates the recorder.
     * Otherwise it loads the character for effectId in the background and then calls itself again.
     * When parsing fails, the load leaves the screen instead.
     */
    private void initCharacter() {

        character = AudioEngine.getInstance().getCharacter();

        if (character != null) {
            initBass();
            startRecorder();
        } else {

            loadCharacter(new ResultCallback() {
                @Override
                public void onComplete() {
                    initCharacter();
                }
            });

        }

    }

    /**
     * Online, a banner is added to the ad layout and an ad is requested. Offline, the ad layout is
     * hidden and the players layout is pinned to the bottom of its parent with a dialog_margin
     * gap.
     */
    private void setupAd() {

        RelativeLayout layoutAd = findViewById(R.id.layout_ad);

        if (DeviceUtils.isOnline(this)) {

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.BANNER);
            layoutAd.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
            adView.loadAd(adRequest);

        } else {
            layoutAd.setVisibility(View.GONE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            findViewById(R.id.layout_players).setLayoutParams(layoutParams);

        }

    }

    /**
     * Frees the recorder (and the visualizer, only when a recorder exists), then every loaded BASS
     * plugin (handle 0), BASS itself and the AudioEngine. Exceptions are printed and swallowed, so
     * the callers' navigation still runs.
     */
    private void releaseBass() {

        try {

            if (recorder != null) {
                recorder.release();
                if (visualizer != null)
                    visualizer.release();
            }

            BASS.BASS_PluginFree(0);
            BASS.BASS_Free();

            AudioEngine.getInstance().release();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the source and both renderings, frees BASS, and opens ChoiceActivity sliding in from
     * the left. It does not stop the players; the back button stops them before calling it.
     */
    private void exitToChoice() {

        deleteAudioFile(audioPath);
        deleteAudioFile(normalPath);
        deleteAudioFile(effectPath);

        releaseBass();

        Intent intent = new Intent(this, ChoiceActivity.class);
        NavigationUtils.startWithTransition(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, intent);

    }

    /**
     * Releases the AudioEngine first, then stops the recorder only if it is still playing. The
     * recorder object is kept, because the render step that follows checks that it is non-null.
     */
    private void stopRecorder() {

        AudioEngine.getInstance().release();

        if (recorder != null && recorder.isPlaying()) {
            recorder.stop();
        }
    }

    /**
     * Sets the effect file name to record_effect.wav, matching effectPath from onCreate. After one
     * empty background pass, it renders the character into that file if a recorder exists. The
     * render's result is ignored, and the file is simply there for playEffectAudio.
     */
    public void recordEffect(final VoiceCharacter character) {

        if (recorder != null) {
            stopRecorder();
        }

        effectRecordName = String.format("record_%1$s.wav", "effect");

        runInBackground(new ResultCallback() {
            @Override
            public void onComplete() {

                if (recorder != null) {

                    renderEffect(character, new ResultCallback() {
                        @Override
                        public void onComplete() {
                            //Do nothing
                        }
                    });

                }

            }
        });

    }

    /**
     * Does the same as recordEffect for the neutral track, writing record_normal.wav for
     * playNormalAudio.
     */
    public void recordNormal(final VoiceCharacter character) {

        if (recorder != null) {
            stopRecorder();
        }

        normalRecordName = String.format("record_%1$s.wav", "normal");

        runInBackground(new ResultCallback() {
            @Override
            public void onComplete() {

                if (recorder != null) {

                    renderNormal(character, new ResultCallback() {
                        @Override
                        public void onComplete() {
                            //Do nothing

                        }
                    });

                }

            }
        });

    }

    /**
     * Saves a copy of the source rendered with the given character. It stops the recorder, plays a
     * click, proposes voice_<seconds>.wav (1234567 ms gives voice_1234.wav), and lets
     * promptFileName change that name. It then renders the file and, if the file exists, shows
     * where it went and offers the options dialog. path only selects the directory.
     */
    public void saveVoice(final VoiceCharacter character, final String path) {

        if (recorder != null) {
            stopRecorder();
        }

        SoundPlayer.getInstance().play(this, R.raw.click);

        voiceFileName = String.format("voice_%1$s.wav", String.valueOf(System.currentTimeMillis() / 1000L));

        promptFileName(new ResultCallback() {
            @Override
            public void onComplete() {

                if (recorder != null) {

                    renderVoice(character, new ResultCallback() {
                        @Override
                        public void onComplete() {

                            // path's directory equals the one renderVoice wrote into, because
                            // normalPath and effectPath sit beside audioPath.
                            File dir = new File(path).getParentFile();
                            File file = new File(dir, voiceFileName);
                            if (file.exists() && file.isFile()) {
                                String info = String.format(getString(R.string.info_save_voice), file.getAbsolutePath());
                                showMessage(info);

                                showOptionsDialog(character, path);

                            }

                        }
                    });

                }

            }
        });

        // Counted as soon as the prompt is shown, not after saving. With the extra call in
        // onClick, each save click moves the ad counter forward by two.
        countAndShowAd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_normal:
                // The playing flag decides between play and pause, so one button toggles.
                if (!normalPlaying) {
                    playNormalAudio();
                } else {
                    pauseNormalAudio();
                }
                break;
            case R.id.btn_play_effect:
                if (!effectPlaying) {
                    playEffectAudio();
                } else {
                    pauseEffectAudio();
                }
                break;
            case R.id.btn_save_normal:

                // Both tracks are stopped and reset before the save starts.
                stopNormalAudio();
                stopEffectAudio();

                // The normal save renders from the source with the neutral character; normalPath
                // only supplies the target directory.
                saveVoice(normalCharacter, normalPath);

                countAndShowAd();

                break;
            case R.id.btn_save_effect:

                stopNormalAudio();
                stopEffectAudio();

                // The effect save renders from the source with the loaded character; effectPath
                // only supplies the target directory.
                saveVoice(character, effectPath);

                countAndShowAd();

                break;
            case R.id.btn_back:
                soundPlayer.play(this, R.raw.click);

                stopNormalAudio();
                stopEffectAudio();

                // The players are already stopped here, so exitToChoice only deletes the files,
                // frees BASS and navigates.
                exitToChoice();

                break;
            case R.id.btn_gallery:

                soundPlayer.play(this, R.raw.click);

                // Does the same cleanup as exitToChoice, but frees BASS before stopping the
                // players, also clears characterStore, and opens GalleryActivity sliding in from
                // the right.
                deleteAudioFile(audioPath);
                deleteAudioFile(normalPath);
                deleteAudioFile(effectPath);

                releaseBass();

                stopNormalAudio();
                stopEffectAudio();

                characterStore.clear();

                Intent intent = new Intent(EffectActivity.this, GalleryActivity.class);
                NavigationUtils.startWithTransition(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);

                break;
        }

    }

    /**
     * Reads the intent, binds the views, sets up the ad area and validates the source file,
     * exiting early if it is missing. It then parses the character, derives both render paths,
     * fills in the character name, image and colours, and queues both renders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_effects);

        Intent data = getIntent();

        // Missing extras leave audioPath null and effectId 0; a null path then exits below.
        if (data != null) {
            audioPath = data.getStringExtra("KEY_PATH_AUDIO");
            effectId = data.getIntExtra("effectId", 0);
        }

        layoutPlayers = findViewById(R.id.layout_players);
        playNormalButton = findViewById(R.id.btn_play_normal);
        playEffectButton = findViewById(R.id.btn_play_effect);
        normalSeekBar = findViewById(R.id.seekbar_normal);
        effectSeekBar = findViewById(R.id.seekbar_effect);
        normalNameView = findViewById(R.id.tv_name_normal);
        effectNameView = findViewById(R.id.tv_name_effect);

        // Runs after the first layout pass, when the normal label's measured width is known, and
        // gives the effect label the same width.
        normalNameView.post(new Runnable() {
            @Override
            public void run() {

                int width = normalNameView.getMeasuredWidth();

                ViewGroup.LayoutParams params = effectNameView.getLayoutParams();
                params.width = width;
                effectNameView.setLayoutParams(params);

            }
        });

        header = findViewById(R.id.tv_header);
        header.setTypeface(headerTypeface);

        setupAd();

        // Without an existing source file the screen exits to ChoiceActivity and returns before
        // anything below uses the path.
        if (!StringUtils.isEmpty(audioPath)) {
            File file = new File(audioPath);
            if (file.exists() && file.isFile()) {
                // May finish asynchronously through loadCharacter; the rest of onCreate does not
                // wait for it.
                initCharacter();
            } else {

                showMessage("File not found exception");

                exitToChoice();
                return;
            }
        } else {
            exitToChoice();
            return;
        }

        // Parsed synchronously on the UI thread, whatever initCharacter did; this is the character
        // shown and rendered here.
        character = CharacterParser.parse(AssetUtils.readText(this, "characters.data"), effectId);

        // The names are fixed, so each run overwrites the previous record_normal.wav and
        // record_effect.wav in that directory.
        normalRecordName = String.format("record_%1$s.wav", "normal");
        effectRecordName = String.format("record_%1$s.wav", "effect");

        // The source recording and both rendered files share one directory.
        File dir = new File(audioPath).getParentFile();

        File normalSaveFile = new File(dir, normalRecordName);
        File effectSaveFile = new File(dir, effectRecordName);
        normalPath = normalSaveFile.getAbsolutePath();
        effectPath = effectSaveFile.getAbsolutePath();
        // Neutral character for the comparison track and the normal save.
        normalCharacter = new VoiceCharacter(1, "Normal", "normal", 0, 0);

        characterName = findViewById(R.id.name_character);
        characterImage = findViewById(R.id.img_character);

        characterName.setText(character.getName());

        // getIdentifier returns 0 when no drawable has that name.
        int imgResource = getResources().getIdentifier(character.getImageName(), "drawable", getPackageName());
        characterImage.setImageResource(imgResource);

        int[] colors = character.getRgb();
        if (colors != null) {
            colorRed = colors[0];
            colorGreen = colors[1];
            colorBlue = colors[2];
        }

        // Both renders are queued here and finish later in the background.
        recordEffect(character);
        recordNormal(normalCharacter);

    }

    /**
     * Destroys the banner and releases both players. BASS is freed on the exit and gallery paths,
     * not here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

        stopNormalAudio();
        stopEffectAudio();
    }

    /**
     * The back key is consumed and leaves through exitToChoice, which also deletes the recordings;
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitToChoice();
                break;
            default:
                consume = super.onKeyDown(keyCode, event);
        }

        return consume;
    }

    /**
     * Pauses rather than stops, so coming back to the screen can resume from the same position.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pauseNormalAudio();
        pauseEffectAudio();

    }

    /**
     * The flag is set before the attempt, so a second call is skipped, and cleared on failure so a
     * later call can retry. Device -1 selects the default output at 44100 Hz with no flags.
     */
    public void initBass() {
        if (!bassInitialized) {
            bassInitialized = true;

            if (!BASS.BASS_Init(-1, 44100, 0)) {
                new Exception(TAG + " Can't initialize device").printStackTrace();
                bassInitialized = false;
                return;
            }

            // Plugin libraries are loaded from the app's native library directory, and their
            // return values are not checked.
            String appLibPath = getApplicationInfo().nativeLibraryDir;

            try {
                // init plugins
                BASS.BASS_PluginLoad(appLibPath + "/libbass_fx.so", 0);
                BASS.BASS_PluginLoad(appLibPath + "/libbassenc.so", 0);
                BASS.BASS_PluginLoad(appLibPath + "/libbassmix.so", 0);
                BASS.BASS_PluginLoad(appLibPath + "/libbasswv.so", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Seeks in whole seconds: dragging to 7 calls seekTo(7000). The ticker's updates arrive with
     * fromUser false and are ignored, and a drag after the player is released does nothing. It is
     * bound again for each new player, replacing the previous listener.
     */
    public void bindNormalSeekBar() {
        normalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (normalPlayer != null && fromUser) {
                    normalPlayer.seekTo(progress * 1000);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Effect counterpart, with the same mapping from seconds to milliseconds and the same check
     * against a released player.
     */
    public void bindEffectSeekBar() {
        effectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (effectPlayer != null && fromUser) {
                    effectPlayer.seekTo(progress * 1000);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Counts playback ends and saves. Calls 1 to 4 only count; the fifth call resets the counter
     * to 0 and shows the interstitial ad.
     */
    public void countAndShowAd() {

        adCounter += 1;

        if (adCounter >= 5) {

            adCounter = 0;

            showInterstitialAd();
        }

    }

}
