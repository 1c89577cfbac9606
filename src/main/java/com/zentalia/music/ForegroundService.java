/*
 * Runs music playback inside an Android foreground service driven by short text commands, which
 * arrive as the "data" extra of start intents or as internal calls to service(). Each command is
 * dispatched on its second character. A play command chains focus request, player creation,
 * equalizer setup, file load, volume, seek and start, and the completion listener feeds the rest
 * of the playlist back into that same play command. All handlers share state in static fields,
 * with mediaplayerstatus marking closed (0), playing (1) or busy (2). Replies go out as
 * broadcasts, and closing restores equalizer and volume, releases the player and stops the
 * service.
 */
package com.zentalia.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

//----------------------------------------------------
//  Java Foreground Service
//----------------------------------------------------
public class ForegroundService extends Service {

    public static String headerfull;
    /**
     * Remaining playlist text with the current entry first and entries separated by backticks; the
     * completion listener reads it to choose what to play next.
     */
    public static String playlist;
    public static int duration;
    /**
     * 0 means no player exists, 1 means a player is set up or playing, and 2 means a command is
     * part-way through changing state; the status command reports 2 as "busy".
     */
    public static int mediaplayerstatus;
    /**
     * Index taken from the first field of the current playlist entry, or -1 when nothing is
     * loaded.
     */
    public static int highlightfile;
    public static MediaPlayer mediaplayer = null;
    public static Equalizer equalizer = null;
    public static int audiosessionid;
    /**
     * Smaller magnitude of the two ends of the equalizer's band level range, used to scale
     * computed tone levels into band levels.
     */
    public static int equalizerrange;
    public static int equalizerbands;
    /**
     * Band levels read when the equalizer was created, kept as strings so closing can restore
     * them.
     */
    public static String[] equalizerinit;
    /**
     * Band centre frequencies as returned by Equalizer.getCenterFreq, in milliHertz, one string
     * per band.
     */
    public static String[] equalizerfreq;
    public static String[] equalizercurrent;
    public static PowerManager powermanager = null;
    public static PowerManager.WakeLock wakelock = null;
    public static AudioManager audiomanager = null;
    /**
     * Stream volume the user chose without the playlist's offset; volumebump is the offset added
     * on top, and closing sets the stream back to basevolume.
     */
    public static int basevolume;
    public static int volumebump;
    public static int maxvolume;
    /**
     * Set to 1 when an audio focus loss paused playback, so a later focus gain knows to resume.
     */
    public static int paused;
    /**
     * 1 uses the in-app equalizer, 0 disables it and opens a system audio effect session, 2
     * disables it with no session.
     */
    public static int toneon;

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    public static NotificationManager notificationmanager = null;

