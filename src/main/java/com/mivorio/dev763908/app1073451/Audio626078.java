/*
 * Drives a playlist screen for audio tracks. It lists the tracks in a RecyclerView, shows
 * transport controls and a seek bar, and forwards play, pause, stop, seek and skip requests to a
 * bound AudioService. It also binds AudioCacheService to download, cancel, delete and reconcile
 * cached copies of tracks. The playlist is either built at once from resource arrays, or loaded
 * and expanded by Audio626078_PlaylistManager, whose results come back as local broadcasts.
 * Shuffle and repeat choices are kept in SharedPreferences and pushed to both the local and the
 * service playlist. onCreate builds the views and starts the playlist; onStart binds both services
 * and registers the receivers; onStop saves, unbinds and unregisters them again.
 */
package com.mivorio.dev763908.app1073451;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as its own click listener for the control buttons and as the item-click and
 * context-menu listener for PlaylistAdapter, so every user action funnels into the methods below.
 */
public class Audio626078 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no theme color chosen yet; onCreate replaces it with AccentColors.getDefault, and
     * the share actions use its name as fallback text.
     */
    int themeColor = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1
     * when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track that waits on the permission
     * step; -1 means none, and it is reset together with pendingRequestCode.
     */
    private int pendingRequestType = -1;
    private static boolean enabledByDefault = true;
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String PLAYLIST_FILENAME = "Audio626078_playlist.json";
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist must go through the playlist manager (load or expand) rather than
     * being built directly; it also decides whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after use so it acts only once.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept and reused by showToast so a new message replaces the text of the one on screen instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Both tint values are recomputed by applyThemeColors; tintColor marks active controls and
     * selectedTintColor marks inactive shuffle and repeat states.
     */
    private int tintColor = -536870913;
    private int selectedTintColor = -536870913;
    /**
     * Last primary color from onToolbarSwatchReady, used as the background of the music control
     * bar.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    /**
     * Keys for the activity-private preferences written by saveScrollPosition; only KEY_LIST_INDEX
     * is read back.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Local playlist; it may be swapped for the service's own instance in onServiceConnected or
     * for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and left in place on disconnect; onDestroy clears
     * it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connect and unbind, and bindPending is set before bindService
     * so onStart does not bind again while a bind is still in flight; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches that decide which context-menu and options-menu entries appear and which
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set only in the cache connection callback and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Cached title view; it is set to null to force a fresh findViewById on next use.
     */
    private TextView titleView;
    private static final String CACHE_FILENAME = "Audio626078_cache.dat";
    /**
     * Phase of the blink cycle; the blinker shows the label when true and hides it when false,
     * then flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Refresh item of the options menu, or null when the menu has not been created or the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * showingTrackInfo tells whether the info dialog is on screen, and trackInfoScrollY is the
     * scroll offset of its description, saved and restored across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Bundle keys for the track-info dialog and the refresh and status state that
     * onSaveInstanceState writes and onCreate reads back.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private View trackInfoView;
    /**
     * Text for the sections of the info dialog; onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start the right loader and it
     * is cleared when the result is shown or loading is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Ids passed to showDialog: 2 is the finished info dialog and 3 the progress dialog shown
     * while info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track index taken from the launching intent's extra, or -1; it is consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Running info-loading task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoLoadTask currentTask;
    /**
     * Restored from saved state and compared by isNewHtml against a stream URI to decide whether
     * to query that stream again; volatile so a write from another thread is seen here.
     */
    volatile String lastFailedHtml;
    /**
     * Cache reconciliation task started on cache connect and cancelled in onStop.
     */
    private CacheSyncTask metadataTask;

    /**
     * Connection to the playback service; on connect it adopts or hands over the playlist and runs
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder carries a reference to the service instance; audioService is checked for
            // null below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first so they match the service state even when no playlist
            // is ready yet.
            updatePlayerUi();

            // A service paused on this playlist starts the blinking time label, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; without a local playlist the service keeps what it
            // has.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets the local playlist; startIndex 0 and auto-play off keep
                // the handover from starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so both share one current index and state, and the
                    // adapter is pointed at it; a different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent takes precedence over the generic auto-play;
                // both flags are cleared so this runs once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // The service may hold other modes than the last drawn ones, so the indicators are
            // redrawn last.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, which playTrackAt
            // uses to rebind.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it opens the cache file, starts reconciliation
     * and queues a merge of this activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is opened before CacheSyncTask runs, because that task queries cache
            // entries through the service.
            audioCacheService.openFile("audio_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.execute();

            // Queued after the task starts, so the reconciliation does not wait for the merge.
            audioCacheService.queueMergeAndDelete(Audio626078.CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The pending loader belongs to the cache connection, so it is dropped with it.
            pendingLoader = null;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingLoader;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Guarded because the label is looked up lazily and may not exist yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Flipped after applying, so the next tick does the opposite; blinkVisible starts
                // false, so the first tick hides the label and the second shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler bound to the thread that creates the activity, used to post track-info results back
     * to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per second; it reschedules itself only while the service
     * reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int pos = audioService.getPosition();

                // -1 means the service has no position, so the label falls back to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so the loop is tied to that view; updatePlayerUi
                    // posts it again when playback is running.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Static accessors for code outside this class
    static int access$1000(Audio626078 audio) {
        // Each accessor of this kind assigns the field and returns the value it just stored, so a
        // caller can use the reset as an expression.
        audio.autoPlayTrack = -1;
        return -1;
    }

    /**
     * Clears autoPlayPending and returns false.
     */
    static boolean access$1300(Audio626078 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    /**
     * Clears pendingLoader and returns null.
     */
    static AudioCacheApi access$1800(Audio626078 audio) {
        audio.pendingLoader = null;
        return null;
    }

    /**
     * Forwards to fillStreamTrackInfo so callers outside the class can fill the dialog fields from
     * stream metadata.
     */
    static void access$2700(Audio626078 audio, AudioItem item, StreamMetadata metadata) {
        audio.fillStreamTrackInfo(item, metadata);
    }

    /**
     * Returns the constant true.
     */
    static boolean access$2800() {
        return true;
    }

    /**
     * Forwards to isCachedFilePresent.
     */
    static boolean access$2900(Audio626078 audio, String path) {
        return audio.isCachedFilePresent(path);
    }

    /**
     * Formats milliseconds with TimeFormatter, the same format used for the time labels.
     */
    static String access$3200(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Entry point for the stream-info callback: it clears the running task and pending item and
     * posts the info dialog to the UI thread.
     */
    static void showStreamTrackInfo(Audio626078 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Forwards to syncServicePlaylist.
     */
    static void access$3400(Audio626078 audio, Playlist newPlaylist) {
        audio.syncServicePlaylist(newPlaylist);
    }

    /**
     * Each of these three returns a fixed constant.
     */
    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean access$4400() {
        return false;
    }

    /**
     * Clears pendingRequestCode and returns -1.
     */
    static int access$4600(Audio626078 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    /**
     * Clears pendingRequestType and returns -1.
     */
    static int access$4900(Audio626078 audio) {
        audio.pendingRequestType = -1;
        return -1;
    }

    /**
     * Resets the dialog scroll offset and returns 0.
     */
    static int resetTrackInfoScroll(Audio626078 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item and returns null.
     */
    static AudioItem clearPendingTrackInfoItem(Audio626078 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Clears the current task reference without cancelling it and returns null.
     */
    static InfoLoadTask clearTrackInfoTask(Audio626078 audio) {
        audio.currentTask = null;
        return null;
    }

    /**
     * These three forward to private helpers so code outside this class can reset the seek bar,
     * start blinking or redraw the indicators.
     */
    static void access$6400(Audio626078 audio) {
        audio.resetSeekBar();
    }

    static void access$6700(Audio626078 audio) {
        audio.startBlinking();
    }

    static void access$7100(Audio626078 audio) {
        audio.updateIndicators();
    }

    /**
     * Fills the info-dialog fields for a live stream; artist, album and year are always blanked,
     * so the dialog shows only title, stream statistics and description.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;

        // StreamMetadata.empty() is compared by identity, so only that exact instance counts as no
        // data.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            // A non-empty song title is added under the stream name after one blank line: title
            // "Radio One" and song "Blue Train" give "Radio One", an empty line, then "Blue
            // Train".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            // Five lines joined by the system line separator, with no separator at the end: online
            // or offline, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            // Without metadata the dialog shows the item title alone and trackInfoShoutcast is
            // empty, which hides that section.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the name is
     * resolved through the cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a new playlist to the service, carrying over which track is current and the playback
     * state when the service was playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A null service playlist skips the reconciliation and the new one is handed over as
            // it is.
            if (servicePlaylist != null) {
                Playlist.checkState();

                // Reconciliation runs only when the service holds something other than the local
                // playlist; a service on a different playlist returns early and is not touched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Restore selection only if current file is the same
                    // as the one playing on the service
                    int index = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. Example: index 3 holds another track after a
                    // reorder, the playing one is found at 5, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so the new list's rows show the same playing or paused state as the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 each time a playlist is handed to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks the seek bar up again if the cached reference was dropped in onStop, then shows
     * position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * The blinker may be null only if the field is cleared, so the call is guarded.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both modes come from preferences first, so the indicators show the persisted choice rather
     * than the playlist's.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // The two calls after playTrackAt compute analytics strings whose results are not used
        // here.
        playTrackAt(position);

        Audio626078.getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // An invalid position adds no entries, so the menu stays empty.
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; the other entries depend only
                // on their feature flags.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony, checked through
            // isPhoneCapable.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: { // Ringtone
                if (ringtoneEnabled) {
                    // Setting a ringtone needs write-settings access first and storage access
                    // second; below API 23 canWriteSettings is true, so only the storage step
                    // remains.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            case 2: { // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            }

            case 3: { // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            }

            case 4: { // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // buildNowPlayingText returns the listening_to text, even for a null
                            // or untitled item.
                            String title = buildNowPlayingText(selectedItem);

                            if (title.length() == 0) {
                                // Fallback share text uses the accent color's display name.
                                title = getString(R.string.listening_to,
                                        AccentColors.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Groups 11 to 19 map to cache and playback actions on the track at this position.
            case 11: { // Download
                startDownload(position);

                break;
            }

            case 12: { // Download in background
                downloadInBackground(position);

                break;
            }

            case 13: { // Cancel Download
                cancelDownload(position);

                break;
            }

            case 14: { // Play
                playTrackAt(position);

                Audio626078.getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Group 15 does exactly what group 14 does.
            case 15: {
                playTrackAt(position);

                Audio626078.getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16: { // Pause
                pauseAt(position);

                break;
            }

            case 17: { // Stop
                stopAt(position);

                break;
            }

            case 18: { // Reset
                resetAt(position);

                break;
            }

            case 19: { // Delete
                deleteAt(position);

                break;
            }

            case 6: { // Track Info
                showTrackInfo(position);

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, even when its feature flag blocked the action.
        return true;
    }

    /**
     * Starts a download that plays the track when done: a play intent for the service is wrapped
     * in a PendingIntent and given to the cache service. Live streams and tracks that cannot be
     * cached are skipped.
     */
    private void startDownload(int position) {
        AudioItem track = getTrackAt(position);

        if (track == null || !track.isCacheable()) {
            return;
        }

        if (track.source.isLive()) {
            return;
        }

        // A fresh request code keeps this PendingIntent distinct, since the system treats
        // PendingIntents with the same request code and equal intents as one.
        final int requestCode = IdGenerator.next();

        String title = track.title;
        Intent serviceIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
        // Player type 0 is passed the same way as in onStart and onClick.
        serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                Audio626078_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
        }

        // A second PendingIntent, with its own fresh code, lets the service reload this activity's
        // saved playlist file when it plays the download.
        Intent loadPlaylistIntent = Audio626078_PlaylistManager.createLoadIntent(this, Audio626078.PLAYLIST_FILENAME);

        serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

        // Without the autoplay PendingIntent no download starts.
        if (autoPlayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return;
        }

        // A bound cache service is called directly; otherwise the same request goes as a DOWNLOAD
        // intent that starts the service.
        if (audioCacheService != null) {
            audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
        } else {
            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);

            intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", autoPlayIntent);

            startService(intent);
        }

        Audio626078.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Same guards as startDownload, but the download runs with no autoplay and no PendingIntent.
     */
    private void downloadInBackground(int position) {
        AudioItem track = getTrackAt(position);

        if (track == null || !track.isCacheable()) {
            return;
        }

        if (track.source.isLive()) {
            return;
        }

        if (audioCacheService == null) {
            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", track.uri);
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);

            startService(intent);
        } else {
            audioCacheService.downloadFile(track.uri);
        }
    }

    /**
     * Cancelling needs the bound cache service; when it is not bound the request is ignored.
     */
    private void cancelDownload(int position) {
        if (playlist == null) {
            return;
        }

        if (audioCacheService == null) {
            return;
        }

        AudioItem track = getTrackAt(position);

        if (track == null) {
            return;
        }

        audioCacheService.cancelDownload(track.uri);
    }

    /**
     * Null when there is no playlist; a bad index is handled by Playlist.getItem.
     */
    private AudioItem getTrackAt(int position) {
        if (playlist != null) {
            return playlist.getItem(position);
        } else {
            return null;
        }
    }

    /**
     * Makes the position current, hands the playlist to the service and sends a play intent for
     * that index; with no service reference or no adapter item it changes only the local index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so recyclerView must be set, as onCreate does.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);

                startService(serviceIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // A service reference with serviceBound false is left after onServiceDisconnected;
                // the play intent is reused to bind again.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Pauses only if the service plays this playlist and the position is its current track; other
     * rows are ignored.
     */
    private void pauseAt(int position) {
        if (audioService == null) {
            return;
        }

        boolean playingSelectedItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

        if (playingSelectedItem) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Same rule as pauseAt but sends the stop action.
     */
    private void stopAt(int position) {
        if (audioService == null) {
            return;
        }

        boolean playingSelectedItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

        if (playingSelectedItem) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Rewinds the current track and clears the cached size of the item at this position; for other
     * rows only the cached size is cleared, and only when the cache service is bound.
     */
    private void resetAt(int position) {
        if (audioService == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        boolean needsUpdate = false;

        boolean playingSelectedItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

        if (playingSelectedItem) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            audioService.seekTo(0);

            if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
            }

            needsUpdate = true;
        } else {
            if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemUri(position), 0);

                needsUpdate = true;
            }
        }

        // Redraws the list only when something was changed, so rows show the new cache size.
        if (needsUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deletes the cached copy, directly when the cache service is bound, otherwise with a DELETE
     * intent that starts it.
     */
    private void deleteAt(int position) {
        if (playlist == null) {
            return;
        }

        AudioItem track = getTrackAt(position);

        if (track != null) {
            if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", track.uri);

                startService(intent);
            } else {
                audioCacheService.deleteCachedFile(track.uri);
            }
        }
    }

    /**
     * Stores the item and shows the progress dialog; onPrepareDialog for that dialog starts the
     * actual loading.
     */
    private void showTrackInfo(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                pendingTrackInfoItem = item;

                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists and the service holds the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Gives "audio_event", built from the lower-cased activity type.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder(Audio626078.ACTIVITY_TYPE.toLowerCase());
        return sb.append("_event").toString();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return Audio626078.helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626078_activity_title);

        // Instantiate a ViewStub and inflate it...
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub; if that yields no view the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity handles all control clicks in onClick, told apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter without a null check, so this view must exist
        // in the layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced, so a color set before this point is kept.
        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        // True when the info dialog was showing or loading before recreation; it chooses the
        // playlist's maximum age below.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(Audio626078.STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedHtml = savedInstanceState.getString(Audio626078.STATE_LAST_BAD_HTML);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(Audio626078.STATE_GETTING_TRACK_INFO);

            // A pending info item also counts as an open dialog, even if the showing flag was
            // false.
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(Audio626078.STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Audio626078.STATE_TRACK_INFO_SCROLL_Y, 0);

            // The last status text is put back into the title view after recreation.
            this.statusText = savedInstanceState.getString(Audio626078.STATE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(Audio626078.STATE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(Audio626078.STATE_NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(Audio626078.STATE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An auto-play track from the launching intent, or -1; the fromNotification extra is
            // read but not used.
            this.autoPlayTrack = intent.getIntExtra(Audio626078.EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made and the result
        // comes later through PlaylistManagerReceiver.
        if (!Audio626078_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626078_track_types, R.array.Audio626078_track_files);

            if (this.playlistExpandable) {
                needRefreshAction = true;

                // Normally 86400000 ms, that is 24 hours; 0 when the info dialog was open or
                // loading.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays,
                // with the persisted modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio626078/playlist_17";

                Playlist.PlaylistExpander configured = expander
                        .withResources(this, R.array.Audio626078_track_files, R.array.Audio626078_track_titles, R.array.Audio626078_track_descriptions, R.array.Audio626078_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.id = getClass().getName();

                this.playlist = configured.build();

                // The adapter is created or updated right away, since no broadcast will deliver
                // this playlist.
                refreshList();
            }
        } else {
            // With the manager busy, the flags are computed only on a fresh start; after
            // recreation the values restored above stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626078_track_types, R.array.Audio626078_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress shows the refresh spinner, or queues it until the menu
            // exists.
            if (Audio626078_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Stores the action and position, then either asks for storage permission (rationale dialog or
     * direct request) and returns, or, when it is already granted, sets the sound at once and
     * clears the pending state.
     */
    private void checkStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first; OK requests with the
            // stored code and Cancel or dismiss clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio626078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                // The group number is the permission request code, so onRequestPermissionsResult
                // can tell which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other codes
        // set nothing but still clear the pending state.
        switch (requestCode) {
            case 1: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case 2: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case 3: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);

                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the user to open the system write-settings screen for this package; request code 50
     * brings the answer back through onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * The cases match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4); any other value, 3 included, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int textId = 0;

        switch (type) {
            case 1: {
                textId = R.string.ringtone;

                break;
            }

            case 2: {
                textId = R.string.notification_sound;

                break;
            }

            case 4: {
                textId = R.string.alarm_sound;

                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(textId);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so the spinner can be attached later; a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;

                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;

                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;

        switch (id) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            // Share text prefers the service's now-playing text, skipped when it is the no-track
            // text, plus the URI of a remote item; otherwise it uses the playlist's current item,
            // and finally a fallback based on the theme color.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        // A space separates the URI from any text before it; with no text the URI
                        // stands alone.
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AccentColors.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            // This entry shows only a toast.
            case (R.id.goto_current_track): {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            // The scroll position is saved before expansion replaces the list, so refreshList can
            // restore it.
            case (R.id.refresh): {
                saveScrollPosition();

                expandPlaylist();

                Audio626078.getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
        }

        // Unhandled items fall through to the superclass.
        return (handled) || (super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that exist, appends the URI for
     * remote items, and uses the URI alone when the title is empty; the result is always passed
     * through the listening_to text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistPresent = (artist != null) && (artist.length() > 0);
                boolean albumPresent = (album != null) && (album.length() > 0);
                boolean yearPresent = (year != null) && (year.length() > 0);

                title = item.title;

                // Example: title "Intro", no artist, album "Live", year "1999" gives "Intro (Live,
                // 1999)"; with none of the three the parentheses are left out.
                if (artistPresent || albumPresent || yearPresent) {
                    title += " (";

                    if (artistPresent) {
                        title += artist;

                        if (albumPresent) {
                            title += ", " + album;
                        }

                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else {
                        if (albumPresent) {
                            title += album;

                            if (yearPresent) {
                                title += ", " + year;
                            }
                        } else {
                            if (yearPresent) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // A remote item's URI follows after one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
            } else {
                // Without a title only the URI is used, and a null or empty URI leaves the text
                // empty.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Hands the local playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final int index = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                startService(intent);

                Audio626078.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another playlist or none, only the local selection moves back
            // and the list is redrawn; nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same rule as the previous button, moving forward with AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;
                }
            }
        }
    }

    /**
     * Finds the label lazily and leaves it alone when the layout lacks it.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared against the
     * no-track text to decide when to overwrite it.
     */
    private String statusText;

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist; everything else is
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws for a null or unknown name, so the service must
                // send one of the enum's names.
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hideTrackTitle();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        hideTrackTitle();

                        // After a stop the title is blanked unless it already reads as no track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes duration, position and the progress loop through
                    // updatePlayerUi.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitle();
                        break;
                    }

                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }
                }

                // The list is redrawn after every state change so the row indicators match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null, as it is
                // between onStop and the next updatePlayerUi.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text; non-empty text is blanked when the service
                // is stopped and the title already shows something other than no track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text if playback is stopped,
                    // but status text is anything but "no track".

                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlists from the manager: LOADED and EXPANDED replace the local playlist,
     * NOT_LOADED starts an expansion, and ERROR hides the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, so it compares the service
                // against the old playlist.
                boolean needPlaylistUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read first and written onto the new playlist, so the persisted choices
                // override those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio626078_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the current track and state over before the list
                    // is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    // The loaded playlist is handed back to the manager and saved.
                    savePlaylist();

                    if (needPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this playlist starts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved playlist falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlaylistUpdate = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio626078_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (needPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local name hides the statusText field, which stays unchanged here.
                String statusText = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // PlaylistStatus.valueOf throws for names outside the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();

                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Puts a progress view on the refresh item; with no item yet, startProgressWhenReady is set so
     * onCreateOptionsMenu can do it later.
     */
    private void showRefreshItem() {
        boolean waitForReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            waitForReady = true;
        }

        startProgressWhenReady = waitForReady;
    }

    /**
     * Clears the spinner and the pending flag, so a later menu creation does not start it again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (itemIndex == -1) {
            itemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(Audio626078.KEY_LIST_INDEX, itemIndex);

                if (playlist != null) {
                    editor.putString(Audio626078.KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(Audio626078.KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Only the list index is read back; the state and track keys are not used here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        int position = 0;

        if (prefs != null) {
            position = prefs.getInt(Audio626078.KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Shared preference file that holds shuffle and repeat modes, separate from the
     * activity-private one used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name outside the enum makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Defaults to OFF when nothing is stored; the same valueOf rule applies.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The preferences value wins; the playlist's, then the service's, then SEQUENTIAL are used
     * only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * A missing telephony service counts as capable; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 write-settings access needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind when onStart runs again before the connection arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound becomes true only in the connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");

            // Each filter takes CATEGORY_DEFAULT so broadcasts sent with that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before either connection arrives, so it first shows the idle state.
        updatePlayerUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(Audio626078.STATE_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }

        outState.putString(Audio626078.STATE_LAST_BAD_HTML, this.lastFailedHtml);

        outState.putBoolean(Audio626078.STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt(Audio626078.STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
                }
            }
        }

        outState.putString(Audio626078.STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(Audio626078.STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(Audio626078.STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(Audio626078.STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(Audio626078.STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(Audio626078.STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(Audio626078.STATE_START_PROGRESS, this.startProgressWhenReady);
        outState.putBoolean(Audio626078.STATE_NEED_REFRESH, this.needRefreshAction);
        outState.putBoolean(Audio626078.STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);

        outState.putString(Audio626078.STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio626078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // bindPending is cleared only here, so a bind that never connected keeps onStart from
        // binding again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces a fresh lookup after restart; broadcasts that arrive before then
        // skip seek bar updates.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load this activity's playlist file; a result arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeInMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.action.LOAD", null, this, Audio626078_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", Audio626078.PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

        startService(loadIntent);
    }

    /**
     * The current playlist is handed to the manager before the save intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.action.SAVE", null, this, Audio626078_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", Audio626078.PLAYLIST_FILENAME);

        Audio626078_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Registers an empty playlist shell with the same name, id and modes as the manager's current
     * playlist and asks the manager to fill it from the four resource arrays and save it; the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev763908.app1073451.Audio626078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626078_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio626078/playlist_17";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        // This local playlist hides the field; the field changes only when the broadcast arrives.
        Playlist playlist = playlistExpander.build();

        Audio626078_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626078_track_files);
        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626078_track_titles);
        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626078_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626078_track_types);

        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", Audio626078.PLAYLIST_FILENAME);

        expandIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service on this playlist the controls go idle: seek bar disabled at zero,
            // both times 0:00, title set to no track.
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // With no track loaded only the seek bar is zeroed and the labels keep their text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it reads as no track, so an
                    // error message stays until playback changes.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position and duration of -1 both show as 0:00.
                    int pos = audioService.getPosition();

                    String time;

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);

                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();

                    time = "0:00";

                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }

                    setTotalTime(time);

                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags and only when the service plays this playlist, though
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blink and makes the label visible, because the blink may have stopped while it was
     * hidden.
     */
    private void hideTrackTitle() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the scroll,
     * then runs a pending auto-play when the service is known.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626078));
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playlistWasInService = playlist.isSamePlaylist(audioService.getPlaylist());

            // Reads as stopped OR (paused AND playing another playlist): a service paused on
            // another playlist is taken over, one paused on this playlist is not.
            if (audioService.isStopped() || audioService.isPaused() && !playlistWasInService) {
                playTrackAt(autoPlayTrack);
            }

            // The requested track is cleared whether or not it was played.
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }

            boolean playlistWasInService = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistWasInService)) {
                playTrackAt(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Shows pause only when playing and the service holds this playlist, otherwise play; one of
     * the two is visible at any time.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        int startedPlaying = 0;

        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                startedPlaying = 1;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (startedPlaying != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (startedPlaying != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio626078_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's one and shuffles each; the
     * service's copy is not shuffled again when it has the same tracks as the local playlist. The
     * mode is then persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !currentPlaylist.hasSameTracks(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and persists
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL uses the muted tint; SHUFFLE uses the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleIndicator.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);

                break;
            }

            case SHUFFLE: {
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
            }

            default: {
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleIndicator.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * ONE_TRACK gets the single-repeat icon, ALL_TRACKS the normal one with the active tint, and
     * OFF the normal icon with the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF: {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);

                break;
            }

            case ONE_TRACK: {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
            }

            case ALL_TRACKS: {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

                break;
            }

            default: {
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatIndicator.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * With -1 the text color comes from the toolbar theme, and without that theme tintColor keeps
     * its previous value; the muted tint is the theme's secondary text color based on tintColor.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));

                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        selectedTintColor = tintColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            selectedTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(selectedTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Refuses when external storage is not mounted, for live streams, and for ringtones on devices
     * without telephony (type 1 is TYPE_RINGTONE); otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (selectedItem != null) {
                if (selectedItem.source.isLive()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    return;
                }

                if (!isPhoneCapable() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", selectedItem);
                serviceIntent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; back or outside taps
     * go to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True for a non-null value that differs from lastFailedHtml.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(this.lastFailedHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and removes the dialog
                // so it is built fresh next time; with no running task nothing is cleared.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;

                                    pendingTrackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Audio626078.DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is set.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown only when its value is
                // non-empty; the artist, album, year, trackInfoShoutcast and description sections
                // all follow this rule.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);

                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, after the dialog has laid
                        // out its content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Audio626078.DIALOG_GETTING_TRACK_INFO) {
            // Picks a loader by item kind: live streams query stream metadata unless the URI
            // matches lastFailedHtml, assets read a file descriptor, and other items go through
            // FileMetadataTask.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;

            if (trackInfoItem != null) {
                if (trackInfoItem.source.isLive()) {
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.pendingTrackInfoItem = trackInfoItem;

                        Audio626078StreamInfoCallback callback = new Audio626078StreamInfoCallback(this, trackInfoItem);
                        CacheLookupTask lookupTask = new CacheLookupTask(callback);

                        currentTask = lookupTask;

                        lookupTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = trackInfoItem;

                    Audio626078TrackInfoLoadedListener callback = new Audio626078TrackInfoLoadedListener(this, trackInfoItem);

                    if (trackInfoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);

                        currentTask = assetTask;

                        try {
                            String assetName = trackInfoItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            // A non-empty folder is prefixed: folder "music" and URI "intro.mp3"
                            // give "music/intro.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio626078PlainTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);

                        currentTask = fileTask;

                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                // No pending item, for example after recreation while nothing was loading, posts
                // the error runnable.
                if (handler != null) {
                    handler.post(new Audio626078TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the loading state at once, then posts the dialog switch to the handler thread: the
     * progress dialog is removed, fields are filled, scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata metadata) {
        currentTask = null;

        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        final Runnable run = new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                fillStreamTrackInfo(trackInfoItem, metadata);

                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                // The result of this check is not used.
                isNewHtml(trackInfoItem.uri);
            }
        };

        handler.post(run);
    }

    // Reconciles the cached state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread, reading the activity's playlist and both service references;
         * the result reports whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;

            if (currentPlaylist != null && audioCacheService != null) {
                // Pinned and downloaded entries are kept only on Wi-Fi, while queued downloads
                // start on any connection.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isConnected();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty sentinel item is compared
                    // instead of its current item.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);

                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                // A pinned entry loses its pin unless it is on Wi-Fi and its file
                                // is present.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when connected, unless the
                                // track cannot be cached or is live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; a stopped service leaves the entry
                            // unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    service = audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pinned and downloaded entries are
                    // reconciled, with the same rules as above.
                    int count = playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        // A pinned entry that is still valid is skipped and does
                                        // not count as a change.
                                        continue;
                                    }

                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // The boolean is boxed into the Object result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
