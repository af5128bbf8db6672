/*
 * Drives a screen that shows one audio playlist in a RecyclerView. It forwards play, pause, seek,
 * skip, shuffle, repeat, ringtone, share, track-info and cache commands to a bound AudioService
 * and AudioCacheService. Both services are bound in onStart and unbound in onStop. Their
 * connection callbacks reconcile the activity's playlist with the one the service already holds,
 * then run any pending auto-play. Three local broadcast receivers, registered and unregistered in
 * the same window, feed playback state, ringtone results and playlist-manager load or expand
 * results back into the list, title, seek bar and pause blink. Shuffle and repeat choices persist
 * in a private preferences file and take precedence over the playlist's own modes; list scroll
 * position and track-info dialog contents survive pauses and recreation.
 */
package com.mivorio.dev763908.app1073451;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity itself is the click listener for every control button and the item-click and
 * context-menu listener for PlaylistAdapter, so refreshList passes `this` for all three adapter
 * callbacks and onCreate passes it to each button.
 */
public class Audio626071 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; it is read only by isParentReachable to decide whether the parent
     * screen can be navigated to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper;
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no accent has been chosen yet; onCreate replaces it with AccentColors.getDefault,
     * and the share actions use its name as the fallback text when nothing better is available.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is saved in the instance
     * state so the dialog contents can be rebuilt, and the dialog's OK and cancel handlers set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * The track* strings are filled by showTrackInfo or access$2700 and read by
     * onPrepareDialog(2). A null or empty value hides that section of the dialog; artist, album
     * and year are set to empty by both fillers, so those sections stay hidden unless a restored
     * bundle supplies text.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the
     * live dialog, and onPrepareDialog reapplies it when a description is shown; showTrackInfo
     * resets it to 0 for a fresh track.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is set by the "track info" context action
     * before showDialog(3), consumed by onPrepareDialog(3), and cleared when results arrive, when
     * loading fails, or when the progress dialog is cancelled. A non-null value is also saved in
     * the instance state.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it with interruption allowed.
     */
    InfoLoadTask metadataTask;
    /**
     * When a live item's uri equals this value, onPrepareDialog skips the network lookup and shows
     * the dialog with empty stream metadata. It round-trips through the bundle key "LastBad7Html".
     * It is volatile, so a value written on another thread is visible to UI-thread reads.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private Playlist playlist;
    /**
     * True when the resource track arrays describe a list that the playlist manager service must
     * expand. It decides whether onCreate loads a saved JSON playlist or builds one directly, and
     * whether onRestart and onStop reload or save the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no autoPlayTrack is pending, refreshList and the service connection start
     * track 0 if the service is idle or paused on another list. Both clear it once handled.
     */
    private boolean pendingRefresh;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the "no track" string to decide whether the title may be overwritten or
     * blanked; it is saved and restored as "StatusText".
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once the menu item can be found, and hideRefreshAction
     * clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept in the options menu. It is set for expandable
     * playlists and preserved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A pending ringtone request waiting on a permission step: type 1 is ringtone, 2 notification
     * sound, 3 alarm sound, and the item is a playlist index. -1 in either field means nothing is
     * pending. The values must survive the permission dialogs and the system settings screen, so
     * they live in fields rather than parameters.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    private View trackInfoView;
    private boolean shareEnabled;
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    /**
     * audioServiceBound is set only by the connection callback. bindRequested stops onStart from
     * binding again while an earlier bind is still waiting for its callback; onStop resets both
     * after unbinding.
     */
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareMenuEnabled;
    /**
     * Despite the name, the blink runnable uses this flag to toggle the current-time view between
     * visible and invisible on each tick.
     */
    private boolean titleBlinkState;
    /**
     * Created in the constructor, so it is tied to the looper of the thread that constructs the
     * activity. Runnables posted from lookup callbacks therefore run there, where dialogs and
     * views may be touched.
     */
    private final Handler handler;
    private int displayRotation;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Playlist index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed at most once, either by the audio service connection or by refreshList, whichever
     * first sees both a playlist and a service.
     */
    private int autoPlayTrack;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private AudioCacheApi cacheService;
    private BlinkTimer blinkTimer;
    /**
     * Ticks the seek bar and elapsed-time label once per second while the service is playing; see
     * the constructor for how it stops itself.
     */
    private Runnable progressRunnable;

    /**
     * Every callback object is built here, before onCreate runs, so that onStart can bind
     * immediately. Both accent colors start with the same value until applyThemeColors replaces
     * them from the theme or toolbar swatch.
     */
    public Audio626071() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.titleBlinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs on each (re)connection to AudioService. It refreshes the controls, restarts the
        // pause blink, reconciles playlists and then performs any pending auto-play, in that
        // order, so the playlist the service plays from is settled before a track is started.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The service instance is taken from the binder's serviceRef. The code that
                // follows guards against it being null.
                Audio626071.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio626071.this.audioServiceBound = true;
                Audio626071.this.updatePlaybackUi();
                if (Audio626071.this.audioService != null && Audio626071.this.isPlayingCurrentPlaylist() && Audio626071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio626071.this.blinkTimer != null) {
                    Audio626071.this.blinkTimer.start();
                }
                // Reconciliation rules: if the service holds a non-empty list that isSamePlaylist
                // with ours, the activity adopts the service's instance, keeping its current index
                // and state, and hands it to the adapter. If the service holds nothing or an empty
                // list, it receives ours. If it holds a different non-empty list, neither side
                // changes. In the first two cases startIndex is reset to 0 and auto-play is turned
                // off.
                if (Audio626071.this.playlist != null && Audio626071.this.audioService != null) {
                    final Playlist servicePlaylist = Audio626071.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio626071.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio626071.this.playlist = servicePlaylist;
                            Audio626071.this.audioService.startIndex = 0;
                            Audio626071.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio626071.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio626071.this.audioService.setPlaylist(Audio626071.this.playlist);
                        Audio626071.this.audioService.startIndex = 0;
                        Audio626071.this.audioService.setAutoPlay(false);
                    }
                    // An explicit autoPlayTrack takes precedence over pendingRefresh. Both are
                    // cleared after use, so a later reconnection does not restart playback.
                    if (Audio626071.this.autoPlayTrack >= 0) {
                        Audio626071.this.playTrack(Audio626071.this.autoPlayTrack);
                        Audio626071.this.autoPlayTrack = -1;
                        Audio626071.this.pendingRefresh = false;
                    } else if (Audio626071.this.pendingRefresh) {
                        Audio626071.this.playTrack(0);
                        Audio626071.this.pendingRefresh = false;
                    }
                }
                // Refreshed here because getShuffleMode and getRepeatMode can fall back to the
                // service's modes, which were not available before the connection.
                Audio626071.this.updateShuffleIndicator(Audio626071.this.getShuffleMode());
                Audio626071.this.updateRepeatIndicator(Audio626071.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio626071.this.audioServiceBound = false;
            }
        };
        // On connection the cache file "audio_cache.dat" is opened before CacheSyncTask starts
        // querying cache entries. The activity-specific "Audio626071_cache.dat" is then passed to
        // queueMergeAndDelete.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio626071.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio626071.this.cacheServiceBound = true;
                Audio626071.this.audioCacheService.openFile("audio_cache.dat");
                Audio626071.this.cacheSyncTask = new CacheSyncTask();
                // The task has no constructor argument, so the activity must be assigned before
                // execute; doInBackground dereferences it immediately.
                Audio626071.this.cacheSyncTask.activity = Audio626071.this;
                Audio626071.this.cacheSyncTask.execute();
                Audio626071.this.audioCacheService.queueMergeAndDelete("Audio626071_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio626071.this.cacheServiceBound = false;
                // Clears cacheService only; audioCacheService, which the menu actions use, keeps
                // its reference.
                Audio626071.this.cacheService = null;
            }
        };
        // Each tick flips the current-time label: when titleBlinkState is true it becomes VISIBLE
        // (0), otherwise INVISIBLE (4), which keeps its layout space so nothing shifts. Starting
        // from false, the first tick hides the label and sets the flag to true, and the next tick
        // shows it again. The tick is skipped until the label has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio626071.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio626071.this.titleBlinkState) {
                        textView = Audio626071.this.currentTimeView;
                        visibility = 0;
                    } else {
                        textView = Audio626071.this.currentTimeView;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    Audio626071.this.titleBlinkState = !Audio626071.this.titleBlinkState;
                }
            }
        });
        // Reads the service position and updates the bar and label, then reposts itself after 1000
        // ms only while the service reports playing, so pausing or stopping ends the loop without
        // an explicit cancel. A position of -1 is passed to setProgress, which clamps it to the
        // bar's minimum, and the label shows "0:00".
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio626071.this.audioService != null) {
                    if (Audio626071.this.seekBar != null) {
                        final int position = Audio626071.this.audioService.getPosition();
                        if (position != -1) {
                            Audio626071.this.seekBar.setProgress(position);
                            Audio626071.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio626071.this.seekBar.setProgress(position);
                            Audio626071.this.setCurrentTime("0:00");
                        }
                        if (Audio626071.this.audioService.isPlaying()) {
                            Audio626071.this.seekBar.postDelayed(Audio626071.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        Audio626071.navigationHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Sets autoPlayTrack to -1 and returns that value, so a call can stand in an expression that
     * both clears and reads the field. The helpers below that set a field and return a constant
     * follow the same pattern for other fields.
     */
    static int access$1000(final Audio626071 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean access$1300(final Audio626071 audio) {
        audio.pendingRefresh = false;
        return false;
    }

    static AudioCacheApi access$1800(final Audio626071 audio) {
        audio.cacheService = null;
        return null;
    }

    /**
     * Fills the track-info fields exactly as showTrackInfo does, but synchronously, without
     * resetting the scroll or showing a dialog. When metadata is present and is not the shared
     * empty instance (a reference comparison), a non-empty song title is appended after a blank
     * line: title "Morning" with song "Live Set" gives "Morning", a line separator twice, then
     * "Live Set". The status block then lists online or offline state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise the title is used alone and
     * the status is empty.
     */
    static void access$2700(final Audio626071 audio, final AudioItem item, final StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            audio.trackTitle = metadata.getSongTitle().length() > 0 ? item.title + property + property + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(audio.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            audio.trackTitle = item.title;
            shoutcast = "";
        }
        audio.trackShoutcast = shoutcast;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackDescription = item.description;
    }

    static boolean access$2800() {
        return true;
    }

    /**
     * True only when the cache service is connected, the file name is non-empty, and a file exists
     * at the path the service builds for that name.
     */
    static boolean access$2900(final Audio626071 audio, final String fileName) {
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audio.audioCacheService.getItemPath(fileName)).exists();
    }

    static String access$3200(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Static entry point that lets callbacks holding an activity reference reach the private
     * showTrackInfo.
     */
    static void showStreamTrackInfo(final Audio626071 audio, final AudioItem item, final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Installs newPlaylist in the service while preserving what is playing. If the service holds
     * no list, newPlaylist is installed directly. If it holds a different list, the method returns
     * without changes. If it holds the same list but not a matching instance, the current index is
     * carried over, or recomputed when it is -1 or points at an item other than the one playing.
     * For example, if the playing track sat at index 3 but now appears at index 5, indexOf, or
     * indexOfUri as a fallback, yields 5.
     */
    static void access$3400(final Audio626071 audio, final Playlist newPlaylist) {
        if (audio.audioService != null && newPlaylist != null) {
            final Playlist trackedPlaylist = audio.audioService.getPlaylist();
            if (trackedPlaylist != null) {
                Playlist.checkState();
                if (!trackedPlaylist.matches(audio.playlist)) {
                    if (!trackedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = trackedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(trackedPlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audio.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the incoming list so that list reflects
                // whether the carried-over track is playing, paused or stopped.
                newPlaylist.playbackState = audio.audioService.getPlaybackState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.startIndex = 0;
        }
    }

    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean access$4400() {
        return false;
    }

    static int access$4600(final Audio626071 audio) {
        audio.pendingRequestType = -1;
        return -1;
    }

    static int access$4900(final Audio626071 audio) {
        audio.pendingRequestItem = -1;
        return -1;
    }

    static int resetTrackInfoScroll(final Audio626071 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(final Audio626071 audio) {
        audio.gettingTrackInfo = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(final Audio626071 audio) {
        audio.metadataTask = null;
        return null;
    }

    static void access$6400(final Audio626071 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    static void access$6700(final Audio626071 audio) {
        if (audio.blinkTimer != null) {
            audio.blinkTimer.start();
        }
    }

    static void access$7100(final Audio626071 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Builds share text from the item's tags. Title "Song", artist "A" and year "2001" give "Song
     * (A, 2001)"; title and album only give "Song (Album)". Remote items also get their uri
     * appended after a space. With no title, the uri alone is used, or an empty string if there is
     * none. The result is passed through the listening_to format string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound; callers have already confirmed WRITE_SETTINGS.
     * If external-storage write permission is missing (checkSelfPermission not 0,
     * PERMISSION_GRANTED), the user is shown a rationale first when the system asks for one,
     * otherwise the permission is requested directly. The pending type doubles as the request
     * code, so onRequestPermissionsResult can map 1, 2 and 3 back to a sound type. If permission
     * is already granted, the sound is set at once and the pending request is cleared.
     */
    private void setFromTrackWithPermission(final int pendingRequestType, final int pendingRequestItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestItem = pendingRequestItem;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both dialog buttons share this listener: -2 (BUTTON_NEGATIVE) and any
                        // other value drop the pending request, while -1 (BUTTON_POSITIVE) asks
                        // the system for the permission and leaves the request pending for the
                        // result callback.
                        switch (which) {
                            case -2: {
                                Audio626071.this.pendingRequestType = -1;
                                Audio626071.this.pendingRequestItem = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio626071.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626071.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio626071.this.pendingRequestType = -1;
                                Audio626071.this.pendingRequestItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio626071.this.pendingRequestType = -1;
                        Audio626071.this.pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
            }
        } else {
            // Pending types map to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4. Other values do nothing,
            // but the pending fields are cleared in every case.
            switch (pendingRequestType) {
                case 1: {
                    this.setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Audio626071_playlist.json", passing the
     * maximum acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers pass 0 or one day,
     * which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.action.LOAD", null, this, Audio626071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626071_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the task and pending item at once on the calling thread, then does the UI work on the
     * handler. There it removes the progress dialog (id 3), fills the track-info fields, resets
     * the scroll and calls showDialog(2). The fields must be set before showDialog, because
     * onPrepareDialog(2) reads them to build the contents.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio626071.this.removeDialog(3);
                    String trackTitle;
                    String trackShoutcast;
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            final StringBuilder sb = new StringBuilder();
                            sb.append(item.title);
                            sb.append(property);
                            sb.append(property);
                            sb.append(metadata.getSongTitle());
                            trackTitle = sb.toString();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = Audio626071.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio626071.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + property + Audio626071.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + property + Audio626071.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + property + Audio626071.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    Audio626071.this.trackTitle = trackTitle;
                    Audio626071.this.trackShoutcast = trackShoutcast;
                    Audio626071.this.trackArtist = "";
                    Audio626071.this.trackAlbum = "";
                    Audio626071.this.trackYear = "";
                    Audio626071.this.trackDescription = item.description;
                    Audio626071.this.trackInfoScrollY = 0;
                    Audio626071.this.showingTrackInfo = true;
                    Audio626071.this.showDialog(2);
                    Audio626071.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and tint it with inactiveColor. SHUFFLE only
     * retints with activeColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when switching to SHUFFLE, and then to
     * the service's list. The service's list is shuffled only when there is no local playlist or
     * hasSameTracks reports a difference. The choice is saved under "PLAYLIST_MODE" with commit, a
     * synchronous write that getShuffleMode reads back. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain icon in activeColor. In the ALL_TRACKS branch
     * the second setColorFilter replaces the primary-color filter set just before it.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and persists the
     * mode under "REPEAT_MODE" with a synchronous commit. The options-menu callers pass a null
     * message, so no toast is shown for them.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id it receives.
     * Back or touching outside the dialog goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows. Exactly one of the two is visible after each call. Both views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to the last recorded failing uri. A true result lets
     * onPrepareDialog attempt a stream lookup.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First permission step when the app may not change system settings. OK opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and the pending request
     * is resumed in onActivityResult. Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestItem = pendingRequestItem;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio626071.this.pendingRequestType = -1;
                        Audio626071.this.pendingRequestItem = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        Audio626071.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio626071.this.pendingRequestType = -1;
                        Audio626071.this.pendingRequestItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio626071.this.pendingRequestType = -1;
                Audio626071.this.pendingRequestItem = -1;
            }
        });
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing several messages.
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * activeColor -1 means the color is taken from the primary text color of the theme behind the
     * toolbar_theme attribute; any other value is used as given. inactiveColor starts equal to
     * activeColor and is replaced by the theme's secondary text color when that theme exists.
     * Play, pause, previous, next, the title and both time labels get activeColor; the shuffle and
     * repeat indicators get inactiveColor.
     */
    private void applyThemeColors(final int activeColor) {
        if (activeColor == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.activeColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order, and each failure ends with a long toast: external storage mounted,
     * playlist loaded, index valid, item not a live stream, and telephony present when
     * ringtoneType is 1 (TYPE_RINGTONE). If all pass, SetRingtoneService receives the item, the
     * playlist folder and the type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneForItem(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, so the type must already
            // have been translated from the pending codes.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index first, then reads the item through the adapter. Only when the
     * adapter yields an item and the service is known does it hand the playlist to the service and
     * start it with TRACK_INDEX. startService keeps the service running independently of the
     * binding. Clearing titleView makes the next setTrackTitle look the view up again. The method
     * binds if no binding is active, or refreshes the controls if it is already bound.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            this.titleView = null;
            if (!this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager types 1 (TYPE_RINGTONE), 2 (TYPE_NOTIFICATION) and 4 (TYPE_ALARM)
     * and returns the matching display string. Any other value throws IllegalArgumentException; 3,
     * for example, gives "Invalid type: 3".
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String string = "";
        switch (ringtoneType) {
            case 2: {
                string = this.getString(R.string.notification_sound);
                break;
            }
            case 1: {
                string = this.getString(R.string.ringtone);
                break;
            }
            case 4: {
                string = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return string;
    }

    /**
     * statusText is stored before the view lookup, so later comparisons and instance-state saving
     * see the text even when the title view is missing.
     */
    private void setTrackTitle(final String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    /**
     * Publishes an empty seed playlist, carrying the current modes and the class name as id, as
     * the manager's current playlist. It then asks the manager service to expand it from the four
     * track resource arrays and save the result. The refresh spinner is shown until a
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio626071_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626071/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio626071_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626071_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626071_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626071_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626071_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626071_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. Pending auto-play runs only when both a playlist and the service
     * exist, and only if the service is stopped or paused on a different list. For example, if the
     * service is playing another list, autoPlayTrack is cleared without starting anything. Without
     * a service, the flags stay set for the connection callback to consume.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626071));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingRefresh) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingRefresh = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices. List position uses the
     * separate activity-private getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because the lookup defaults to OFF, the result is non-null
     * whenever the preferences file is available, so the playlist and service fallbacks apply only
     * if getSharedPreferences returns null. With nothing stored, the result is OFF even when the
     * playlist says ALL_TRACKS. A stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored "PLAYLIST_MODE" defaults to SEQUENTIAL, so the
     * playlist and service values are consulted only when no preferences file is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShufflePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            valueOf = null;
        }
        return valueOf;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            valueOf = null;
        }
        return valueOf;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to the top (0) when nothing has
     * been saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * playlist's playback state name and current index are also saved when a playlist exists.
     * Nothing is written before the layout manager has been created.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Central gate used by the controls, receivers and blink logic: true only when the service is
     * known and its playlist isSamePlaylist with the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Runtime WRITE_SETTINGS control exists from API 23; earlier versions are treated as already
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony and reports false only for
     * PHONE_TYPE_NONE (0). A false result hides the ringtone menu item and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored, so playTrack
        // never receives them from here.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu item uses its group to encode the action (6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share) and its item id to carry the playlist position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position. Track info is
     * offered only when the item could be read.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio626071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio626071.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the return from the system write-settings screen. If permission was
        // granted and both pending fields are still set, the flow moves on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestItem != -1) {
                    this.setFromTrackWithPermission(this.pendingRequestType, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service the local playlist and its current index (0 without a playlist).
     * Previous and next go through the service only when it is playing this playlist; otherwise
     * they just move the local index and redraw the rows. The shuffle button toggles between
     * SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no playlist position, so such items are passed to the
        // superclass unhandled.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent service = null;
            switch (menuItem.getGroupId()) {
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Groups 1 to 3 first check WRITE_SETTINGS: if it is granted, the flow goes
                // straight to the storage-permission step; otherwise the user is asked to allow
                // settings changes, and the request is resumed from onActivityResult.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setFromTrackWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setFromTrackWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setFromTrackWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                // Shares the item's tag-based text through an ACTION_SEND chooser as plain text,
                // falling back to a message built from the accent color's name when the text is
                // empty. A missing item or playlist shows a toast instead.
                case 4: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText;
                                if ((shareText = this.buildShareText(item)).length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
                                }
                                service = new Intent("android.intent.action.SEND");
                                service.setType("text/plain");
                                service.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (service != null) {
                            this.startActivity(service);
                        }
                    }
                    return true;
                }
                // Download-then-play for cacheable, non-live items. The play intent is wrapped in
                // a PendingIntent whose request code comes fresh from IdGenerator, as does the one
                // for the playlist load intent carried inside it, so PendingIntents created for
                // different items are not matched to one another. The PendingIntent goes to the
                // bound cache service directly, or through a DOWNLOAD intent when no service
                // object is held.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = item.title;
                            final Intent intent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX", Audio626071_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio626071_PlaylistManager.createLoadIntent(this, "Audio626071_playlist.json");
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                // Download without auto-play. It goes through the bound service when available and
                // otherwise through a DOWNLOAD intent with AUTOPLAY false. Live and non-cacheable
                // items are skipped.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (this.audioCacheService == null) {
                                service = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                service.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                                this.startService(service);
                                return true;
                            }
                            this.audioCacheService.downloadFile(item.uri);
                        }
                    }
                    return true;
                }
                // Cancelling requires the cache service object; without it the request is silently
                // ignored.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause (16) and stop (17) apply only when the service is playing this playlist
                // and itemId is its current index, so the menu cannot affect a track the service
                // is not playing.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                    return true;
                }
                // For the current track, seeks the service to 0 and zeroes the cached size. For
                // any other track, only the cached size is zeroed, and only when the cache service
                // is held. Rows are redrawn only if one of these happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when no service object is held.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                service = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                this.startService(service);
                                return true;
                            }
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Setup order: inflate the music-controls stub, wire the buttons, create the list, restore the
     * saved dialog and playlist flags, and read the auto-play extra. After that a playlist is
     * obtained, unless the playlist manager is already loading one.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio626071_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id declared in their own layout
            // instead of taking a new one.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getDefault(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was pending at save time counts as showing track info, which makes the
            // playlist load below use a maximum age of 0.
            if (this.gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // When no load is in progress, an expandable list is loaded from the saved JSON, with the
        // refresh action enabled, and its result arrives by broadcast. A plain list is built
        // synchronously from the resource arrays and shown at once. If a load is already running,
        // a fresh start only recomputes the expandable flags, and the spinner is shown again if
        // the manager is still expanding.
        if (!Audio626071_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626071_track_types, R.array.Audio626071_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626071/playlist_10";
                final Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Audio626071_track_files, R.array.Audio626071_track_titles, R.array.Audio626071_track_descriptions, R.array.Audio626071_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = this.getShuffleMode();
                configured.repeatMode = this.getRepeatMode();
                configured.id = this.getClass().getName();
                this.playlist = configured.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                final boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626071_track_types, R.array.Audio626071_track_files);
                this.playlistIsExpandable = playlistIsExpandable;
                this.needRefreshAction = playlistIsExpandable;
            }
            if (Audio626071_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is recorded at creation time.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the toolbar theme's text colors until onToolbarSwatchReady supplies a real
        // text color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; its content view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll. Closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup
     * and removes the dialog, so the next showDialog(3) creates it again and restarts the fetch in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio626071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio626071.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio626071.this.metadataTask != null) {
                            Audio626071.this.metadataTask.cancel(true);
                            Audio626071.this.metadataTask = null;
                            Audio626071.this.gettingTrackInfo = null;
                            Audio626071.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed outright. The refresh item is kept
     * only when needRefreshAction is set; its reference is stored so that a spinner requested
     * earlier (startProgressWhenReady) can be attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so it cannot deliver results after destruction, and drops the
        // pending item and the service reference.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen shows a "no current track" toast for this item whatever the playback
            // state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text when a track is loaded and the
            // text is not the "no track" string, appending the uri for remote items. Without a
            // service track, it uses the local current item's tags; when the result is empty, it
            // falls back to the accent color's name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AccentColors.getName(this, this.accentColor));
                } else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Both shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them after the mode has changed.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playlist state are saved on every pause, so restoreListPosition has
        // a recent value when the list is rebuilt.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) is shown with its heading
        // and divider only when its text is non-empty, and hidden completely otherwise. A null or
        // empty title shows the "track has no title" string.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than applied immediately, so the scroll runs after
                            // this call returns and the description text just set can be laid out
                            // first. The scroll is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio626071.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem gettingTrackInfo = this.gettingTrackInfo;
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.source.isLive()) {
                    if (this.isDifferentFromLastHtml(gettingTrackInfo.uri)) {
                        this.gettingTrackInfo = gettingTrackInfo;
                        final Audio626071StreamInfoCallback callback = new Audio626071StreamInfoCallback(this, gettingTrackInfo);
                        final CacheLookupTask lookupTask = new CacheLookupTask(callback);
                        this.metadataTask = lookupTask;
                        lookupTask.execute(new String[]{gettingTrackInfo.uri});
                        return;
                    }
                    this.showTrackInfo(gettingTrackInfo, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackInfo = gettingTrackInfo;
                final Audio626071TrackInfoLoadedListener callback = new Audio626071TrackInfoLoadedListener(this, gettingTrackInfo);
                if (gettingTrackInfo.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = gettingTrackInfo.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        final String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio626071PlainTrackInfoRunnable(this, gettingTrackInfo));
                        }
                        return;
                    }
                }
                final FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{gettingTrackInfo.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio626071TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching the mode getShuffleMode and getRepeatMode report, so the
     * menu reflects the stored preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(itemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the pending types passed by setFromTrackWithPermission. A first
        // grant result of 0 (PERMISSION_GRANTED) sets the matching sound. The pending fields are
        // cleared afterwards in every case, including for codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. If the manager's status is EXPANDED, the list
        // is expanded again; if it is SAVED, it is reloaded with a one-day maximum age. Other
        // statuses leave the list as is.
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            final PlaylistStatus readStatus = Audio626071_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll is read from the live dialog only while track info is showing, otherwise the last
     * stored value stays. The keys written here are the same ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and flag 1 (BIND_AUTO_CREATE). bindRequested blocks a second
        // bind until onStop resets it. The cache binding's flag takes bindService's return value,
        // so a failed bind is attempted again on the next start.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so one registration exists per start/stop cycle.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // The service is usually not connected yet, so this first pass shows the idle state; the
        // connection callback calls updatePlaybackUi again once the service is known.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are handed to the manager for saving unless a save is already in
        // progress.
        if (this.playlistIsExpandable && !Audio626071_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again, and hideRefreshAction also
        // clears any deferred spinner request.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no toolbar color was found, so the control bar background is left as is. The
        // text color is passed on to applyThemeColors, where -1 again selects the theme default.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE intent is sent,
     * so it is in place when the manager handles that intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.action.SAVE", null, this, Audio626071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626071_playlist.json");
        Audio626071_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Attaches the progress layout to the refresh item when the menu already exists; otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu can attach it later.
     */
    private void showRefreshAction() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Stopping the timer and forcing the label visible keeps the elapsed time from staying hidden
     * when playback resumes mid-blink. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service is not playing this playlist, the bar is disabled and zeroed, both labels
     * read "0:00", the title shows "no track", blinking stops and the rows are redrawn. Otherwise
     * the bar's maximum becomes the track duration, and the title is replaced only when unset or
     * still "no track", so an error or broadcast title survives. Position and duration of -1 show
     * "0:00", and progress ticking starts if the service is playing.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int trackDuration = this.audioService.getDuration();
            if (trackDuration != -1) {
                this.setTotalTime(TimeFormatter.format(trackDuration));
            } else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // The listener is set again on each call. A user drag seeks the service only while this
        // playlist is current, but the elapsed-time label follows the drag in either case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                if (fromUser && Audio626071.this.audioService != null) {
                    if (Audio626071.this.isPlayingCurrentPlaylist()) {
                        Audio626071.this.audioService.seekTo(progress);
                    }
                    Audio626071.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar bar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Reconciles cache entries for every playlist item in the background and returns whether any
     * entry changed; onPostExecute then redraws the rows. The loop checks isCancelled on each
     * pass, so onStop's cancel ends it between items. It reads the activity's playlist and service
     * fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626071 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // File-existence checks are gated on NetworkState.isWifi(). When it returns false,
                // each pinned entry is unpinned and each downloaded entry is reset to NONE,
                // whether or not its file exists.
                final boolean storageAvailable = NetworkState.isWifi();
                final boolean connected = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() is the item matched against when the service is playing
                    // another list; the isCurrentPlaylist test below also guards the status
                    // update.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is missing is unpinned. An unpinned
                                // entry marked DOWNLOADED is pinned when its file exists and reset
                                // to NONE when it does not.
                                if (cacheItem.pinned) {
                                    final boolean fileExists = storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // When connected, a QUEUED entry starts downloading, provided the
                                // item is cacheable and not live. An entry marked PLAYING or
                                // STREAMING that is not the service's current item is set back to
                                // STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. In any other
                            // service state the item is left unchanged and the loop moves on.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the pin and downloaded-file
                    // reconciliation runs; queued downloads and playback statuses are left alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    final boolean fileExists = storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean fileExists = storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // list still exists.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist-manager results. LOADED adopts the manager's playlist with the stored
     * modes, syncs it with the service, redraws, saves and refreshes the controls. NOT_LOADED
     * falls back to expanding from resources. EXPANDED adopts and syncs like LOADED but does not
     * save, then hides the spinner. ERROR hides the spinner only for ERROR_EXPANDING;
     * PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service holds no
                // list or the same list as the old local playlist. Checking afterwards would
                // compare against the new list instead.
                boolean playlistInService = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistInService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio626071_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    final Playlist newPlaylist = playlist;
                    // Hand the loaded playlist to the service, keeping its current track where it is the same playlist
                    syncWithService:
                    if (audioService != null && newPlaylist != null) {
                        final Playlist trackedPlaylist = audioService.getPlaylist();
                        if (trackedPlaylist != null) {
                            Playlist.checkState();
                            if (!trackedPlaylist.matches(playlist)) {
                                if (!trackedPlaylist.isSamePlaylist(newPlaylist)) {
                                    break syncWithService;
                                }
                                int index = trackedPlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(trackedPlaylist.getItem(index), audioService.getCurrentItem())) {
                                    final AudioItem currentTrack = audioService.getCurrentItem();
                                    if (currentTrack != null) {
                                        index = newPlaylist.indexOf(currentTrack);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentTrack.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                            }
                            newPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that had no list or was playing the old version of this playlist
                    // receives the new list again here, even if the sync above broke out because
                    // the new list no longer isSamePlaylist with it.
                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // The pause blink restarts when the service is paused on this playlist,
                    // matching what the connection callback does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInService = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistInService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio626071_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    final Playlist newPlaylist = playlist;
                    syncWithService:
                    if (audioService != null && newPlaylist != null) {
                        final Playlist trackedPlaylist = audioService.getPlaylist();
                        if (trackedPlaylist != null) {
                            Playlist.checkState();
                            if (!trackedPlaylist.matches(playlist)) {
                                if (!trackedPlaylist.isSamePlaylist(newPlaylist)) {
                                    break syncWithService;
                                }
                                int index = trackedPlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(trackedPlaylist.getItem(index), audioService.getCurrentItem())) {
                                    final AudioItem currentTrack = audioService.getCurrentItem();
                                    if (currentTrack != null) {
                                        index = newPlaylist.indexOf(currentTrack);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentTrack.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                            }
                            newPlaylist.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev763908.app1073451.Audio626071.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; valueOf throws
                    // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes anything,
                    // hiding the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service is playing this
     * activity's playlist; broadcasts about any other list are ignored. TRACK_CHANGED needs no
     * action here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and an exact PlaybackState name, because valueOf
                // throws for null or unknown names. Preparing shows the pause button and resets
                // progress. Stopped resets progress and blanks a real title. Playing runs a full
                // refresh. Paused starts the blink. The rows are redrawn afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0. Updates are skipped until the
                    // seek bar has been looked up.
                    final int position = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows the "no track" string. Real text is replaced by an
                // empty title when the service is stopped and a real title is already shown, which
                // matches the Stopped handling above.
                String displayText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
                return;
            }
            if (!"com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast replaces the title with its message; with no message, the
                // title stays.
                final String errorMsg = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
}
