/*
 * Runs a screen that lists the audio tracks of one playlist and carries player controls: play,
 * pause, previous, next, shuffle, repeat and a seek bar. The screen binds to AudioService, which
 * plays the tracks, and to AudioCacheService, which downloads them and keeps their cache records.
 * The playlist is either built at once from resource arrays, or loaded or expanded by the
 * Audio626073_PlaylistManager service, which hands the result back through a static field and
 * announces it with a local broadcast. The local playlist field and the service's playlist are
 * kept in step: controls act on the service only while isPlaylistActive reports that both hold the
 * same list. onStart binds the services and registers the receivers, and onStop undoes both, so
 * callbacks only arrive between those two calls. A long press on a track opens a menu to set it as
 * ringtone, notification or alarm sound after permission checks, to share a text about it, or to
 * fetch and show its details in a dialog.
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

public class Audio626073 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Theme accent color; -1 means not chosen yet, and onCreate replaces it with the default
     * accent. Its name is the share text used when no track text can be built.
     */
    int themeColor = -1;
    /**
     * Background color of the player control bar, taken from the toolbar swatch when that color is
     * not -1.
     */
    private int toolbarColor;
    /**
     * Text last put in the title view, kept even while the view is missing. It is saved and
     * restored with the instance state, so the title survives the activity being rebuilt.
     */
    private String statusText;
    /**
     * Set from the binder's serviceRef when the connection comes up. onServiceDisconnected does
     * not clear it; onDestroy does.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up; while null, download and delete requests are sent as
     * intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created again on each cache connection and cancelled in onStop, so at most the last started
     * task still has a field pointing at it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. The service may hold this object, an equal list or a different
     * one, and isPlaylistActive tells which.
     */
    private Playlist playlist;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that waits for a
     * permission; -1 when nothing waits.
     */
    private int pendingType = -1;
    /**
     * Track position that goes with pendingType; both are reset to -1 whenever the request ends,
     * whether granted, refused or cancelled.
     */
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart; the play intents built here still send player
     * type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Color for the controls in their active state; applyColors overwrites it once a toolbar theme
     * or swatch color is known.
     */
    private int iconColor = -536870913;
    /**
     * Secondary color used for shuffle and repeat while they are off, derived from iconColor in
     * applyColors.
     */
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bindService call waits for its connection, so onStart does not bind twice;
     * onStop clears it with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Switches that decide which long-press menu entries exist and are honored; all are true on
     * this screen.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    private boolean shareAction = true;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler created with the activity, used to post track info work from task callbacks back to
     * this thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh entry of the options menu, null when the menu has not been built or has no refresh
     * entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before refreshItem existed, so
     * onCreateOptionsMenu can show it later; saved across rebuilds.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps its refresh entry; true only for playlists the manager
     * service expands.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; both buttons and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, filled by showTrackInfo or restored from the saved
     * state; empty values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, read live when saving so a rotation reopens
     * at the same place.
     */
    int trackInfoScrollY;
    /**
     * View of the track info dialog, inflated once in onCreateDialog(2) and read again when its
     * content or scroll is saved.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched for the progress dialog; parcelled into the saved state so
     * a rebuilt activity can start the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Stream uri compared by isNewHtml; a live item whose uri equals it skips the remote lookup
     * and shows empty stream data. Volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Whether the track list comes from the manager service instead of being built from resources;
     * saved across rebuilds.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first connection or list refresh plays track 0; onCreate always starts it as
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * Screen rotation at creation time, -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the service
     * connection or refreshList plays it once and then resets it.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so starting from false the first tick
            // hides the label and the next shows it; stopBlinking stops the timer and forces it
            // visible.
            if (Audio626073.this.currentTimeView != null) {
                Audio626073.this.currentTimeView.setVisibility(Audio626073.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio626073.this.blinkOn = !Audio626073.this.blinkOn;
            }
        }
    });

    /**
     * Builds the sharing sentence for one track. The local artist holds item.title and desc holds
     * item.artist; with title "Song", album "LP", no year and artist "Band" the text becomes "Song
     * (LP, Band)", and a remote item gets a space and its uri after it. With no title the uri
     * alone is used, and a null item leaves an empty value; the result always passes through
     * R.string.listening_to.
     */
    private String getListeningText(AudioItem item) {
        String metadata = "";
        if (item != null) {
            String artist = item.title;
            if (artist != null && artist.length() > 0) {
                String album = item.album;
                String year = item.year;
                String desc = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDesc = desc != null && desc.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // is used unchanged.
                if (hasAlbum || hasYear || hasDesc) {
                    String details = artist + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                        if (hasDesc) {
                            details = details + ", " + desc;
                        }
                    } else if (hasYear) {
                        details = details + year;
                        if (hasDesc) {
                            details = details + ", " + desc;
                        }
                    } else if (hasDesc) {
                        details = details + desc;
                    }
                    artist = details + ")";
                }
                if (item.isRemote()) {
                    metadata = (artist.length() > 0 ? artist + " " : artist) + item.uri;
                } else {
                    metadata = artist;
                }
            } else {
                // A track with no title falls back to its uri, if that is not empty either.
                String title2 = item.uri;
                if (title2 != null && title2.length() > 0) {
                    metadata = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{metadata});
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, the service reference is stored and the controls redrawn, a paused session
        // of this list restarts the blinking, and then the two playlists are reconciled before any
        // queued auto play runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio626073.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio626073.this.serviceBound = true;
            Audio626073.this.updatePlaybackUi();
            isProgressLoggingEnabled();
            if (Audio626073.this.audioService != null && Audio626073.this.isPlaylistActive() && Audio626073.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio626073.this.blinkTimer != null) {
                Audio626073.this.blinkTimer.start();
            }
            // Playlist reconciliation needs both sides; when the list is still loading,
            // PlaylistManagerReceiver hands it over later instead.
            if (Audio626073.this.playlist != null && Audio626073.this.audioService != null) {
                Playlist servicePlaylist = Audio626073.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a non-empty list equal to ours, its instance
                    // replaces ours so both sides share one current index and state, and the
                    // adapter is pointed at it. A different non-empty list in the service is left
                    // alone.
                    if (Audio626073.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio626073.this.playlist = servicePlaylist;
                        Audio626073.this.audioService.startIndex = 0;
                        Audio626073.this.audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio626073.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by this screen's list, so the
                    // controls work on it right away.
                    Audio626073.this.audioService.setPlaylist(Audio626073.this.playlist);
                    Audio626073.this.audioService.startIndex = 0;
                    Audio626073.this.audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track index from the intent wins over pendingAutoPlay; both are
                // consumed so the play happens once.
                if (Audio626073.this.autoPlayTrack >= 0) {
                    Audio626073.this.playTrack(Audio626073.this.autoPlayTrack);
                    Audio626073.this.autoPlayTrack = -1;
                    Audio626073.this.pendingAutoPlay = false;
                } else if (Audio626073.this.pendingAutoPlay) {
                    Audio626073.this.playTrack(0);
                    Audio626073.this.pendingAutoPlay = false;
                }
            }
            Audio626073.this.updateShuffleIcon(Audio626073.this.getShuffleMode());
            Audio626073.this.updateRepeatIcon(Audio626073.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; playTrack rebinds when it finds serviceBound false.
            Audio626073.this.serviceBound = false;
        }
    };
    private final Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time label to the service's position once a second. It posts
        // itself again only while the service plays, so pausing or stopping ends the loop; a
        // position of -1 shows 0:00.
        @Override
        public void run() {
            if (Audio626073.this.audioService != null) {
                if (Audio626073.this.seekBar != null) {
                    int pos = Audio626073.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio626073.this.seekBar.setProgress(pos);
                        Audio626073.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio626073.this.seekBar.setProgress(pos);
                        Audio626073.this.setCurrentTime("0:00");
                    }
                    if (Audio626073.this.audioService.isPlaying()) {
                        Audio626073.this.seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache file is opened, a CacheSyncTask is started on the service's
        // records, and the file of this screen's own cache is queued to be merged and deleted.
        // openFile runs before the task is started because the task reads cacheService records on
        // a background thread.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio626073.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio626073.this.cacheBound = true;
            Audio626073.this.cacheService.openFile("audio_cache.dat");
            Audio626073.this.cacheSyncTask = new CacheSyncTask();
            Audio626073.this.cacheSyncTask.owner = Audio626073.this;
            Audio626073.this.cacheSyncTask.execute();
            Audio626073.this.cacheService.queueMergeAndDelete("Audio626073_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache API handle is dropped along with the bound flag.
            Audio626073.this.cacheBound = false;
            Audio626073.this.cacheApi = null;
            isCacheEnabled();
        }
    };
    private AudioCacheApi cacheApi;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626073_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper, with the key "material", whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when a saved track info fetch was pending, which shortens the playlist load
        // age below.
        boolean infoOpen = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626073_activity_title);
        // Inflates the control bar from its stub; an inflated id of -1 (View.NO_ID) keeps the ids
        // given in the music_controls layout, which the findViewById calls below depend on.
        ViewStub playerLayout = (ViewStub) findViewById(R.id.music_controls);
        if (playerLayout != null) {
            playerLayout.setLayoutResource(R.layout.music_controls);
            playerLayout.setInflatedId(-1);
            View layout = playerLayout.inflate();
            if (layout == null) {
                playerLayout.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayControls toggles them often; the
        // other buttons are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton button = this.playButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        ImageButton button2 = this.pauseButton;
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton button3 = (ImageButton) findViewById(R.id.prev);
        if (button3 != null) {
            button3.setOnClickListener(this);
        }
        ImageButton button4 = (ImageButton) findViewById(R.id.next);
        if (button4 != null) {
            button4.setOnClickListener(this);
        }
        ImageButton button5 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button5 != null) {
            button5.setOnClickListener(this);
        }
        ImageButton button6 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button6 != null) {
            button6.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's own size, which lets RecyclerView skip relayouts of
        // its parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only an unset color (-1) is replaced by the default accent.
        if (this.themeColor == -1) {
            this.themeColor = AccentColors.getDefault(this);
        }
        // Keys read here mirror those written in onSaveInstanceState; missing keys give null,
        // false or the defaults shown.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                infoOpen = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once, before the service connects and may replace it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track should start by itself.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager service is idle, an expandable list is loaded from its JSON file, with
        // a maximum age of 0 when a track info dialog was open or pending and 86,400,000 ms (24
        // hours) otherwise. A fixed list is built here from four resource arrays with the saved
        // shuffle and repeat modes and shown at once.
        if (!Audio626073_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626073_track_types, R.array.Audio626073_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylistFile(this.showingTrackInfo || infoOpen ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626073/playlist_12";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio626073_track_files, R.array.Audio626073_track_titles, R.array.Audio626073_track_descriptions, R.array.Audio626073_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the playlist id, which isSamePlaylist checks may compare
                // against the service's list.
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the list;
            // only a fresh start works out again whether the list is expandable.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626073_track_types, R.array.Audio626073_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it to show once the
            // menu exists.
            if (Audio626073_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the name of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyColors take the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Asks the manager service to load the saved list, no older than the given age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFile(long duration) {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.action.LOAD", null, this, Audio626073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626073_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio626073_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Starts a full rebuild of the list by the manager service. A list with only name, modes and
     * id is stored with setLoadedPlaylist before the service starts, and the intent passes the
     * resource ids to fill it plus a request to save the result to the JSON file. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626073/playlist_12";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio626073_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626073_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626073_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626073_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626073_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626073_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Colors the controls. A color of -1 means take the primary text color of the toolbar theme,
     * and if that theme does not resolve, iconColor keeps its earlier value. tintColor is the
     * theme's secondary text color, with iconColor passed as its fallback; play, pause, prev,
     * next, title and times get iconColor, shuffle and repeat tintColor.
     */
    private void applyColors(int toolbarColor) {
        int foreground = toolbarColor;
        if (foreground == -1) {
            int themeResId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId2 != 0) {
                foreground = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId2));
                this.iconColor = foreground;
            }
        } else {
            this.iconColor = foreground;
        }
        this.tintColor = this.iconColor;
        int themeResId3 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId3 != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId3), this.iconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv2 = (ImageView) findViewById(R.id.pause);
        if (iv2 != null) {
            iv2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(this.iconColor);
        }
        ImageView iv3 = (ImageView) findViewById(R.id.prev);
        if (iv3 != null) {
            iv3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv4 = (ImageView) findViewById(R.id.next);
        if (iv4 != null) {
            iv4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv5 != null) {
            iv5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv6 != null) {
            iv6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) {
            tv3.setTextColor(this.iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newFabColor) {
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(newFabColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgress) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item2 = repeatMenu.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list's scroll position is saved before the rebuild so refreshList can
                // restore it afterwards.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String metadata = "";
                // Share text prefers the service's now-playing text, unless it is empty or the "no
                // track" text, and appends the uri of a remote item. Otherwise the local list's
                // current item is used, and with nothing at all the accent color's name fills the
                // sentence.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String str = this.audioService.getNowPlayingText();
                    if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
                        metadata = getString(R.string.listening_to, new Object[]{str});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata = metadata + " ";
                        }
                        metadata = metadata + item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    metadata = getListeningText(this.playlist.getCurrentItem());
                }
                if (metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.themeColor)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", metadata);
                startActivity(sendIntent);
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    // Stopping goes through a service intent built from the service's own stop
                    // action and class.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE; repeat steps OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each with its own toast text.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
    }

    private void stopBlinking() {
        // Needs both the timer and the label; the label is forced visible so a stop during the
        // hidden phase does not leave it blank.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Closing with OK or cancelling clears showingTrackInfo, so a later rotation does
                // not reopen the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        Audio626073.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        Audio626073.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops its item and removes the
                // dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio626073.this.infoTask != null) {
                            Audio626073.this.infoTask.cancel(true);
                            Audio626073.this.infoTask = null;
                            Audio626073.this.pendingInfoItem = null;
                            Audio626073.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String temp = this.trackInfoTitle;
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((temp == null || temp.length() <= 0) ? getString(R.string.track_has_no_title) : temp);
                }
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(this.trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                View header2 = this.trackInfoView.findViewById(R.id.album_heading);
                View divider2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView tv3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (header2 != null) {
                        header2.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (tv3 != null) {
                        tv3.setVisibility(View.GONE);
                    }
                } else {
                    if (header2 != null) {
                        header2.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (tv3 != null) {
                        tv3.setText(this.trackInfoAlbum);
                        tv3.setVisibility(View.VISIBLE);
                    }
                }
                View header3 = this.trackInfoView.findViewById(R.id.year_heading);
                View divider3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView tv4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (header3 != null) {
                        header3.setVisibility(View.GONE);
                    }
                    if (divider3 != null) {
                        divider3.setVisibility(View.GONE);
                    }
                    if (tv4 != null) {
                        tv4.setVisibility(View.GONE);
                    }
                } else {
                    if (header3 != null) {
                        header3.setVisibility(View.VISIBLE);
                    }
                    if (divider3 != null) {
                        divider3.setVisibility(View.VISIBLE);
                    }
                    if (tv4 != null) {
                        tv4.setText(this.trackInfoYear);
                        tv4.setVisibility(View.VISIBLE);
                    }
                }
                View header4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View divider4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tv5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (header4 != null) {
                        header4.setVisibility(View.GONE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.GONE);
                    }
                    if (tv5 != null) {
                        tv5.setVisibility(View.GONE);
                    }
                } else {
                    if (header4 != null) {
                        header4.setVisibility(View.VISIBLE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.VISIBLE);
                    }
                    if (tv5 != null) {
                        tv5.setText(this.trackInfoShoutcast);
                        tv5.setVisibility(View.VISIBLE);
                    }
                }
                View header5 = this.trackInfoView.findViewById(R.id.description_heading);
                View divider5 = this.trackInfoView.findViewById(R.id.description_line);
                TextView tv6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (header5 != null) {
                        header5.setVisibility(View.GONE);
                    }
                    if (divider5 != null) {
                        divider5.setVisibility(View.GONE);
                    }
                    if (tv6 != null) {
                        tv6.setVisibility(View.GONE);
                    }
                } else {
                    if (header5 != null) {
                        header5.setVisibility(View.VISIBLE);
                    }
                    if (divider5 != null) {
                        divider5.setVisibility(View.VISIBLE);
                    }
                    if (tv6 != null) {
                        tv6.setText(this.trackInfoDescription);
                        tv6.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out the description; only this branch restores it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio626073.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live items whose uri differs from lastBadHtml get a remote lookup; the same uri
            // shows the dialog with empty stream data at once. Other items read their tags from an
            // app asset or from the uri as a file.
            AudioItem item = this.pendingInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        Audio626073StreamInfoCallback listener = new Audio626073StreamInfoCallback(this, item);
                        CacheLookupTask task = new CacheLookupTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingInfoItem = item;
                Audio626073TrackInfoLoadedListener listener2 = new Audio626073TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task2 = new AssetMetadataTask(listener2);
                    this.infoTask = task2;
                    try {
                        String filePath = item.uri;
                        // A playlist folder prefixes asset names: folder "music" and uri "a.mp3"
                        // give "music/a.mp3"; a null or empty folder leaves the uri as is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        task2.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio626073PlainTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask task3 = new FileMetadataTask(listener2);
                this.infoTask = task3;
                task3.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, and an error runnable is posted
            // instead.
            if (this.handler != null) {
                this.handler.post(new Audio626073TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Turns fetched stream data into dialog text. The fetch state is cleared at once, while the
     * dialog work runs on the handler: the progress dialog is removed, fields are filled, and
     * dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast;
                    Audio626073.this.removeDialog(3);
                    // Stream data is used only when present and not the identical
                    // StreamMetadata.empty() object. A song title adds a blank line and the song
                    // under the item title, and the stream section gets five lines: status,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Audio626073.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                        String status = Audio626073.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Audio626073.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
                        String peakListeners = Audio626073.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
                        String maxListeners = Audio626073.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
                        String bitrate = Audio626073.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                        shoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
                    } else {
                        Audio626073.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio626073.this.trackInfoShoutcast = shoutcast;
                    // Stream items have no tag fields, so artist, album and year are emptied and
                    // their sections hide; the scroll resets to the top.
                    Audio626073.this.trackInfoArtist = "";
                    Audio626073.this.trackInfoAlbum = "";
                    Audio626073.this.trackInfoYear = "";
                    Audio626073.this.trackInfoDescription = item.description;
                    Audio626073.this.trackInfoScrollY = 0;
                    Audio626073.this.showingTrackInfo = true;
                    Audio626073.this.showDialog(2);
                    Audio626073.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Entry point for the track info callbacks.
    static void showStreamTrackInfo(Audio626073 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Resets the info scroll offset to the top and returns the value just stored, 0.
     */
    static int resetTrackInfoScroll(Audio626073 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the pending info item and returns the value just stored, null.
     */
    static AudioItem clearPendingTrackInfoItem(Audio626073 audio) {
        audio.pendingInfoItem = null;
        return null;
    }

    /**
     * Drops the info task reference and returns the value just stored, null.
     */
    static InfoLoadTask clearTrackInfoTask(Audio626073 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Null is never new; with lastBadHtml null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Sound entries first make sure the app may change system settings, where the
                // platform asks for that; requestSetSound then checks storage permission.
                if (this.ringtoneMenu) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                        break;
                    } else {
                        requestSetSound(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationMenu) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                        break;
                    } else {
                        requestSetSound(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmMenu) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                        break;
                    } else {
                        requestSetSound(3, position);
                        break;
                    }
                }
                break;
            case 4:
                // Shares the long-pressed track, or shows an error toast when there is no list or
                // no item at that position.
                if (this.shareMenu) {
                    Intent sendIntent = null;
                    int messageId = R.string.error_could_not_get_selected_item;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            messageId = 0;
                            String metadata = getListeningText(audioItem);
                            if (metadata.length() == 0) {
                                metadata = getString(R.string.listening_to, new Object[]{AccentColors.getName(this, this.themeColor)});
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", metadata);
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        break;
                    } else if (sendIntent != null) {
                        startActivity(sendIntent);
                        break;
                    }
                }
                break;
            case 6:
                // Storing the item before showDialog(3) matters, because onPrepareDialog reads it
                // to start the fetch.
                if (this.playlist != null) {
                    AudioItem audioItem2 = this.playlist.getItem(position);
                    if (audioItem2 != null) {
                        this.pendingInfoItem = audioItem2;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem3 = this.playlist.getItem(position);
                    // Download and play: only cacheable items that are not live streams. A
                    // PendingIntent to AudioService carries the index, playlist id, manager action
                    // prefix, title and a nested PendingIntent that reloads the JSON list, and the
                    // cache service gets it to fire once the download is done.
                    if (audioItem3 != null && audioItem3.isCacheable() && !audioItem3.source.isLive()) {
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem3.title;
                        Intent pauseIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this, AudioService.class);
                        pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
                        pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
                        }
                        pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX", Audio626073_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626073_PlaylistManager.createLoadIntent(this, "Audio626073_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // two are not merged by the system.
                        pauseIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, pauseIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem3.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem3.uri);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            case 12:
                // Download only; without a bound cache service the request is sent as an intent
                // with auto play off.
                if (this.playlist != null) {
                    AudioItem audioItem4 = this.playlist.getItem(position);
                    if (audioItem4 != null && audioItem4.isCacheable() && !audioItem4.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem4.uri);
                            break;
                        } else {
                            Intent downloadIntent2 = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem4.uri);
                            downloadIntent2.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                            break;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem5 = this.playlist.getItem(position);
                    if (audioItem5 != null) {
                        this.cacheService.cancelDownload(audioItem5.uri);
                        break;
                    }
                }
                break;
            // Both groups simply play the track at that position.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the long-pressed
                // track is its current one; auto play is turned off first.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case 18:
                // For the service's current track, this rewinds to 0 and sets its cached size to
                // 0; for other tracks only the size is reset, and only with a bound cache service.
                // Rows are redrawn when anything changed.
                boolean delete = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        }
                        delete = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        delete = true;
                    }
                    if (delete) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                // Deleting the cached file goes through the bound service, or through a DELETE
                // intent when none is bound.
                if (this.playlist != null) {
                    AudioItem audioItem6 = this.playlist.getItem(position);
                    if (audioItem6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem6.uri);
                            break;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem6.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenu && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request, then checks storage write permission (0 is PERMISSION_GRANTED). Without
     * it, a rationale dialog or a direct request follows, using the group as request code; with
     * it, groups 1, 2 and 3 map to RingtoneManager ringtone, notification and alarm types and the
     * request ends.
     */
    private void requestSetSound(int type, int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and -2 the negative one; showConfirmDialog
                        // gives both buttons this listener.
                        switch (which) {
                            case -2:
                                Audio626073.this.pendingType = -1;
                                Audio626073.this.pendingIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio626073.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626073.this.pendingType);
                                return;
                            default:
                                Audio626073.this.pendingType = -1;
                                Audio626073.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio626073.this.pendingType = -1;
                        Audio626073.this.pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestSetSound(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone; phone type 0 (PHONE_TYPE_NONE) means no
     * phone, as on a tablet without cellular radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so writing is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and asks the user to grant write-settings access. OK opens the system
     * page for this package and waits for request code 50 in onActivityResult; Cancel or back
     * clears the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingType = type;
        this.pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio626073.this.pendingType = -1;
                        Audio626073.this.pendingIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        Audio626073.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio626073.this.pendingType = -1;
                        Audio626073.this.pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio626073.this.pendingType = -1;
                Audio626073.this.pendingIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers tell them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void startSetRingtone(int position, int type) {
        // type is a RingtoneManager constant. The track must come from a list, sit at a valid
        // position and not be a live stream; a ringtone also needs a phone. Example: on a device
        // without a phone, TYPE_RINGTONE (1) shows the Wi-Fi message while TYPE_ALARM goes ahead.
        // The work itself runs in SetRingtoneService, which gets the item, the playlist folder and
        // the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            int errorMessage = 0;
            String errorString = "";
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        errorString = getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(type)});
                    } else if (hasPhoneService() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        errorMessage = R.string.unable_to_set_ringtone_on_wifi;
                    }
                } else {
                    errorMessage = R.string.error_could_not_get_selected_item;
                }
            } else {
                errorMessage = R.string.error_no_playlist;
            }
            // Errors from resources overwrite errorString; the live-stream message is already
            // formatted and is left as is.
            if (errorMessage != 0) {
                errorString = getString(errorMessage);
            }
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            return;
        }
        // Without mounted external storage no sound can be set, and the toast names the sound
        // type.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(type)}), Toast.LENGTH_LONG).show();
    }

    private String getSoundName(int type) {
        // Maps RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm) to their names;
        // any other value throws IllegalArgumentException.
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // Fixed feature switches for this screen.
    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static boolean isRefreshOnPlayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the plain shuffle drawable in tintColor, SHUFFLE keeps the current
        // drawable in iconColor, and any other mode falls back to the plain drawable in tintColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.iconColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Sets the mode on both lists. The local list is shuffled when shuffle turns on, and the
        // service's list only when it holds other tracks than ours, or we have no list. The mode
        // is then stored under PLAYLIST_MODE with a blocking commit, so the next getShuffleMode
        // sees it.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat drawable in tintColor, ONE_TRACK the repeat-one drawable in
        // iconColor, and ALL_TRACKS the plain drawable in iconColor; unknown modes fall back to
        // OFF's look.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.iconColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.iconColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service, the local list, the icon and the REPEAT_MODE preference,
        // in that order; the toast is shown only for a non-empty message.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updatePlayControls(boolean playing) {
        // Pause shows only when playback runs and the service plays this list; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        boolean isPlaying;
        if (playing && isPlaylistActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still has
     * the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private SharedPreferences getPlaylistPrefs() {
        // Preferences file for the shuffle and repeat modes, shared under one fixed name rather
        // than per activity.
        return getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            // Stored names are turned back into the enum with valueOf, which throws
            // IllegalArgumentException for a name the enum does not have; OFF is used when nothing
            // is stored.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference decides first, then the local list, then the service, then OFF.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, local list, service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void playTrack(int index) {
        // Starts the track at index. The local current index is set first; the item is taken from
        // the adapter, and with no item or no service nothing is sent. Otherwise the service gets
        // this list and a play intent for that index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        PlaylistAdapter playAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        AudioItem audioItem = playAdapter != null ? (AudioItem) playAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Dropping the title view makes the next updatePlaybackUi fetch the new track title.
            this.titleView = null;
            // Without a binding the intent also binds the service, and onServiceConnected then
            // redraws the controls.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(audioIntent, this.audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // Redraws the seek bar, times, title and buttons from the service. If the service is
        // missing or plays another list, everything is reset to the "no track" state and the rows
        // are redrawn.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // A loaded track sets the bar's range to its duration; the title is fetched only when
            // none is shown or it says "no track". A position or duration of -1 shows 0:00, and
            // the once-a-second updater starts only while playing.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String text2 = "0:00";
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    text2 = TimeFormatter.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(text2);
                String text3 = "0:00";
                int dur = this.audioService.getDuration();
                if (dur != -1) {
                    text3 = TimeFormatter.format(dur);
                }
                setTotalTime(text3);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service plays this list; the time
                    // label follows the drag either way.
                    if (fromUser && Audio626073.this.audioService != null) {
                        if (Audio626073.this.isPlaylistActive()) {
                            Audio626073.this.audioService.seekTo(progress);
                        }
                        Audio626073.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayControls(this.audioService.isPlaying());
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio626073.this.isPlaylistActive()) {
                if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                    switch (newState) {
                        case Playing:
                            isRefreshOnPlayEnabled();
                            Audio626073.this.updatePlaybackUi();
                            Audio626073.this.updatePlayControls(true);
                            Audio626073.this.stopBlinking();
                            break;
                        case Preparing:
                            if (Audio626073.this.audioService != null) {
                                Audio626073.this.setTrackTitle(Audio626073.this.audioService.getNowPlayingText());
                            }
                            Audio626073.this.updatePlayControls(true);
                            Audio626073.this.stopBlinking();
                            if (Audio626073.this.seekBar != null) {
                                Audio626073.this.seekBar.setProgress(0);
                            }
                            Audio626073.this.setCurrentTime("0:00");
                            break;
                        // A pause keeps the current time but makes it blink until playback resumes
                        // or stops.
                        case Paused:
                            Audio626073.this.updatePlayControls(false);
                            if (Audio626073.this.blinkTimer != null) {
                                Audio626073.this.blinkTimer.start();
                                break;
                            }
                            break;
                        case Stopped:
                            // A stop resets position and time, shows play, and blanks the title
                            // unless it already says "no track".
                            if (Audio626073.this.seekBar == null) {
                                Audio626073.this.seekBar = (SeekBar) Audio626073.this.findViewById(R.id.seekbar);
                            }
                            if (Audio626073.this.seekBar != null) {
                                Audio626073.this.seekBar.setProgress(0);
                            }
                            Audio626073.this.setCurrentTime("0:00");
                            Audio626073.this.updatePlayControls(false);
                            Audio626073.this.stopBlinking();
                            String current = Audio626073.this.statusText;
                            if (current != null && !current.equals(Audio626073.this.getString(R.string.no_track))) {
                                Audio626073.this.setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio626073.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio626073.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                        Audio626073.this.seekBar.setProgress(pos);
                        Audio626073.this.setCurrentTime(TimeFormatter.format(pos));
                        return;
                    }
                    isProgressLoggingEnabled();
                    return;
                }
                if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                    // An empty text shows "no track". A new text that arrives while the service is
                    // stopped and a title is still shown blanks the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio626073.this.getString(R.string.no_track);
                    } else if (Audio626073.this.audioService != null && Audio626073.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio626073.this.statusText != null && !Audio626073.this.statusText.equals(Audio626073.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio626073.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio626073.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds a list matching this.playlist, only its playback
                // state is copied over. A different playlist makes the method return without
                // handing anything over.
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the one playing;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. Example: a playing item now at position 4 in the new list makes
                    // index 4; not found gives -1 and the current index stays as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing;
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps this list when it has none or holds the same list as the old
                // local one; this is checked before the new list replaces the old one.
                if (Audio626073.this.audioService == null || Audio626073.this.audioService.getPlaylist() != null && !Audio626073.this.audioService.getPlaylist().isSamePlaylist(Audio626073.this.playlist)) {
                    playing = false;
                } else {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode = Audio626073.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626073.this.getShuffleMode();
                Playlist playlist = Audio626073_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio626073.this.playlist = playlist;
                    Audio626073.this.playlist.repeatMode = repeatMode;
                    Audio626073.this.playlist.shuffleMode = shuffleMode;
                    Audio626073.this.syncServicePlaylist(Audio626073.this.playlist);
                    Audio626073.this.refreshList();
                    Audio626073.this.updateShuffleIcon(Audio626073.this.getShuffleMode());
                    Audio626073.this.updateRepeatIcon(Audio626073.this.getRepeatMode());
                    // A freshly loaded list is written back to its JSON file.
                    Audio626073.this.savePlaylistToFile();
                    if (playing) {
                        Audio626073.this.audioService.setPlaylist(Audio626073.this.playlist);
                        Audio626073.this.audioService.startIndex = 0;
                    }
                    isRefreshOnPlayEnabled();
                    Audio626073.this.updatePlaybackUi();
                    isProgressLoggingEnabled();
                    if (Audio626073.this.audioService != null && Audio626073.this.isPlaylistActive() && Audio626073.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio626073.this.blinkTimer != null) {
                        Audio626073.this.blinkTimer.start();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio626073.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, without the save, since expansion was asked to
                // save already; the spinner stops even when no list came back.
                if (Audio626073.this.audioService == null || Audio626073.this.audioService.getPlaylist() != null && !Audio626073.this.audioService.getPlaylist().isSamePlaylist(Audio626073.this.playlist)) {
                    playing = false;
                } else {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode2 = Audio626073.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio626073.this.getShuffleMode();
                Playlist playlist2 = Audio626073_PlaylistManager.getLoadedPlaylist();
                if (playlist2 != null) {
                    Audio626073.this.playlist = playlist2;
                    Audio626073.this.playlist.repeatMode = repeatMode2;
                    Audio626073.this.playlist.shuffleMode = shuffleMode2;
                    Audio626073.this.syncServicePlaylist(Audio626073.this.playlist);
                    Audio626073.this.refreshList();
                    Audio626073.this.updateShuffleIcon(Audio626073.this.getShuffleMode());
                    Audio626073.this.updateRepeatIcon(Audio626073.this.getRepeatMode());
                    if (playing) {
                        Audio626073.this.audioService.setPlaylist(Audio626073.this.playlist);
                        Audio626073.this.audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                Audio626073.this.stopRefreshProgress();
            } else if ("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatusText = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                    if (playlistStatusText != null) {
                        switch (PlaylistStatus.valueOf(playlistStatusText)) {
                            case ERROR_EXPANDING:
                                Audio626073.this.stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    private void savePlaylistToFile() {
        // The list is handed over through the manager's static field before the SAVE request
        // starts, since the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.action.SAVE", null, this, Audio626073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626073_playlist.json");
        Audio626073_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshList() {
        // Builds the adapter once and later only swaps its list, then restores the scroll. A
        // pending auto play runs only when the service is stopped, or paused on another list, so a
        // session of this list is not restarted; an explicit index is consumed either way.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListIndex();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean differentPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.pendingAutoPlay = false;
                } else if (this.pendingAutoPlay) {
                    boolean differentPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                    this.pendingAutoPlay = false;
                }
            }
        }
    }

    private void restoreListIndex() {
        // getPreferences is private to this activity; the first row is the default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        // Saves the first fully visible row (0 when none is), plus the list's playback state and
        // current index when a list exists; refreshList scrolls back to that row.
        if (this.layoutManager != null) {
            int ndx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (ndx == -1) {
                ndx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", ndx);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a list equal to this one; most controls
        // depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void startRefreshProgress() {
        // The spinner replaces the refresh entry once the menu exists; before that refreshProgress
        // remembers it for onCreateOptionsMenu.
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshProgress = pending;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshProgress = false;
    }

    /**
     * Reconciles the cache records of every track with the files on disk and the current playback,
     * off the main thread, then redraws the rows if anything changed. Cancelling stops the walk
     * between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626073 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The result is the boolean built by doInBackground; a cancelled task leaves the rows
            // alone.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cached file is checked for only while NetworkState.isWifi() holds; otherwise it counts
         * as absent. The local playing holds whether that file exists. A pinned item without a
         * file is unpinned; a DOWNLOADED item is pinned when its file exists and set to NONE when
         * not.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean z = false;
            boolean playing;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean allowCache = false;
                boolean allowDownload = false;
                if (NetworkState.isWifi()) {
                    allowCache = true;
                }
                if (NetworkState.isConnected()) {
                    allowDownload = true;
                }
                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String fromUri = ai.uri;
                            boolean isCurrent = ai.matches(currentAudioItem);
                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem item = owner.cacheService.getCacheItem(fromUri);
                                if (item.pinned) {
                                    if (allowCache && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        playing = new File(owner.cacheService.getItemPath(item.fileName)).exists();
                                    } else {
                                        playing = false;
                                    }
                                    if (!playing) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        playing = new File(owner.cacheService.getItemPath(item.fileName)).exists();
                                    } else {
                                        playing = false;
                                    }
                                    if (playing) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With a network connection, queued downloads of cacheable,
                                // non-live tracks start; a track marked PLAYING or STREAMING that
                                // is not the service's current track of this list goes back to
                                // STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isCacheable() && !ai.source.isLive()) {
                                        owner.cacheService.downloadFile(ai.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (playlistActive && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    z = changed;
                } else {
                    // Without the audio service only the pin and file checks run, since playback
                    // state cannot be read.
                    int itemCount2 = owner.playlist.size();
                    boolean changed2 = false;
                    for (int i2 = 0; i2 < itemCount2 && !isCancelled(); i2++) {
                        AudioItem ai2 = owner.playlist.getItem(i2);
                        if (ai2 != null) {
                            String fromUri2 = ai2.uri;
                            if (owner.cacheService.hasItem(fromUri2)) {
                                CacheItem item2 = owner.cacheService.getCacheItem(fromUri2);
                                if (item2.pinned) {
                                    if (allowCache && owner.cacheService != null && item2.fileName != null && item2.fileName.length() > 0) {
                                        playing = new File(owner.cacheService.getItemPath(item2.fileName)).exists();
                                    } else {
                                        playing = false;
                                    }
                                    if (!playing) {
                                        owner.cacheService.setItemFlag(fromUri2, false);
                                        changed2 = true;
                                    }
                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && owner.cacheService != null && item2.fileName != null && item2.fileName.length() > 0) {
                                        playing = new File(owner.cacheService.getItemPath(item2.fileName)).exists();
                                    } else {
                                        playing = false;
                                    }
                                    if (playing) {
                                        owner.cacheService.setItemFlag(fromUri2, true);
                                    } else {
                                        owner.cacheService.setItemStatus(fromUri2, CacheItem.CacheState.NONE);
                                    }
                                    changed2 = true;
                                }
                            }
                        }
                    }
                    z = changed2;
                }
            } else if (owner.playlist != null) {
                AudioCacheService cs = owner.cacheService;
            }
            return z;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent scanIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
            scanIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(scanIntent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            filter4.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter4);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter5 = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter5.addAction("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter5.addAction("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter5.addAction("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter5.addAction("com.mivorio.dev763908.app1073451.Audio626073.PlaylistManager.broadcast.ERROR");
            filter5.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter5);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio626073_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
}