    // Initializing the service
    @Override
    public void onCreate() {
        NotificationChannel notificationchannel = null;
        audiomanager = null;
        mediaplayer = null;
        equalizer = null;
        powermanager = null;
        wakelock = null;
        // Static fields outlive a service instance within the process, so each new instance starts
        // from the closed state with no playlist.
        mediaplayerstatus = 0;
        highlightfile = -1;
        playlist = "";
        paused = 0;
        toneon = 0;
        volumebump = 0;
        basevolume = 0;
        maxvolume = 0;

        super.onCreate();

        // --- Creating the Notification Channel
        // --------------------------------------------------------------

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and sound turned off keeps the ongoing
            // playback notification silent.
            notificationchannel = new NotificationChannel("channel_id", "Notification Channel",
                    NotificationManager.IMPORTANCE_LOW);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationchannel.setSound(null, null);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
        notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.createNotificationChannel(notificationchannel);

        // --- Creating the Notification
        // ---------------------------------------------------------------

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id");
            builder.setContentTitle("Demo Music Player");
            builder.setContentText("");
            builder.setSmallIcon(R.drawable.ic_stat_name);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_name));
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            // Tapping the notification opens MainActivity; FLAG_IMMUTABLE prevents the pending
            // intent from being filled in by other apps.
            builder.setContentIntent(PendingIntent.getActivity(this, 1001, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
            Notification notification = builder.build();
            NotificationManagerCompat notificationmanager = NotificationManagerCompat.from(this);
            notificationmanager.notify(3001, notification);
            // Uses the same id 3001 as the notify call above, so the posted notification becomes
            // the foreground notification.
            startForeground(3001, notification);
        }

    // Execute control commands received from main activity
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any value returned by service() is dropped here; callers learn outcomes only through
        // broadcasts.
        String data = intent.getStringExtra("data");
        service(data);
        // START_NOT_STICKY means the system does not recreate the service after killing it, so it
        // is never restarted with a null intent.
        return START_NOT_STICKY;
    }

    // Broadcasting data back with command response based on request
    public void broadcast(String data) {
        // Replies use action com.zentalia.music.RESPONSE with the text in the "data" extra, for
        // example "playing,3,52000,180000" for highlight index, position and duration in
        // milliseconds.
        Intent broadcastintent = new Intent();
        broadcastintent.setAction("com.zentalia.music.RESPONSE");
        broadcastintent.putExtra("data", data);
        sendBroadcast(broadcastintent);
        }

    /**
     * Reacts to ACTION_AUDIO_BECOMING_NOISY; the F command registers it and the close command
     * unregisters it.
     */
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MU must come before MZ, because MZ ends in the close command, which releases and
            // nulls the player whose position MU reads.
            service("MU");
            service("MZ");
            }
    };

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent loss saves the position, then pauses and closes the whole session.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mediaplayerstatus == 1) {
                service("MU");
                service("MZ");
                paused = 1;
                }

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mediaplayerstatus == 1) {
                service("MU");
                // Transient losses only pause, keeping the player alive so AUDIOFOCUS_GAIN can
                // start it again; a duckable loss is handled the same way instead of lowering the
                // volume.
                mediaplayer.pause();
                paused = 1;
                }

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && mediaplayerstatus == 1) {
                service("MU");
                mediaplayer.pause();
                paused = 1;
                }

            // Resumes only when paused is 1, that is, after one of the focus losses above.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN && paused == 1) {
                mediaplayer.start();
                paused = 0;
                }
            }
    };

    // Service methods
    public String service(String command) {
        // Commands are dispatched on the second character only, so the first is ignored; internal
        // calls use "M" as a prefix. The return value is "" unless a branch sets it, and the I, Q
        // and close branches always return "".
        String result = "";
        AudioFocusRequest audiofocusrequest;
        int retval, x;

        // --- Get status
        // -----------------------------------------------------------------------

        if (command.charAt(1) == "I".charAt(0)) {
            // Reports "playing,index,position,duration" while playing, "closed" plus stopping the
            // service when no player exists, and "busy" while another command is mid-change.
            if (mediaplayerstatus == 1) {
                broadcast("playing," + highlightfile + "," + mediaplayer.getCurrentPosition() + "," + duration);
            } else if (mediaplayerstatus == 0) {
                broadcast("closed");
                stopSelf();
            } else
                broadcast("busy");
            return result;
        }

        if (command.charAt(1) == "Q".charAt(0)) {
            if (mediaplayerstatus == 1) {
                // Sends the header set by the last play command after a backtick separator.
                broadcast("isplaying" + "`" + headerfull);
            } else {
                SystemClock.sleep(25);
                stopSelf();
            }
            return result;
        }

        // --- Start up ---
        // -----------------------------------------------------------------------

        if (audiomanager == null) {
            audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The generated session id is later given to the player in the O command, so the
            // equalizer created on the same id processes the player's output.
            audiosessionid = audiomanager.generateAudioSessionId();
            maxvolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            basevolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);

            equalizer = new Equalizer(0, audiosessionid);
            short[] range = equalizer.getBandLevelRange();
            if (range[0] < 0)
                range[0] = (short) -range[0];
            if (range[1] < 0)
                range[1] = (short) -range[1];
            // For -1500 to 1500 millibels both ends become 1500 and equalizerrange is 1500; for
            // -1200 to 1500 it is 1200.
            equalizerrange = range[0] > range[1] ? range[1] : range[0];
            equalizerbands = equalizer.getNumberOfBands();
            String buildinit = "";
            String buildfreq = "";
            // Builds comma-separated strings of each band's level and centre frequency, then
            // splits them into per-band arrays indexed by band number.
            for (x = 0; x < equalizerbands; x++) {
                if (x != 0)
                    buildinit += ",";
                if (x != 0)
                    buildfreq += ",";
                buildinit += equalizer.getBandLevel((short) x);
                buildfreq += equalizer.getCenterFreq((short) x);
            }
            equalizerinit = buildinit.split(",");
            equalizerfreq = buildfreq.split(",");
        }

        if (powermanager == null) {
            powermanager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is acquired when
            // the player is created and released on close.
            wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rsm::pwl");
        }

        // --- Play a playlist entry
        // -------------------------------------------------------------------

        if (command.charAt(1) == "P".charAt(0)) {
            // From the closed state audio focus comes first; MF returns "good" or "failed", and
            // only the leading 'g' is compared.
            if (mediaplayerstatus == 0) {
                retval = service("MF").charAt(0);
                if (retval != "g".charAt(0)) {
                    result = "failedfocus";
                    return result;
                }
                // Marks busy before MO creates the player and its completion listener; a play
                // command arriving while a player exists skips both and reuses that player.
                mediaplayerstatus = 2;
                service("MO");

            } else
                mediaplayerstatus = 2;

                //--- Setup the equalizer
            playlist = command.substring(2);
            // Play text is an optional equalizer section starting with 'e', an optional header
            // starting with 'h', then playlist entries, each section and entry ended by a
            // backtick.
            if (playlist.length() >= 2 && playlist.charAt(0) == "e".charAt(0)) {

                // --- Set filter marker
                x = (playlist + "`").indexOf("`");
                // x is the first backtick's index, or the text length if none; "e0`" and "e2`"
                // give x of 2, while "e250|4000|5|0|-5`" gives a larger x and takes this branch.
                if (x > 2) {
                    toneon = 1;
                    // Builds an ME command from the five parameters between 'e' and the backtick;
                    // enabling first matters because ME does nothing while the equalizer is
                    // disabled or toneon is not 1.
                    command = "ME" + playlist.substring(1, x);
                    playlist = playlist.substring(x + 1);
                    if (equalizer.getEnabled() == false)
                        equalizer.setEnabled(true);
                    service(command);
                } else if (playlist.charAt(1) == "0".charAt(0)) {
                    // Drops the three characters "e0`", disables the in-app equalizer and
                    // announces the session so a system audio effect panel can attach; closing
                    // sends the matching close broadcast.
                    toneon = 0;
                    playlist = playlist.substring(3);
                    if (equalizer.getEnabled() == true)
                        equalizer.setEnabled(false);

                    Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audiosessionid);
                    intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
                    sendBroadcast(intent);

                } else if (playlist.charAt(1) == "2".charAt(0)) {
                    // Drops "e2`", leaving output with neither the in-app equalizer nor an effect
                    // session.
                    toneon = 2;
                    playlist = playlist.substring(3);
                    if (equalizer.getEnabled() == true)
                        equalizer.setEnabled(false);
                }
            }

            // --- Set header full string
            if (playlist.length() >= 1 && playlist.charAt(0) == "h".charAt(0)) {
                // Keeps the text between 'h' and the next backtick as headerfull, which the Q
                // command reports.
                x = (playlist + "`").indexOf("`");
                headerfull = playlist.substring(1, x);
                playlist = playlist.substring(x + 1);
            }

            // --- Process file to play
            command = playlist.substring(0, (playlist + "`").indexOf("`"));
            // Fields are highlight index, uri, start position in milliseconds and volume step, so
            // an entry 3|uri|52000|4 starts at 52 seconds with step 4.
            String filedata[] = command.split("\\|");
            highlightfile = Integer.parseInt(filedata[0]);
            result = service("ML" + filedata[1]);
            // A load error leaves mediaplayerstatus unchanged, so after a failed load from a
            // running player status queries report "busy".
            if (result.length() != 0) {
                result = "failedload";
                return result;
            }
            // Volume and seek are applied after ML prepares the player and before MT starts it, so
            // playback begins at the requested position.
            service("MV" + filedata[3]);
            service("MR" + filedata[2]);
            service("MT");
            // Only after starting is the status set to playing and the status reply broadcast.
            mediaplayerstatus = 1;
            broadcast("playing," + highlightfile + "," + mediaplayer.getCurrentPosition() + "," + duration);
            result = "true";
        }

        // --- Create mediaplayer
        // --------------------------------------------------------------------

        else if (command.charAt(1) == "O".charAt(0)) {
            // The player joins the generated audio session so the equalizer applies; setWakeMode
            // makes it hold its own partial wake lock while playing.
            mediaplayer = new MediaPlayer();
            mediaplayer.setAudioSessionId(audiosessionid);
            mediaplayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaplayer.setVolume(1f, 1f);
            // The service's wake lock is acquired once per player and released only in the close
            // command.
            wakelock.acquire();
            mediaplayerstatus = 1;

            // When a track ends, the listener decides from the playlist text whether to stop,
            // replay or advance, then feeds the chosen text back to the play command.
            mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Busy while choosing the next step; the play command then reuses the existing
                    // player because the status is not 0.
                    mediaplayerstatus = 2;

                    String playing = playlist;

                    // --- Check for end of list
                    int x = playing.indexOf("`");
                    // No backtick means the finished entry was the last one.
                    if (x < 0) {
                        playlist = "";
                        highlightfile = -1;
                        duration = 1;
                        // Seeking to 0 first makes MU store a playtime of 0, and MU must run
                        // before MC, which releases the player MU reads.
                        service("MR0");
                        service("MU");
                        service("MC");
                        broadcast("complete");
                    } else {

                        // --- Check for repeat
                        if (playing.charAt(playing.length() - 1) == "`".charAt(0)) {
                            // A trailing backtick marks repeat; the backward scan stores the last
                            // pipe, before the volume field, in pipe and the one before it, before
                            // the position field, in x.
                            int pipe = -1;
                            x = -1;
                            int check = playing.length() - 1;
                            while (check > 0) {
                                if (playing.charAt(check) == "|".charAt(0)) {
                                    if (pipe < 0)
                                        pipe = check;
                                    else {
                                        x = check;
                                        check = 0;
                                    }
                                }
                                check -= 1;
                            }
                            // For "3|uri|52000|4`" this yields "3|uri|0|4`", so the track replays
                            // from the start and the list does not advance.
                            playing = playing.substring(0, x + 1) + "0" + playing.substring(pipe);
                        }

                        // --- Get next file
                        else {
                            // Drops the finished entry; the play command then sets highlightfile
                            // again from the next entry's index field.
                            highlightfile += 1;
                            playing = playing.substring(playing.indexOf("`") + 1);
                        }

                        // --- Play next file
                        service("MP" + playing);
                    }
                }
            });

        }

        // --- Close and release resources
        // ---------------------------------------------------------

        else if (command.charAt(1) == "C".charAt(0) || command.charAt(1) == "X".charAt(0)) {
            // With no player, closing only stops the service.
            if (mediaplayerstatus == 0) {
                stopSelf();
                return result;
            }

            mediaplayerstatus = 2;
            AudioAttributes audioattributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // A request with the same attributes and listener is rebuilt so it can be passed to
            // abandonAudioFocusRequest below.
            audiofocusrequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioattributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .build();

            // Restores the startup band levels when the in-app equalizer was in use; with toneon 0
            // the effect session opened by the play command is closed instead.
            if (toneon == 1) {
                for (x = 0; x < equalizerbands; x++)
                    equalizer.setBandLevel((short) x, (short) Integer.parseInt(equalizerinit[x]));
                if (equalizer.getEnabled() == true)
                    equalizer.setEnabled(false);
                } else if (toneon == 0) {
                    Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audiosessionid);
                    sendBroadcast(intent);
                }
            equalizer.release();

            // --- Set volume
            int thisvolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Same base volume rule as the V command; setting the stream to basevolume then
            // removes the playlist's bump.
            if (thisvolume < maxvolume && thisvolume > 0)
                basevolume = thisvolume - volumebump;
            else if (thisvolume >= maxvolume && thisvolume - volumebump > basevolume)
                basevolume = thisvolume - volumebump;
            else if (thisvolume <= 0 && thisvolume - volumebump < basevolume)
                basevolume = thisvolume - volumebump;
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, basevolume, 0);
            audiomanager.abandonAudioFocusRequest(audiofocusrequest);
            // Pairs with the registration in the F command.
            unregisterReceiver(becomingNoisyReceiver);

            mediaplayer.reset();
            mediaplayer.release();
            mediaplayer = null;
            wakelock.release();

            broadcast("closed");
            // Status 0 is set only after the player is released and "closed" is broadcast.
            mediaplayerstatus = 0;
            stopSelf();
            return result;

        } else if (command.charAt(1) == "F".charAt(0)) {

            // --- Request audio focus
            AudioAttributes audioattributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Delayed gain is allowed, but AUDIOFOCUS_REQUEST_DELAYED still yields "failed" here
            // because only an immediate grant counts.
            audiofocusrequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioattributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .build();

            result = "failed";
            x = audiomanager.requestAudioFocus(audiofocusrequest);
            if (x == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                // The noisy receiver is registered only on a granted request.
                registerReceiver(becomingNoisyReceiver, intentFilter);
                result = "good";
            }

        } else if (command.charAt(1) == "L".charAt(0)) {
            //--- Load file into mediaplayer
            mediaplayer.reset();
            try {
                // The reset above returns the reused player to idle before a new source; the uri
                // is the text after the two command characters.
                mediaplayer.setDataSource(getApplicationContext(), Uri.parse(command.substring(2)));
            } catch (IllegalArgumentException iae) {
                // Codes 1 to 4 mark setDataSource failures and 5 and 6 prepare failures; an empty
                // result means success, which the play command checks.
                result = "1";
            } catch (SecurityException se) {
                result = "2";
            } catch (IllegalStateException ise) {
                result = "3";
            } catch (IOException ioe) {
                result = "4";
            }
            if (result.length() == 0) {
                try {
                    // prepare() blocks until the source is ready, so the duration can be read
                    // right after.
                    mediaplayer.prepare();
                } catch (IllegalStateException ise) {
                    result = "5";
                } catch (IOException ioe) {
                    result = "6";
                }
            }
            duration = mediaplayer.getDuration();

        } else if (command.charAt(1) == "T".charAt(0)) {
            // --- Start the mediaplayer
            mediaplayer.start();

        } else if (command.charAt(1) == "E".charAt(0)) {
            //--- Execute visual equalizer commands
            if (equalizer == null) {
                // Levels change only when the equalizer exists, is enabled and toneon is 1;
                // otherwise "" is returned.
                return result;
            }
            if (equalizer.getEnabled() == false) {
                return result;
            }
            if (toneon != 1) {
                return result;
            }

            command = command.substring(2);
            // Parameters are f1|f2|v1|v2|v3: low and high corner frequencies in Hz, then weights
            // for the low, middle and high curves of tone().
            String setup[] = command.split("\\|");
            int f1 = Integer.parseInt(setup[0]);
            int f2 = Integer.parseInt(setup[1]);
            int v1 = Integer.parseInt(setup[2]);
            int v2 = Integer.parseInt(setup[3]);
            int v3 = Integer.parseInt(setup[4]);

            for (x = 0; x < equalizerbands; x++) {
                if (x != 0)
                    result += ",";
                // Centre frequencies are in milliHertz, so dividing by 1000 gives Hz to match the
                // corners.
                double freq = Double.parseDouble(equalizerfreq[x]) / 1000;
                double v = tone(freq, f1, f2, v1, v2, v3);
                // With equalizerrange 1500, a band where tone returns 1.0 gets round(1.0 * 1500 /
                // 2) = 750 millibels.
                result += Math.round((v * equalizerrange) / 2);
                }
            equalizercurrent = result.split(",");
            for (x = 0; x < equalizerbands; x++) {
                equalizer.setBandLevel((short) x, (short) Integer.parseInt(equalizercurrent[x]));
                }
                // Returns the applied parameter text rather than the levels.
                result = command;

        } else if (command.charAt(1) == "Z".charAt(0)) {
            //--- Pause playback
            if (mediaplayer.isPlaying())
                mediaplayer.pause();
            // Pausing also runs the close command, so it releases the player, restores volume and
            // equalizer and stops the service; the result is "".
            result = service("MC");

        } else if (command.charAt(1) == "R".charAt(0)) {
            // --- Set playback position
            mediaplayer.seekTo(Integer.parseInt(command.substring(2)));

        } else if (command.charAt(1) == "D".charAt(0)) {
            // --- Get duration
            result = String.valueOf(mediaplayer.getDuration());

        } else if (command.charAt(1) == "V".charAt(0)) {
            // --- Set volume
            int thisvolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Strictly between 0 and max, the base is current minus the bump. At max or 0 the bump
            // may have been clipped, so the base only rises at max and only falls at 0; with max
            // 15, base 14 and bump 3 the stream reads 15, 15-3 is not above 14, and base stays 14.
            if (thisvolume < maxvolume && thisvolume > 0)
                basevolume = thisvolume - volumebump;
                else if (thisvolume >= maxvolume && thisvolume - volumebump > basevolume)
                basevolume = thisvolume - volumebump;
                else if (thisvolume <= 0 && thisvolume - volumebump < basevolume)
                basevolume = thisvolume - volumebump;
                // The step is scaled by maxvolume/30 and rounded; with maxvolume 15 and step 4 the
                // bump is round(0.5 * 4) = 2.
                volumebump = Math.round(((float) maxvolume / 30) * Integer.parseInt(command.substring(2)));
            // The target is clamped to 0..maxvolume, so base 14 plus bump 2 is set to 15.
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.min(maxvolume, Math.max(0, basevolume + volumebump)), 0);

        } else if (command.charAt(1) == "U".charAt(0)) {
            //--- Save current playing song information
            File file = new File(getExternalFilesDir(null), "ZentaliaMusicTrack.txt");
            // Writes the current track state to ZentaliaMusicTrack.txt in the app's external files
            // directory, replacing earlier content.
            FileOutputStream fileOutputStream = null;
            // Layout is a "P" line, key=value lines for duration, highlightfile and playtime in
            // milliseconds, then "N".
            String data = "P\n";
            data += "duration=" + duration + "\n";
            data += "highlightfile=" + highlightfile + "\n";
            data += "playtime=" + mediaplayer.getCurrentPosition() + "\n";
            data += "N";
            // Stays "writebad" unless the whole write succeeds.
            result = "writebad";
            try {
                fileOutputStream = new FileOutputStream(file);
                if (!file.exists())
                    file.createNewFile();
                fileOutputStream.write(data.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                result = "writegood";
            } catch (IOException e) {
                // On failure the stream is closed quietly and the result stays "writebad".
                try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e2) { }
            }
        }
        return result;
    }

    // Calculates tone level for equalizer presentation
    public double tone(final double freq1, final int freq2, final int freq3,
                       final int volume1, final int volume2, final int volume3) {
        // Blends three smooth curves in log frequency: a low shelf falling through freq2, a middle
        // band below freq2, and a high shelf rising through freq3.
        final int freqm = Math.floorDiv(freq2, 2);
        // tanh of 4 times the decade distance gives 0.5 at freq2 and tends to 1 below it and 0
        // above; at a tenth of freq2 the weight is (1 + tanh(4))/2, about 0.9997.
        double left = (1 - Math.tanh(4 * (Math.log10(freq1) - Math.log10(freq2)))) / 2;
        // freqm and freqm / 2 use integer division; with freq2 = 1000, freqm is 500, so mid1 rises
        // around 250 Hz and mid2 around 1000 Hz.
        double mid1 = (1 + Math.tanh(4 * (Math.log10(freq1) - Math.log10(freqm / 2)))) / 2;
        double mid2 = (1 + Math.tanh(4 * (Math.log10(freq1) - Math.log10(freqm * 2)))) / 2;
        // The difference is near 1 between those two points and near 0 outside them.
        double mid = mid1 - mid2;
        double right= (1 + Math.tanh(4 * (Math.log10(freq1) - Math.log10(freq3)))) / 2;
        // Weights are divided by 10, so a weight of 10 on a fully active curve contributes 1.0.
        return (left * volume1 + mid * volume2 + right * volume3) / 10;
    }

    // Read text file into variable
    public String getfile(Context context, String filename) {
        // Returns "" when the file is missing or unreadable; bytes are decoded with the platform
        // default charset.
        String result = "";
        File file = new File(context.getExternalFilesDir(null), filename);
        if (file.exists()) {
            try {
                result = new String(Files.readAllBytes(Paths.get(file.toString())));
            } catch (IOException ioe) {
            }
        }
        return result;
    }

    // Create text file with variable content (rewrite)
    public int putfile(Context context, String data, String filename) {
        // Returns 0 after overwriting the file in the external files directory, or 1 on any I/O
        // failure.
        int result = 1;
        FileOutputStream fileOutputStream = null;
        File file = new File(context.getExternalFilesDir(null), filename);
        try {
            fileOutputStream = new FileOutputStream(file);
            if (!file.exists())
                file.createNewFile();
                fileOutputStream.write(data.getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();
                result = 0;
        } catch (IOException e) {
            try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e2) { }
        }
        return result;
    }

    // Add content to the end of an existing text file
    public int addfile(Context context, String data, String filename) {
        // Reads, joins with a newline and rewrites the whole file; a missing file yields content
        // starting with a newline, since getfile returns "".
        String addit = getfile(context, filename) + "\n" + data;
        int result = putfile(context, addit, filename);
        return result;
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
