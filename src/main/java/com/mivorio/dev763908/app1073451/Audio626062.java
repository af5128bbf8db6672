/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a play bar, and a context menu per
 * track. Playback itself happens in a bound AudioService, which this activity drives by sending it
 * start intents and which reports back through local broadcasts handled by AudioServiceReceiver.
 * Playlists are loaded from a saved JSON file or rebuilt from resource arrays by
 * Audio626062_PlaylistManager, which replies through PlaylistManagerReceiver. The playlist and
 * audioService fields are the shared state, and isUsingServicePlaylist decides whether service
 * events may touch this screen. onStart binds the services and registers the receivers, and onStop
 * saves, unbinds and unregisters them.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity is its own listener for the play bar buttons and for the PlaylistAdapter rows, so
 * row taps arrive in onItemClick and row long-presses in onCreateContextMenu below.
 */
public class Audio626062 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; within this class only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper appChecker = new MivorioActivity.NavigationHelper();

    /**
     * Set only by onToolbarSwatchReady when the toolbar swatch is not white, and then painted onto
     * the music controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Held only while the options menu keeps its refresh entry; null otherwise, which turns
     * startRefreshAnimation and stopRefreshAnimation into flag-only operations.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner request made before the menu item existed, for example from
     * onCreate; onCreateOptionsMenu replays it, and it survives recreation through the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist can
     * be expanded from the bundled track resources.
     */
    private boolean needRefreshAction;

    // Audio player fields
    private Playlist playlist;
    /**
     * Obtained from the binder in audioConnection and dropped in onDestroy; most callers
     * null-check it before building an intent from its action getters.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view was missing; several branches
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved across recreation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Permission management
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this holds a pending ringtone action (code 1 ringtone,
     * 2 notification, 3 alarm) and its track position while permission dialogs or the system
     * settings screen are open; -1 in both means nothing is pending, and each path that finishes
     * or abandons a request resets both.
     */
    private int permissionRequestType = -1;

    // The current player type.
    private PlayerType playerType = PlayerType.STREAM;

    // The current Toast.
    private Toast toast = null;

    // Managing the active colors
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal and are recomputed by applyThemeColors; activeColor tints enabled
     * controls and text, inactiveColor tints the shuffle and repeat indicators while those modes
     * are off.
     */
    private int inactiveColor = 0xdfffffff;

    // Tracks whether the audio service is currently bound.
    private boolean serviceBound = false;

    // Helper for service connection.
    private boolean bindingStarted = false;

    // Flags for enabling context menu options.
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; all start true and no code in this class reassigns them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options menu's share item is pinned as an action with an icon, otherwise the
     * item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    // Helper flag for the blinking current time view.
    private boolean titleBlinkVisible = false;

    // Posts dialog updates to the UI thread.
    private final Handler handler = new Handler();

    // The display rotation seen at creation.
    private int displayRotation = -1;

    // Cache service objects and related fields
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; the context menu cache actions call it directly when
     * present and otherwise send intents to AudioCacheService so the action still happens.
     */
    private AudioCacheService cacheService;
    /**
     * One task is started per cache connection; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Metadata task related members
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState from the live
     * ScrollView and reapplied in onPrepareDialog so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2: setTrackInfo fills them, onSaveInstanceState
     * stores them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built from stream metadata; left empty when no
     * metadata is available.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; a non-null value is saved across recreation, and on
     * restore it makes onCreate request the playlist with a maxAge of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results are shown.
     */
    InfoLoadTask metadataTask;
    /**
     * Compared with a live item's uri by isChangedHtml; when the two are equal, onPrepareDialog
     * skips the network lookup and shows the stream with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate restores it from the saved state.
     */
    boolean showingTrackInfo;

    // Useful in conditionally process the new loaded playlist in broadcast receiver.
    private boolean playlistExpandable;
    /**
     * Requests playback of the first track once both the playlist and the service are available;
     * onCreate resets it, and refreshPlaylistAdapter or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;

    // Flag for whether we are restoring the screen.
    private boolean retainingInstance;

    /**
     * Value from AccentColors.getDefault, computed once in onCreate and later passed to
     * AccentColors.getName to build the fallback share text.
     */
    int appNameId = -1;

    // The cross-activity track to auto-play.
    private int autoPlayTrack = -1;

    /**
     * Receiver to process audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver to process all audio service broadcasts we are listening for.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this screen's playlist is the one the service is
         * playing, so playback started from another list never changes this play bar. State
         * changes redraw the buttons, seek bar, blink and title; position updates move the seek
         * bar; text updates replace the title; errors show their message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check comes before the action switch, so even ERROR broadcasts for another
            // playlist are dropped here.
            if (!isUsingServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other name and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, stops any blinking and rewinds the
                        // seek bar so the new track starts visibly at 0:00.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop clears the title unless it already shows the no_track text, so
                        // that message is kept rather than blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reloads duration and position and restarts the
                        // once-per-second progressUpdater loop for the now playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the current time blinks; the Preparing and Playing branches
                        // call resetTitleBlink to stop it.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The adapter is refreshed after every state change so each row's playing or
                // paused marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same number feeds the seek bar and the time label, so it has to be in
                    // the unit of getDuration, which updatePlaybackUi uses as the seek bar
                    // maximum.
                    int nPos = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nPos);
                    setCurrentTimeText(TimeFormatter.format(nPos));
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track; for
                // example, stopped with "Song A" showing and "Song B" arriving gives an empty
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {
                // No need to do anything here...
            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver to process broadcasts originating from the SetRingtoneService.
     */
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
     * Receiver to process broadcasts originating from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED installs the saved playlist, NOT_LOADED falls back to rebuilding it from
         * resources, EXPANDED installs the rebuilt list and stops the refresh spinner, and ERROR
         * stops the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // either holds no playlist or holds the same list as the old one, so a service
                // playing a different playlist is not handed this one.
                boolean usesAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    usesAudioService = false;
                }
                // The current modes are read before the swap and copied onto the incoming list, so
                // it follows the user's choice rather than the modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot; a null result leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio626062_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh so the new list's
                    // current index already points at the track the service is playing when rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded path saves here; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    if (usesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Make sure blinking title starts for running playlists.
                    if (audioService != null && isUsingServicePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading produced no playlist, so it is rebuilt from the track resource arrays;
                // expandPlaylist also starts the refresh spinner that the EXPANDED or ERROR branch
                // stops.
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usesAudioService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    usesAudioService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio626062_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (usesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no expanded playlist was published, so the spinner cannot stay on
                // after a reply.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing required here.
            } else if ("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING needs a response because only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for audio service broadcasts.
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for assign as ringtone broadcasts.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for playlist manager broadcast.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;


    // Blinks the current time view while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                // Each tick flips currentTimeView's visibility; with titleBlinkVisible starting
                // false, the first tick hides the view and the next shows it again.
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                titleBlinkVisible ?
                                        View.VISIBLE :
                                        View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            }
    );

    //region Activity overrides

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // The grant is re-checked with canWriteSettings instead of trusting resultCode; if granted
        // and a request is pending it resumes through setRingtoneWithPermission, which may still
        // ask for storage permission, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles the play bar buttons.
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this screen's playlist to the service first, so the play button always plays
        // this list, starting at its current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio626062.this, audioService.getClass());
                // playlist can be null here; the service then receives a null list with index 0.
                int trackIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio626062.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio626062.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isUsingServicePlaylist implies audioService is non-null. When the service plays this
            // list it moves to the previous track; otherwise only the local current index moves
            // and rows are redrawn, and no audio starts.
            if (isUsingServicePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio626062.this, audioService.getClass());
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
            if (isUsingServicePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio626062.this, audioService.getClass());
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
            // Toggles between the two shuffle modes and confirms with a toast; setShuffleMode also
            // persists the choice.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step persisted and
            // confirmed with a toast.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Plays the track that was clicked in the list.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // This is where we create the context menu for each track item
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and the action as its group id (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check
            // setAsRingtone makes again before acting.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //region other methods

    // Builds the long form of the now playing text.
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the text passed to the listening_to string resource: the title, a parenthesised
        // list of the available artist, album and year, and the uri for remote items. A null item
        // still produces the template with an empty argument.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example, title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with no artist but album "B" it gives "Song (B, 1999)"; with none of the
                // three the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }
                result = title;
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // Without a title the uri stands in, or the argument stays empty when the uri is
                // also empty.
                String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    // Sets the ringtone once the storage permission is available, asking for it otherwise.
    private void setRingtoneWithPermission(int requestCode, int position) {
        // The pending pair is stored first because the permission dialog callbacks and
        // onRequestPermissionsResult run later and read it from the fields.
        permissionRequestCode = requestCode;
        permissionRequestType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation first when the system reports that the user denied this
            // permission before; otherwise it asks directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code comes from the field because this listener
                                    // runs later; onRequestPermissionsResult maps codes 1 to 3
                                    // back to ringtone types.
                                    ActivityCompat.requestPermissions(Audio626062.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
                return;
            }
            // The action code doubles as the request code, which is how onRequestPermissionsResult
            // knows which ringtone type was pending.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Storage permission is already held, so the action runs now and the pending pair is
        // cleared afterward.
        switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    // Asks the user to allow writing the system settings.
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The positive button opens the system screen that grants write-settings access and
        // reports back through onActivityResult with code 50; the negative button or a cancel drop
        // the pending action.
        permissionRequestCode = requestCode;
        permissionRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                            startActivityForResult(intent, 50);
                        } else {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 this access is granted at install time, so only API 23 and later ask
        // Settings.System.canWrite.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    private boolean isChangedHtml(String html) {
        // True for any non-null string that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null uri counts as changed.
        return html != null && !html.equals(lastBadHtml);
    }

    // Fills the track info fields from the item and its stream metadata.
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Empty metadata is recognised by identity with the StreamMetadata.empty() instance, not
        // by comparing its fields.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title; this assumes getSongTitle never returns null.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // Produces five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are reset to empty on every call, so onPrepareDialog hides those
        // three sections for all track info shown.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Replaces the progress dialog with the track info dialog.
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing the task and item before posting means a cancel of the progress dialog no
        // longer cancels anything, and onSaveInstanceState no longer stores a pending lookup.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting moves the dialog switch onto the thread that created the handler with the
            // activity, the main thread, whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is destroyed rather than dismissed, so the next
                    // showDialog(3) builds it afresh and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static entry points used by the listener and runnable classes to reach this activity's
     * private track-info state; each clear helper returns the value it just stored.
     */
    static void showStreamTrackInfo(Audio626062 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio626062 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio626062 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(Audio626062 activity) {
        activity.metadataTask = null;
        return null;
    }

    // Keeps the current track of the service playlist when a new playlist replaces it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the highlighted track in step with what the service plays when a new list replaces
        // the old one, then gives the new list to the service; with no service or no new list
        // nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Index matching runs only when the service's list differs from the old list but
                // matches the new one; when it matches the old list only the playback state is
                // copied; when it matches neither, the service is left untouched.
                if (!current.matches(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service list's own index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, index 3 pointing at a different
                    // track while the current item sits at 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any out-of-range index, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row markers and
                // saveListState report the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so quick toggles replace the message instead
            // of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Gets the current play repeat mode where
    // the saved repeat mode takes precedence.
    private Playlist.RepeatMode getRepeatMode() {
        // Because loadSavedRepeatMode substitutes OFF when nothing is stored, the playlist,
        // service and OFF fallbacks are reached only if getPrefs yields null.
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            // Only setRepeatMode writes this key, using mode.name(), so the stored text always
            // parses back; any other string would make valueOf throw.
            String s = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }

        return result;
    }

    // Gets the preferences for the audio activity.
    private SharedPreferences getPrefs() {
        // A named preference file for the shuffle and repeat settings, separate from
        // getPreferences(MODE_PRIVATE), which holds the list scroll state.
        SharedPreferences result = getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    // Gets the current play shuffle mode where
    // the saved shuffle mode takes precedence.
    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: the stored value, defaulting to SEQUENTIAL, wins over
        // the playlist and the service.
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // Gets the shuffle mode setting...
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String s = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }

        return result;
    }

    // Restore the saved list position.
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // Reads the position saved by saveListState; with none stored the list scrolls to the
            // top.
            int nPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(nPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int nPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (nPosition == -1) {
                nPosition = 0;
            }
            // Save the current list position.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", nPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Looked up lazily because onStop clears seekBar and a state broadcast can arrive
            // before updatePlaybackUi runs again.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Indicates whether we're using the audio service playlist.
    private boolean isUsingServicePlaylist() {
        // This is the gate used throughout the class: true only when the service exists, this
        // screen has a playlist, and the service is playing that same list. For example, a service
        // playing another screen's list makes it false, and this play bar ignores that service.
        boolean result = audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private void setCurrentTimeText(String text) {
        // The three text views are looked up lazily; onStop and playTrackAt clear the cached
        // references so they are found again.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no_track comparisons still see the intended text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // See if we can handle telephones...
    private boolean hasTelephony() {
        // Assumes telephony when the system returns no TelephonyManager; otherwise PHONE_TYPE_NONE
        // marks a device without a phone radio.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Checks whether the external storage is mounted.
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false, since the ringtone service
        // is handed a file to save.
        result = Environment.MEDIA_MOUNTED.equals(state);

        return result;
    }

    // Update the play/pause buttons.
    private void updatePlayPauseButtons(boolean bPlaying) {
        // The pause button is shown only when playback is on and the service plays this list;
        // exactly one of play and pause is visible, so another list's playback still shows play
        // here.
        boolean bUseAudioService = bPlaying && isUsingServicePlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(bUseAudioService ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(bUseAudioService ? View.VISIBLE : View.GONE);
        }
    }

    private void resetTitleBlink() {
        if (titleBlinker != null) {
            // Blinking is stopped only when the time view is known, and the view is then forced
            // visible in case a tick had hidden it.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playTrackAt(int nIndex) {
        if (playlist != null) {
            // The local index is moved before starting the service so the row highlight and the
            // service's track agree.
            playlist.setCurrentIndex(nIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter, so nIndex must be valid for it; a null item or no
        // service means nothing is started.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(nIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto play is turned off on the service before an explicit track is requested.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio626062.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", nIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which checks trackTitleView
            // == null, replace the title with the service's now-playing text.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again;
            // onServiceConnected then redraws the play bar.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Asks the playlist manager to expand the playlist.
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626062_PlaylistManager.class);
        // A playlist shell carrying this screen's name, modes and id is published to the manager
        // before EXPAND is sent; the manager answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626062/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // onCreate's direct build uses the same class-name id, so both ways of building give the
        // list one identity.
        expander.id = getClass().getName();
        Audio626062_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids for four arrays read together: files, titles,
        // descriptions and track types.
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626062_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626062_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626062_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626062_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626062_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Handles saving the playlist during activity events.
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.action.SAVE", null,
                Audio626062.this, Audio626062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626062_playlist.json");
        // The list is published before SAVE is sent so the manager writes this list to the JSON
        // file.
        Audio626062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        // The flag is set first and cleared only once the spinner view is attached, so a request
        // made before onCreateOptionsMenu is replayed when the menu is built.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart with BUTTON_POSITIVE;
        // back or an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void applyThemeColors(int light_bg)
    {
        // White stands for no swatch color: the active color is then the primary text color of the
        // toolbar theme; any other value is used directly.
        if (light_bg == Color.WHITE) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, id));
            }
        } else {
            activeColor = light_bg;
        }
        // The inactive color falls back to the active color when the toolbar theme attribute does
        // not resolve.
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, id), activeColor);
        }

        // Play, pause, previous, next and both time labels take the active color; the shuffle and
        // repeat indicators take the inactive color until their update methods retint them for the
        // current mode.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new list, which keeps the
        // RecyclerView's attached adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626062));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied after each list change.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending, and
            // it is cleared whether or not it plays.
            if (autoPlayTrack >= 0) {
                boolean bIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // list; it never interrupts current playback or resumes a pause of this same list.
                if (audioService.isStopped() || (audioService.isPaused() && !bIsSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean bIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bIsSame)) {
                    playTrackAt(0);
                }
            }
            // Both requests stay pending while the playlist or the service is missing, so
            // onServiceConnected can consume them later.
            autoPlayPending = false;
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            int tint;
            // SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
            // drawable and only switches to the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the local list immediately; turning it off only changes the
        // mode flag.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its tracks
                // differ from the local one; otherwise only its mode flag changes.
                if (playlist == null || !current.hasSameTracks(playlist)) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored with commit so getShuffleMode, which reads preferences first, reports the new
        // mode at once.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            int tint;
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the active tint, ALL_TRACKS the plain icon in the active tint.
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    img.setColorFilter(tint);
                    tint = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local list, the indicator and the stored preference are all updated, so
        // the mode holds whichever object is asked next.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setAsRingtone(int position, int type) {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and a
        // phone radio for the ringtone type; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no fixed file, so it cannot be assigned as a sound.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which answers through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resourceId;
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private static boolean isCachedFileAvailable(Audio626062 activity, String path) {
        // Called from CacheSyncTask's background work; true only for a non-empty path whose file,
        // as mapped by the cache service, exists on disk.
        boolean result = activity.cacheService != null
                && path != null
                && path.length() > 0
                && (new File(activity.cacheService.getItemPath(path))).exists();
        return result;
    }

    //endregion

    //region Activity base class overrides

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class sets the content view in onCreate, so every findViewById below depends on
        // this call coming first.
        super.onCreate(savedInstanceState);

        // Local broadcasts keep the service and manager messages inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626062_activity_title);

        // Handle loading the audio control views after super class adds the content view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout instead of giving the view the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Now do initializations for the play bar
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get or setup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Manage dialog task handler state
        boolean passRetrievedMetadata = false;
        // Computed once; instance recreation runs the field initializer again, so it is recomputed
        // each time onCreate runs.
        if (appNameId == -1) {
            appNameId = AccentColors.getDefault(this);
        }
        // Restored keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved pending lookup means the track info dialog was loading; this flag later
                // forces a maxAge of 0 for the playlist load.
                passRetrievedMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The previous title is shown immediately instead of waiting for the service to
            // reconnect.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag, the refresh flag and expandability are restored so the menu looks
            // the same after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1, the default, means no track was requested by the launching intent.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; only later code paths arm playback.
        autoPlayPending = false;
        // A load or expansion already running, for instance one started before a rotation, is not
        // restarted; its reply installs the list once onStart registers the receivers.
        if (!Audio626062_PlaylistManager.isLoadingOrExpanding(this)) {
            // This flag indicates whether the playlist can be expanded
            // depending on the tracks stored in the app.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626062_track_types, R.array.Audio626062_track_files);

            // Expandable playlists go through the manager's saved file, otherwise the list is
            // built right here.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; this fits in an int before
                // widening to long.
                long maxAge = (1000 * 60 * 60 * 24);
                // A maxAge of 0 is passed when restoring a track info dialog or lookup.
                if (showingTrackInfo || passRetrievedMetadata) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626062/playlist_4";
                Playlist.PlaylistExpander sourcedExpander = expander.withResources(this,
                        R.array.Audio626062_track_files, R.array.Audio626062_track_titles,
                        R.array.Audio626062_track_descriptions, R.array.Audio626062_track_types);
                sourcedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                sourcedExpander.shuffleMode = getShuffleMode();
                sourcedExpander.repeatMode = getRepeatMode();
                // Same id as in expandPlaylist, so both builds name the same playlist.
                sourcedExpander.id = getClass().getName();
                playlist = sourcedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start expandability is recomputed; on a restore the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626062_track_types, R.array.Audio626062_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; the EXPANDED or ERROR reply stops it.
            if (Audio626062_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation seen at creation is stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // White tells applyThemeColors to use the theme's text colors until onToolbarSwatchReady
        // supplies a real color.
        applyThemeColors(Color.WHITE);
    }

    private void loadPlaylist(long maxAge) {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable saved
        // list exists, which then triggers expansion.
        Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.action.LOAD", null,
                Audio626062.this, Audio626062_PlaylistManager.class);
        // Specify the file name for the saved playlist state.
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626062_playlist.json");
        // The age limit is passed in milliseconds; the manager decides how to use it.
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Handle menu items for audio playlist
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        // The item id is the track position set in onCreateContextMenu; -1 marks an item that is
        // not a track entry and goes straight to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 manage the cache, 14
        // and 15 play, 16 pauses, 17 stops and 18 restarts.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and storage permission second,
                    // through setRingtoneWithPermission; a missing write-settings grant goes to
                    // the settings screen first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String text = null;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            // Falls back to the app name in the listening_to template when the
                            // built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColors.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Storing the item first matters: onPrepareDialog(3) reads trackInfoItem
                        // to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live tracks can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // A fresh request code per PendingIntent stops the system from reusing an
                        // earlier pending intent with the same code.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio626062_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                        }
                        // The play intent carries a second pending intent that re-sends the
                        // manager's load request for this screen's playlist file.
                        Intent loadIntent = Audio626062_PlaylistManager.createLoadIntent(this, "Audio626062_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null pending intent means nothing can be scheduled, and the user is
                        // told the service could not start.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY asks AudioCacheService to
                            // play after downloading.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Download without playback: the bound service is called directly, else a
                        // DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both play entries share one behaviour: play the row's track.
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Only the row the service is currently playing from this list can be paused;
                // other rows ignore the request.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio626062.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio626062.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to the start and the cached size is
                    // reset; for other rows only the size is reset, and only when the cache
                    // service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Rows are redrawn only when something actually changed.
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion uses the bound cache service directly, else a DELETE intent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class, which decides whether the item was handled.
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    // This is called to create something when a dialog is needed and it
    // hasn't been created (or prepared) previously.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it
        // loads; onPrepareDialog fills both.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag stops a later onSaveInstanceState from
                                // recreating this dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3: {
                result = new ProgressDialog(this);
                ProgressDialog dialog = (ProgressDialog) result;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup with interruption and removes the
                        // dialog; with no task running, the cancel does nothing further.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    // Show the audio options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar with an icon; otherwise the menu item is removed.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when the list can be expanded; a spinner requested
        // earlier is attached now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu through its three-argument overload.
        boolean result1 = super.onCreateOptionsMenu(inflater, menu, false);
        result = result1;

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled with interruption so its result does not reach a destroyed
        // activity; the service binding itself is released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    // Respond to selected option menu items.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // The shuffle items return false so the base class also sees them; the repeat items report
        // handled only when there is a playlist.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The list position is saved before expanding so the view returns to the same spot
            // once the new list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio626062.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's current track is shared when it has one, as its title plus the uri
                // for remote items; otherwise the local current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing could be described, the app name is shared instead.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            }
            default:
                break;
        }

        // The base class is consulted whenever this method did not report the item as handled.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can bring the list back to this spot.
        saveListState();


        // Set in onRetainCustomNonConfigurationInstance and reset here.
        retainingInstance = false;
    }

    // Fills the track info dialog, or starts loading the track info for the progress dialog.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set; each section's heading, divider
        // line and text are shown or hidden together.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A missing title falls back to the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll position, since it
                            // is the part long enough to need scrolling.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {

            // A missing item, for example after a restore without a pending lookup, posts
            // TrackInfoErrorRunnable instead.
            AudioItem item = trackInfoItem;
            final Handler handler = this.handler;
            if (item != null) {
    
                // Live streams look up stream metadata; other items read their tags from the asset
                // or the file.
                if (item.source.isLive()) {
    
                    // When the uri equals lastBadHtml, no lookup is started and the stream is
                    // shown with empty metadata.
                    if (!isChangedHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        trackInfoItem = item;
                        // The listener carries the activity and the item to the lookup's result.
                        ItemResultListener listener = new ItemResultListener(this, item);

                        CacheLookupTask lookupTask = new CacheLookupTask(listener);
                        metadataTask = lookupTask;
                        lookupTask.execute(new String[]{item.uri});
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoLoadedListener iResult = new TrackInfoLoadedListener(this, item);
                    // Assets are opened through the AssetManager as file descriptors; other items
                    // are read by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(iResult);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the folder plus "/" plus the uri when a folder is
                            // set; for example "tracks" and "a.mp3" give "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
    
                            // On a failed open the pending state is cleared and
                            // ResetDialogRunnable is posted to undo the dialog.
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ResetDialogRunnable(this, item));
                            }
                        }
    
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(iResult);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // This is called before the options menu is displayed.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        // The the shuffle toggle state.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the current shuffle mode.
                shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Set the repeat toggle state.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int nItemId = R.id.repeat_mode_off;
                // OFF and anything unexpected check repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        nItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeItem = subMenu.findItem(nItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean result1 = super.onPrepareOptionsMenu(menu);
        result = result1;

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the action codes used by setRingtoneWithPermission; a grant runs the
        // pending action with its stored position, and a denial or an empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on return: an EXPANDED status re-runs expansion,
        // a SAVED status loads the file with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio626062_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup is saved so onCreate can force a fresh playlist load after recreation.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll position is read from the live view only while the dialog shows;
                    // otherwise the last known value is saved.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Keys here must match those read in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    // Create and register anything that needs creation/registration here instead of in onResume
    @Override
    public void onStart() {

        super.onStart();

        // The player type comes from PodcastPreferences and is stored in playerType.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingStarted prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null,
                    Audio626062.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when absent; onStop unregisters it and
        // clears the reference.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter srFilter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            srFilter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            srFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, srFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter srFilter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            srFilter.addAction("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            srFilter.addAction("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            srFilter.addAction("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            srFilter.addAction("com.mivorio.dev763908.app1073451.Audio626062.PlaylistManager.broadcast.ERROR");
            srFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, srFilter);
            }
        }

        // Until the service connects this shows the no-track state; onServiceConnected redraws it.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Service data is shown only when the service plays this screen's list; otherwise
            // everything resets to the no-track state.
            if (audioService != null && isUsingServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar maximum is the track duration, so position values from the
                    // service map directly onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if nothing meaningful is shown yet, keeping error
                    // or stream texts set by broadcasts.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown, in which case the bar rests at 0 and the
                    // labels show 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        position = audioService.getDuration();
                        if (position != -1) {
                            setTotalTimeText(TimeFormatter.format(position));
                        } else {
                            setTotalTimeText("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        position = audioService.getDuration();
                        if (position != -1) {
                            setTotalTimeText(TimeFormatter.format(position));
                        } else {
                            setTotalTimeText("0:00");
                        }
                    }
                    // Starts the progressUpdater loop, which reschedules itself once per second
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each redraw; it moves playback only when the
                // service plays this list, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the progress changes made by code, so broadcasts and
                        // the updater never trigger a seek.
                        if (fromUser && audioService != null) {
                            if (isUsingServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Playing from this list shows pause, anything else shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service, or while it plays another list, the bar is disabled and the
                // title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved unless an expansion is running, since the manager saves after
        // expanding.
        if (playlistExpandable && !Audio626062_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding because it reads cacheService from a
        // background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // The audio service is unbound only if bound; bindingStarted is reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Clearing seekBar also stops progressUpdater at its null check.
        trackTitleView = null;
        seekBar = null;

        // A stale spinner flag would otherwise show a spinner on the next menu build.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // White means no swatch color was found, so the bar keeps its own background.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // Text and icon colors are reapplied either way, with white again meaning the theme's
        // colors.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" key.
        return Audio626062.appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //endregion

    /**
     * Class for the connection between the activity and the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service that can be empty, in which case
            // audioService stays null and later checks skip the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The play bar is redrawn first; blinking resumes if this list is paused in the
            // service.
            updatePlaybackUi();
            if (audioService != null && isUsingServicePlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // A non-empty service list that is the same playlist replaces the local object, so the
            // activity and the service share one instance and one current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty list that belongs to another playlist is left alone; only an empty
                // or missing service list receives this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending play requests are consumed now that both sides exist, the explicit track
                // taking priority over the first-track request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed because getShuffleMode and getRepeatMode may now fall
            // back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and playTrackAt rebinds
            // when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Class for the connection between the activity and the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        private static final String MAIN_CACHE_NAME = "audio_cache.dat";

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The connection opens the main cache file, queues this screen's cache file for
            // merging, and then reconciles the cache records in the background.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.openFile(MAIN_CACHE_NAME);
            cacheService.queueMergeAndDelete("Audio626062_cache.dat");
            // A new task is created on each connection; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626062.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops pendingTask.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private AudioCacheApi pendingTask;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone or onStop has cleared seekBar.
            if (audioService == null || seekBar == null)  {
                return;
            }
            int nPos = audioService.getPosition();
            if (nPos != -1) {
                seekBar.setProgress(nPos);
                setCurrentTimeText(TimeFormatter.format(nPos));
            } else {
                // A position of -1 is handed to the SeekBar, which clamps it to 0.
                seekBar.setProgress(nPos);
                setCurrentTimeText("0:00");
            }
            // Reschedules itself every 1000 ms only while playing, so a pause or stop ends the
            // loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Reconciles each track's cache record with the files on disk and the service's playback on a
     * background thread, returning whether anything changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626062 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean showUpdate = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // bIsConnected holds NetworkState.isWifi() and bCacheAllowed holds
                // NetworkState.isConnected(); file existence counts only while bIsConnected is
                // true.
                boolean bIsConnected = NetworkState.isWifi();
                boolean bCacheAllowed = NetworkState.isConnected();

                // With a service, playback state is reconciled too; without one, only pinned and
                // downloaded records are checked.
                if (activity.audioService != null) {
                    boolean bUseAudioService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no track
                    // matches as current.
                    AudioItem currentItem = bUseAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String cacheUri = item.uri;
                        // bIsSame marks the track the service is playing from this list.
                        boolean bIsSame = item.matches(currentItem);
                        if (activity.cacheService.hasItem(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                            // A pinned item whose file is not found gets unpinned.
                            if (cacheItem.pinned) {
                                boolean bExists = bIsConnected && Audio626062.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!bExists) {
                                    activity.cacheService.setItemFlag(cacheUri, false);
                                    showUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean bExists = bIsConnected && Audio626062.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!bExists) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(cacheUri, true);
                                }
                                showUpdate = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued downloads resume only when bCacheAllowed is true and the item
                            // is cacheable and not live.
                            if (bCacheAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (!bUseAudioService || !bIsSame) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    showUpdate = true;
                                }
                            }
                        }
                        // The current track's state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (bUseAudioService && bIsSame) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(cacheUri,
                                        activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING
                                );
                                showUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(cacheUri,
                                        CacheItem.CacheState.PAUSED);
                                showUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only stored files are reconciled, and records that need no
                    // change are skipped so they do not force a redraw.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String cacheUri = item.uri;
                        if (activity.cacheService.hasItem(cacheUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                            // A pinned item whose file exists is skipped without marking a change.
                            if (cacheItem.pinned) {
                                boolean bExists = bIsConnected && Audio626062.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!bExists) {
                                    activity.cacheService.setItemFlag(cacheUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean bExists = bIsConnected && Audio626062.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!bExists) {
                                    activity.cacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(cacheUri, true);
                                }
                            } else {
                                continue;
                            }
                            // Reached only after a pinned or downloaded record was updated.
                            showUpdate = true;
                        }
                    }
                }
            }
            // Boxed so the generic AsyncTask can return it as an Object; onPostExecute unboxes it.
            Boolean result = showUpdate;
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation needs no cleanup, since onStop has already dropped the reference.
         */
        @Override
        protected void onCancelled()
        {
        }
    }
}
