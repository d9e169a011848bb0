/*
 * Runs a background audio service that owns one ExoPlayer and exposes it through a media library
 * session, so controllers can browse the catalog tree, queue sermons and send two custom commands:
 * close and sleep timer. The player listener drives most of the work. On each item transition it
 * records the new media id, and once the player is ready applyPendingResume may seek to the stored
 * position and tell controllers. When an item ends, the sermon is marked completed and the next
 * one may start. A main-looper handler saves the position every five seconds while playing, and
 * the sleep timer shares that handler and publishes its end time through session extras.
 */
package es.ralsalio.iglesiadelpuente;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Servicio de reproducción en segundo plano. MediaSession se expone mediante
 * MediaLibraryService para que los clientes puedan navegar la biblioteca.
 */
public class PlaybackService extends MediaLibraryService {
    /**
     * Interval between periodic position saves; the saver reschedules itself only while the player
     * reports isPlaying.
     */
    private static final long SAVE_POSITION_EVERY_MS = 5000L;
    /**
     * Seek steps in milliseconds, handed to the player builder and matched by the 30 s back and 10
     * s forward notification buttons.
     */
    static final long REWIND_STEP_MS = 30_000L;
    static final long FORWARD_STEP_MS = 10_000L;
    /**
     * Custom session actions; controllers may send them only because onConnect adds them to the
     * allowed command set.
     */
    static final String COMMAND_SLEEP_TIMER = "es.ralsalio.iglesiadelpuente.SLEEP_TIMER";
    static final String COMMAND_CLOSE = "es.ralsalio.iglesiadelpuente.CLOSE";
    /**
     * Custom command broadcast to controllers after an automatic resume, with the position under
     * KEY_RESUMED_POSITION.
     */
    static final String EVENT_RESUMED_AT = "es.ralsalio.iglesiadelpuente.RESUMED_AT";
    static final String KEY_RESUMED_POSITION = "resumed_position";
    /**
     * Session-extras key holding the sleep timer's end as epoch milliseconds, or 0 when no timer
     * runs.
     */
    static final String KEY_SLEEP_TIMER_ENDS_AT = "sleep_timer_ends_at";
    /**
     * Argument keys of the sleep-timer command: the delay in ms, where 0 or a missing value
     * cancels, and whether to post a notification when it fires.
     */
    static final String KEY_SLEEP_TIMER_MS = "sleep_timer_ms";
    static final String KEY_SLEEP_TIMER_NOTIFY = "sleep_timer_notify";
    /**
     * Channel shared by the media notification provider and the sleep-timer notification.
     */
    private static final String CHANNEL_ID = "sermon_playback";
    private static final int SLEEP_TIMER_NOTIFICATION_ID = 7001;
    /**
     * Both the position saver and the sleep timer are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaLibraryService.MediaLibrarySession session;
    private ExoPlayer player;
    private UserPreferences preferences;
    private MediaLibraryTree library;
    private Runnable sleepTimerRunnable;
    private long sleepTimerEndsAt = 0L;
    /**
     * Media id reached by the last transition and still waiting for STATE_READY to try a resume;
     * empty means nothing is pending.
     */
    private String pendingResumeId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new UserPreferences(this);
        // These increments set what seekBack and seekForward do, which the notification's
        // COMMAND_SEEK_BACK and COMMAND_SEEK_FORWARD buttons trigger.
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(REWIND_STEP_MS)
                .setSeekForwardIncrementMs(FORWARD_STEP_MS)
                .build();
        // The true flag lets the player request and respond to audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA)
                .build(), true);
        // Pauses playback when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        player.setPlaybackSpeed(preferences.playbackSpeed());
        player.addListener(new PlayerListener());

        library = new MediaLibraryTree(this, preferences);
        // The session activity opens the app from the notification, and the custom layout supplies
        // the extra notification buttons.
        session = new MediaLibraryService.MediaLibrarySession.Builder(this, player, new LibraryCallback())
                .setSessionActivity(openAppIntent())
                .setCustomLayout(notificationButtons())
                .build();

        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(CHANNEL_ID)
                .setChannelName(R.string.playback_channel_name)
                .build());
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app task is removed only if nothing is playing, so ongoing
        // audio keeps it alive.
        if (player == null || !player.isPlaying()) stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Stops the saver and the timer first, then saves the position while the player still
        // exists, and only then releases the session before the player.
        handler.removeCallbacks(positionSaver);
        cancelSleepTimer();
        saveCurrentPosition();
        if (session != null) {
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Reschedules itself only while playing; onIsPlayingChanged starts it and removes it.
     */
    private final Runnable positionSaver = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                saveCurrentPosition();
                handler.postDelayed(this, SAVE_POSITION_EVERY_MS);
            }
        }
    };

    private final class PlayerListener implements Player.Listener {
        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            // Only records the id here, because the seek must wait for READY, when the duration is
            // known.
            pendingResumeId = mediaItem == null ? "" : mediaItem.mediaId;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Callbacks can still arrive after onDestroy has nulled the player.
            if (player == null) return;
            if (playbackState == Player.STATE_READY) {
                applyPendingResume();
            } else if (playbackState == Player.STATE_ENDED) {
                onSermonFinished();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Removes any pending run first, so repeated play toggles never stack two saver
            // chains.
            handler.removeCallbacks(positionSaver);
            if (isPlaying) {
                handler.postDelayed(positionSaver, SAVE_POSITION_EVERY_MS);
            } else {
                // A false isPlaying covers pause, buffering and end, and each of them saves once.
                saveCurrentPosition();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.w("IDP_PLAYBACK", "Error de reproducción", error);
        }
    }

    private void applyPendingResume() {
        // The id is cleared before the checks, so each item gets at most one resume attempt even
        // when it re-enters READY after buffering or a seek.
        if (pendingResumeId.isEmpty()) return;
        String sermonId = pendingResumeId;
        pendingResumeId = "";
        long duration = player.getDuration();
        int savedPosition = preferences.playbackPosition(sermonId);
        // Resumes only when the saved position is past 5 s, at least 10 s before the end, and
        // playback is still under 1 s. For example, a save of 120000 in a 3600000 item seeks
        // there, while a save of 3595000 fails 3595000 < 3590000 and playback starts over.
        if (savedPosition > 5000 && duration > 0 && savedPosition < duration - 10_000L
                && player.getCurrentPosition() < 1_000L) {
            player.seekTo(savedPosition);
            Bundle extras = new Bundle();
            extras.putInt(KEY_RESUMED_POSITION, savedPosition);
            if (session != null) {
                session.broadcastCustomCommand(
                        new SessionCommand(EVENT_RESUMED_AT, Bundle.EMPTY),
                        extras
                );
            }
        }
    }

    /**
     * Ends quietly for items without an id. Repeat restarts and returns before any bookkeeping, so
     * a repeating sermon is never marked completed and its position is not cleared.
     */
    private void onSermonFinished() {
        MediaItem current = player.getCurrentMediaItem();
        String sermonId = current == null ? "" : current.mediaId;
        if (sermonId.isEmpty()) return;
        if (preferences.repeatEnabled()) {
            player.seekTo(0L);
            player.play();
            return;
        }
        preferences.setCompleted(sermonId, true);
        // Clears the stored position so the next play of this sermon starts from the beginning.
        preferences.clearPlaybackPosition(sermonId);
        // A catalog that fails to parse comes back empty, so both analytics and autoplay are
        // skipped.
        List<Sermon> sermons = catalog();
        Sermon finished = findById(sermons, sermonId);
        if (finished != null) {
            AnalyticsReporter.report(this, "complete", finished.id, finished.title,
                    SermonDownloader.isDownloaded(this, finished) ? "offline" : "online");
        }
        if (!preferences.autoplayNext()) return;
        // Passes offset 1 and the shuffle preference to SermonQueue.adjacent; a null result leaves
        // playback stopped.
        Sermon next = SermonQueue.adjacent(sermons, sermonId, 1, preferences.shuffleEnabled());
        if (next != null) play(next);
    }

    private final class LibraryCallback implements MediaLibraryService.MediaLibrarySession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(
                MediaSession session,
                MediaSession.ControllerInfo controller
        ) {
            // Starts from the default allowed commands and adds the two custom actions; without
            // them the session would reject CLOSE and SLEEP_TIMER from controllers.
            MediaSession.ConnectionResult baseResult =
                    MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(baseResult.availableSessionCommands.buildUpon()
                            .add(new SessionCommand(COMMAND_CLOSE, Bundle.EMPTY))
                            .add(new SessionCommand(COMMAND_SLEEP_TIMER, Bundle.EMPTY))
                            .build())
                    .setAvailablePlayerCommands(baseResult.availablePlayerCommands)
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                SessionCommand customCommand,
                Bundle args
        ) {
            if (COMMAND_CLOSE.equals(customCommand.customAction)) {
                close();
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            if (COMMAND_SLEEP_TIMER.equals(customCommand.customAction)) {
                // A missing duration reads as 0, which cancels any timer and publishes 0.
                long duration = args.getLong(KEY_SLEEP_TIMER_MS, 0L);
                boolean notify = args.getBoolean(KEY_SLEEP_TIMER_NOTIFY, false);
                setSleepTimer(duration, notify);
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                MediaLibraryService.LibraryParams params
        ) {
            return Futures.immediateFuture(LibraryResult.ofItem(library.root(), params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String parentId,
                int page,
                int pageSize,
                MediaLibraryService.LibraryParams params
        ) {
            // Returns the full child list for parentId whatever page and pageSize are.
            return Futures.immediateFuture(LibraryResult.ofItemList(library.children(parentId), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibraryService.MediaLibrarySession session,
                MediaSession.ControllerInfo browser,
                String mediaId
        ) {
            // Unknown ids are reported as RESULT_ERROR_BAD_VALUE.
            MediaItem item = library.item(mediaId);
            return Futures.immediateFuture(item == null
                    ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                    : LibraryResult.ofItem(item, null));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems
        ) {
            // Items that already carry a playback URI pass through unchanged. Others are looked up
            // by media id and rebuilt, and any with an unknown id or an unplayable URL are
            // dropped, so the result can be shorter than the request or empty.
            List<MediaItem> resolved = new ArrayList<>();
            for (MediaItem item : mediaItems) {
                if (item.localConfiguration != null) {
                    resolved.add(item);
                    continue;
                }
                Sermon sermon = library.findSermon(item.mediaId);
                if (sermon == null || !MediaItems.isPlayableUrl(MediaItems.audioUrl(PlaybackService.this, sermon))) continue;
                // History, completion reset and the play report apply only to sermons that
                // resolved.
                preferences.addToHistory(sermon.id);
                preferences.setCompleted(sermon.id, false);
                AnalyticsReporter.report(PlaybackService.this, "play", sermon.id, sermon.title,
                        SermonDownloader.isDownloaded(PlaybackService.this, sermon) ? "offline" : "online");
                resolved.add(MediaItems.forSermon(PlaybackService.this, sermon));
            }
            return Futures.immediateFuture(resolved);
        }
    }

    /**
     * Repeats the bookkeeping of onAddMediaItems for autoplay, and leaves the player untouched
     * when the URL is not playable.
     */
    private void play(Sermon sermon) {
        String audioUrl = MediaItems.audioUrl(this, sermon);
        if (!MediaItems.isPlayableUrl(audioUrl)) return;
        AnalyticsReporter.report(this, "play", sermon.id, sermon.title,
                SermonDownloader.isDownloaded(this, sermon) ? "offline" : "online");
        preferences.addToHistory(sermon.id);
        preferences.setCompleted(sermon.id, false);
        // Replacing the queue triggers a transition that sets pendingResumeId, so any saved
        // position can be resumed once the player is READY.
        player.setMediaItem(MediaItems.forSermon(this, sermon));
        player.prepare();
        player.play();
    }

    private void saveCurrentPosition() {
        if (player == null) return;
        MediaItem current = player.getCurrentMediaItem();
        if (current == null || current.mediaId.isEmpty()) return;
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        // Skips unknown or non-positive durations, since C.TIME_UNSET is negative, and any values
        // that would not fit the int storage.
        if (position > Integer.MAX_VALUE || duration <= 0 || duration > Integer.MAX_VALUE) return;
        preferences.savePlaybackPosition(current.mediaId, (int) position, (int) duration);
    }

    private void setSleepTimer(long millis, boolean notifyWhenDone) {
        // Cancels any previous timer, so a new command replaces it rather than adding a second
        // one.
        cancelSleepTimer();
        if (millis <= 0L) {
            publishSleepTimer();
            return;
        }
        // For example, 1800000 ms requested at time T gives an end of T + 1800000 and a runnable
        // posted 1800000 ms later.
        sleepTimerEndsAt = System.currentTimeMillis() + millis;
        // When it fires, it pauses, clears the timer state and republishes 0 so controllers see no
        // timer, then notifies if that was asked for.
        sleepTimerRunnable = () -> {
            if (player != null) player.pause();
            sleepTimerRunnable = null;
            sleepTimerEndsAt = 0L;
            publishSleepTimer();
            if (notifyWhenDone) notifySleepTimerDone();
        };
        handler.postDelayed(sleepTimerRunnable, millis);
        publishSleepTimer();
    }

    private void notifySleepTimerDone() {
        // From API 33 posting requires the POST_NOTIFICATIONS runtime grant; without it the
        // notification is skipped with no error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Channels exist only from API 26, so older versions set the priority on the builder
        // instead.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle("Temporizador de apagado")
                .setContentText("La reproducción se ha pausado.")
                .setAutoCancel(true)
                .setContentIntent(openAppIntent());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        // The fixed id makes each new sleep-timer notification replace the previous one.
        manager.notify(SLEEP_TIMER_NOTIFICATION_ID, builder.build());
    }

    private void cancelSleepTimer() {
        // Also works when no timer is set, and always resets both fields.
        if (sleepTimerRunnable != null) handler.removeCallbacks(sleepTimerRunnable);
        sleepTimerRunnable = null;
        sleepTimerEndsAt = 0L;
    }

    private void publishSleepTimer() {
        if (session == null) return;
        Bundle extras = new Bundle();
        extras.putLong(KEY_SLEEP_TIMER_ENDS_AT, sleepTimerEndsAt);
        // Replaces all session extras with a bundle holding only the end time.
        session.setSessionExtras(extras);
    }

    private List<Sermon> catalog() {
        try {
            return Sermon.parseAll(preferences.cachedContentJson());
        } catch (Exception error) {
            return ImmutableList.of();
        }
    }

    private Sermon findById(List<Sermon> sermons, String sermonId) {
        // Linear search by id; returns null when the sermon is absent.
        for (Sermon sermon : sermons) if (sermon.id.equals(sermonId)) return sermon;
        return null;
    }

    private void close() {
        // Saves before stop and clear, because clearing removes the current item that
        // saveCurrentPosition reads; the service and player stay alive.
        saveCurrentPosition();
        cancelSleepTimer();
        publishSleepTimer();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    private ImmutableList<CommandButton> notificationButtons() {
        // Back and forward take compact-view slots 0 and 2; Close sets no slot.
        return ImmutableList.of(
                new CommandButton.Builder(CommandButton.ICON_SKIP_BACK_30)
                        .setDisplayName("30 s atrás")
                        .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                        .setExtras(compactViewSlot(0))
                        .build(),
                new CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_10)
                        .setDisplayName("10 s adelante")
                        .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                        .setExtras(compactViewSlot(2))
                        .build(),
                new CommandButton.Builder(CommandButton.ICON_STOP)
                        .setDisplayName("Cerrar")
                        .setSessionCommand(new SessionCommand(COMMAND_CLOSE, Bundle.EMPTY))
                        .build()
        );
    }

    private Bundle compactViewSlot(int index) {
        Bundle extras = new Bundle();
        // Extras key that the default notification provider reads to place a button in the compact
        // view.
        extras.putInt("androidx.media3.session.command.COMPACT_VIEW_INDEX", index);
        return extras;
    }

    private PendingIntent openAppIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT with the fixed request code 90 means the session activity and the
        // sleep-timer notification share one PendingIntent; API 31 and later require the
        // mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 90, intent, flags);
    }
}
