/*
 * Activity screen that lists one fixed playlist, drives playback through a bound AudioService and
 * manages per-track cached copies through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Audio626081_PlaylistManager, whose
 * results return as local broadcasts to PlaylistManagerReceiver. Player state, position and title
 * changes arrive at AudioServiceReceiver. Both services are bound in onStart and released in
 * onStop, and the receivers follow the same pairing. Context-menu actions set sounds after
 * permission checks, share text, manage cached files and open a track-info dialog filled by a
 * background loader.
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

/**
 * The activity is its own item-click and context-menu listener, so refreshList passes this for
 * both when it builds the PlaylistAdapter.
 */
public class Audio626081 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Local playlist shown in the list. When the service already holds the same list,
     * onServiceConnected swaps in the service's own instance, so index and mode changes made here
     * reach the player.
     */
    private Playlist playlist;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state, and it is compared
     * with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AccentColors.getDefault the
     * first time.
     */
    int defaultColor = -1;
    /**
     * Sound request waiting for a permission: the type (1 ringtone, 2 notification, 3 alarm) here
     * and the playlist index below. -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Index of the track for the pending sound request, read by onRequestPermissionsResult after
     * the grant.
     */
    private int pendingTrackIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Main tint for the playback controls, the time labels and any active shuffle or repeat
     * indicator; applyToolbarColors sets it.
     */
    private int toolbarTint;
    /**
     * Dimmer colour for inactive shuffle and repeat indicators, taken from the toolbar theme's
     * secondary text colour when that theme resolves.
     */
    private int accentColor;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheBinding;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Becomes true only when onServiceConnected runs; until then audioService is null and most
     * controls do nothing.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called for the player, so onStart and playTrack do not bind
     * again while a connection is pending; onStop resets it after unbinding.
     */
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Built in the constructor, so it posts to the thread that created the activity; track-info
     * results are delivered through it.
     */
    private final Handler handler;
    private LocalBroadcastManager broadcastManager;
    private Audio626081.AudioServiceReceiver audioServiceReceiver;
    private Audio626081.SetRingtoneReceiver setRingtoneReceiver;
    private Audio626081.PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set only for playlists that can be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private int displayRotation;
    /**
     * When true, the next connection or list refresh starts track 0; onCreate clears it.
     */
    private boolean resumePending;
    private boolean retainingInstance;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 once
     * onServiceConnected or refreshList has acted on it.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    private int toolbarColor;
    private CacheSyncTask cacheSyncTask;
    /**
     * State of the track-info dialog (id 2). These fields are filled by the loaders, read by
     * onPrepareDialog and carried across recreation by onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView, restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is loading while the progress dialog (id 3) shows. A non-null value restored
     * in onCreate counts as pending track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoLoadTask trackInfoLoader;
    private View trackInfoView;
    /**
     * Compared with a live item's uri by isNewHtml; an equal value skips the stream lookup. It is
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    private static boolean enabled = true;
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    /**
     * Sets defaults and builds the service connections, blink timer and progress poller. The
     * connections are fields because bindService and unbindService must receive the same
     * ServiceConnection object.
     */
    public Audio626081() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarTint = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            // Called when the player service binds. It refreshes the controls, reconciles the
            // service's playlist with the local one, then acts on a pending auto-play or resume
            // request.
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef, and get() can return null,
                // hence the null checks below.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Runs before the playlist handover so the bar reflects whatever the service is
                // already playing.
                updateControls();
                if (audioService != null) {
                    // A paused service on this playlist stops the time label from blinking.
                    if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
                // Three cases: the service has no tracks, so it takes this playlist without
                // starting; it holds the same list, so the activity adopts the service's instance
                // and rebinds the adapter to it; or it holds a different list, which is left
                // alone.
                if (playlist != null && audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }

                    // An intent-requested track takes priority over a pending resume; each is
                    // consumed here so refreshList does not repeat it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
                // The indicators are refreshed after the handover because the service is now
                // available.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes; audioService keeps its reference until onDestroy clears
                // it.
                serviceBound = false;
            }
        };
        // Called when the cache service binds. It opens audio_cache.dat, passes
        // Audio626081_cache.dat to queueMergeAndDelete and starts a CacheSyncTask to reconcile the
        // list with the cache.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.openFile("audio_cache.dat");
                audioCacheService.queueMergeAndDelete("Audio626081_cache.dat");
                // The task reads the activity's fields from its background thread, so the activity
                // is assigned before execute.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio626081.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg1) {
                cacheBound = false;
                cacheBinding = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible. startBlinking
        // starts the timer; a paused state stops it.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second while playing: the runnable reposts itself with
        // postDelayed only when isPlaying is true, so the loop ends on pause or stop and
        // updateControls starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        String formatted;
                        // -1 is an unknown position; the label then shows 0:00 instead of a
                        // formatted time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            formatted = TimeFormatter.format(pos);
                        } else {
                            seekBar.setProgress(pos);
                            formatted = "0:00";
                        }

                        setCurrentTime(formatted);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Called from the track info listeners that live in their own files.
    static void showStreamTrackInfo(Audio626081 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Sets the saved scroll offset to 0 so the next dialog opens at the top; the return value is
     * always 0.
     */
    static int resetTrackInfoScroll(Audio626081 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the item whose info was loading; always returns null.
     */
    static AudioItem clearPendingTrackInfoItem(Audio626081 activity) {
        activity.gettingTrackInfoItem = null;
        return null;
    }

    /**
     * Forgets the loader reference without cancelling it; always returns null.
     */
    static InfoLoadTask clearTrackInfoTask(Audio626081 activity) {
        activity.trackInfoLoader = null;
        return null;
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. The result is null only
     * when no preferences object is returned, and valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL. valueOf throws for a stored name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio626081_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music_controls stub, the control buttons and the
        // recycler that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The body is empty and super is not called, so leaving the screen by the Home key triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls, restores dialog, title and menu state from the bundle, then builds the
     * playlist at once or asks the playlist manager for it. Playback waits for the AudioService
     * connection made in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio626081_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls come from a ViewStub; setInflatedId(-1), which is View.NO_ID, keeps
        // whatever id the music_controls layout gives its root.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them often;
        // the other buttons only need a click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. setHasFixedSize tells RecyclerView that adapter
        // changes do not alter the view's own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; -1 is the unset marker.
        if(this.defaultColor == -1) {
            this.defaultColor = AccentColors.getDefault(this);
        }

        // True when the track-info dialog was open, or its loading was under way, before
        // recreation. It chooses the maximum age passed to loadPlaylist below.
        boolean trackInfoPending;
        if(bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(this.gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the saved title back in the bar before any service update arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These three flags restore the refresh spinner and the refresh menu entry.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the extra is missing means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built at once from the resource arrays. When the manager is busy, its later
        // broadcast delivers the playlist.
        if(!Audio626081_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626081_track_types, R.array.Audio626081_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // With the track-info dialog neither open nor pending, the load accepts a saved
                // file up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old; otherwise 0 is
                // passed as MAX_AGE_MILLISECS.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, using the stored shuffle and repeat modes and the activity's class name
                // as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626081/playlist_19";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio626081_track_files, R.array.Audio626081_track_titles, R.array.Audio626081_track_descriptions, R.array.Audio626081_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // bundle.
            if(bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626081_track_types, R.array.Audio626081_track_files);
            }

            // A running expansion shows the spinner now, or when the menu appears if it does not
            // exist yet.
            if(Audio626081_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager; the current rotation is stored in
        // displayRotation.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take the tint from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Applies a shuffle mode to the local and the service playlists, redraws the indicator, stores
     * the mode as PLAYLIST_MODE and shows a non-empty message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist sp = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the local list at once; choosing SEQUENTIAL only changes
            // the flag.
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            sp = this.audioService.getPlaylist();
        }

        if(sp != null) {
            sp.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list, or when it does
                // not hold the same tracks as the local list, which was already shuffled above.
                boolean doShuffle = false;
                if(this.playlist != null) {
                    doShuffle = !sp.hasSameTracks(this.playlist);
                } else {
                    doShuffle = true;
                }

                if(doShuffle) {
                    sp.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so the next getShuffleMode reads
                // the new value.
                editor.commit();
            }
        }

        // The menu passes null, so only the indicator button produces a toast.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through its setRepeatMode call and the local playlist as a field.
     * REPEAT_MODE in the preferences keeps the choice across restarts, and a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored preference wins. The local playlist, then the service, then SEQUENTIAL are used
     * only when loadShuffleMode returns null, which happens only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: preference first, then the playlist, the service and finally
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL, or any other value, shows the shuffle icon in the dimmer accent colour; SHUFFLE
     * keeps the current icon and colours it with toolbarTint, marking the mode as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * OFF shows the plain repeat icon in the accent colour, ONE_TRACK shows the repeat-one icon in
     * toolbarTint, and ALL_TRACKS shows the plain icon in toolbarTint. The tint marks an active
     * mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * write access is now granted, the pending sound request moves on to the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestWritePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants
     * write-settings access to this package. OK starts that screen with request code 50; Cancel,
     * another button or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is -1 for the positive button and -2 for the negative one;
                // showConfirmDialog attaches this one listener to both.
                switch(which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, it either explains first or asks at once, with the type (1, 2 or 3) as request code
     * so onRequestPermissionsResult knows which sound was wanted. If it is already held, the sound
     * is set now.
     */
    private void requestWritePermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // pendingPermissionType still holds the type stored above, so this
                                // request code matches the one used on the direct path.
                                ActivityCompat.requestPermissions(Audio626081.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio626081.this.pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio626081.this.pendingPermissionType = -1;
                        Audio626081.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps the type to RingtoneManager constants: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch(type) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after use so a later activity result cannot repeat the request.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Request codes 1 to 3 are the sound types set by requestWritePermission. An empty
     * grantResults array, which means the interaction was cancelled, or a denial sets nothing;
     * other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Looks the label up once and caches it; without the view the call does nothing.
     */
    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Plays one row: moves the local cursor, hands the playlist to the service and sends its play
     * action with TRACK_INDEX. Only the cursor moves when the adapter has no item at that position
     * or the service is not connected.
     */
    private void playTrack(int trackNum) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            // The item comes from the adapter rather than the playlist, so refreshList must
            // already have attached an adapter.
            item = (AudioItem)adapter.getItem(trackNum);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // startService keeps the player running independently of this activity's binding; the
            // action string and class come from the service itself.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", trackNum);
            this.startService(intent);
            // Makes setTrackTitle look the view up again on its next call.
            this.titleView = null;
            // Binding uses flag 1 (BIND_AUTO_CREATE) and the same intent; bindRequested stops
            // onStart from binding a second time.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updateControls();
            }
        }

    }

    /**
     * Yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to a label: 1 ringtone, 2 notification sound, 4 alarm sound. 3
     * and any other value throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * statusText is updated even when no view is found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Asks the playlist manager service to expand the resource-defined playlist and save the
     * result to Audio626081_playlist.json. The outcome arrives at PlaylistManagerReceiver as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio626081_PlaylistManager.class);
        // A base playlist with the current modes is registered through setCurrentPlaylist before
        // startService, which is asynchronous, so it is in place when the EXPAND intent is
        // handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626081/playlist_19";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio626081_PlaylistManager.setCurrentPlaylist(expander.build());
        // The extras carry resource array ids, not the strings themselves.
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626081_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626081_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626081_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626081_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626081_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now, or when the menu is built if it does not exist yet.
        this.showRefreshItem();
    }

    /**
     * Attaches or updates the list adapter, scrolls to the saved position, then acts once on a
     * pending auto-play or resume request if the service is connected.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            // this serves as context, item-click listener and context-menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio626081));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            // The requested track starts when the service is stopped, or when it is paused on a
            // different playlist. || binds looser than &&, so a stopped service always qualifies,
            // while a service paused on this same list stays paused. The request is cleared either
            // way.
            if(this.autoPlayTrack >= 0) {
                Playlist pl = this.audioService.getPlaylist();
                boolean isSame = this.playlist.isSamePlaylist(pl);
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a resume request there is nothing to act on, so the method ends here.
                if(!this.resumePending) {
                    return;
                }

                Playlist pl = this.audioService.getPlaylist();
                boolean isSame = this.playlist.isSamePlaylist(pl);
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }

            // Reached only when both the playlist and the service exist.
            this.resumePending = false;
        }

    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The list position lives instead
     * in getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to listIndex from the activity's own preferences, or to row 0 when nothing has been
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when both sides exist and isSamePlaylist matches. It means the service holds this list,
     * not that it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return isPlaying;
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With no service playlist, the new list is simply handed over.
            if(servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list matches the activity's current playlist, the index search
                // is skipped. Otherwise a service list that is not the same playlist as
                // newPlaylist is kept, and the method returns without handing anything over.
                if(!servicePlaylist.matches((Object)this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked for in newPlaylist, first as an item and
                    // then by uri. Example: index 3 no longer holds the playing item, which sits
                    // at position 5 of newPlaylist, so 5 is used.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // -1 or an index out of range leaves newPlaylist's own index as it is.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so the new list reports playing or paused like the
                // service's list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise the cache service maps
     * the name to a path, and the file's existence decides.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next go to the service only
     * when it holds this list, and otherwise move the local cursor. The indicator buttons cycle
     * the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int itemId = v.getId();
            if(itemId == R.id.play) {
                if(this.audioService != null) {
                    // Play always hands over the local playlist and starts at its current index,
                    // or at 0 without a playlist; PLAYER_TYPE is sent as 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if(itemId == R.id.pause) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(itemId == R.id.stop) {
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(itemId == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    // The local cursor moves without playing; redrawing the whole list moves the
                    // highlighted row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(itemId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(itemId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(itemId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast.
                Playlist.RepeatMode nextMode = this.getRepeatMode();
                switch(nextMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(nextMode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(nextMode, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(nextMode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The playlist is registered with the manager before the SAVE intent, so the save writes this
     * list to Audio626081_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.action.SAVE", (Uri)null, this, Audio626081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626081_playlist.json");
        Audio626081_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts; the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.action.LOAD", (Uri)null, this, Audio626081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626081_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the uri for remote items, all passed into the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the
     * uri is used; a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if(hasTitle) {
                nowPlayingText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if(hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if(hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if(hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // The uri follows the title only for remote items; items without a title already
                // use the uri alone.
                if(item.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Needs both the timer and the label; the label is made visible as the timer starts.
     */
    private void startBlinking() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Final step of the ringtone, notification and alarm actions. It checks storage, the index and
     * the item, then sends the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows a toast naming the reason.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem item = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    // Live sources are refused, and the toast names the sound type.
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type (1) needs a phone radio; notification and alarm
                        // sounds are allowed on any device.
                        boolean canSet = this.hasCellularPhone() || ringtoneType != 1;
                        if(canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates the list menu and keeps or removes the share and refresh entries according to their
     * flags. It keeps the refresh item so showRefreshItem can swap in a spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if(this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        SubMenu sm;
        if(mi != null) {
            sm = mi.getSubMenu();
            if(sm != null) {
                MenuItem menuItem = sm.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            sm = mi.getSubMenu();
            if(sm != null) {
                int id = R.id.repeat_mode_off;
                switch(this.getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = sm.findItem(id);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the playlist index as item id and the action as group id, as set in
     * onCreateContextMenu. Groups 1–3 set sounds, 4 shares, 6 opens track info, 11–13 and 19
     * manage cached files and 14–18 control playback. Other groups go to the superclass, and
     * handled groups return true even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean doActionDone = false;
            Intent intent;
            switch(item.getGroupId()) {
                case 1:
                    // Without write-settings access the settings screen comes first;
                    // onActivityResult then continues with the storage permission.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWritePermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWritePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestWritePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        intent = null;
                        AudioItem item1 = null;
                        if(this.playlist != null) {
                            item1 = this.playlist.getItem(trackIndex);
                            if(item1 != null) {
                                String shareText = this.buildNowPlayingText(item1);
                                if(shareText.length() == 0) {
                                    String name = AccentColors.getName(this, this.defaultColor);
                                    shareText = this.getString(R.string.listening_to, name);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to choose and start the loader.
                            this.gettingTrackInfoItem = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 11:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null && item1.isCacheable() && !item1.source.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // separate; with flags 0, an equal intent under the same code would
                            // return the existing PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            // Play intent handed to the cache service as its autoplay
                            // PendingIntent; it names the track index, the playlist id, the
                            // manager's action prefix and the title when present.
                            Intent playIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX", Audio626081_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                            }

                            // Wraps a playlist-manager load intent for Audio626081_playlist.json
                            // and attaches it to the play intent.
                            Intent reloadIntent = Audio626081_PlaylistManager.createLoadIntent(this, "Audio626081_playlist.json");
                            PendingIntent reloadPi = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", reloadPi);
                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pi == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item1.uri, false, true, pi);
                            } else {
                                intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", pi);
                                this.startService(intent);
                            }

                            doActionDone = true;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem startItem = this.playlist.getItem(trackIndex);
                        if(startItem != null && startItem.isCacheable() && !startItem.source.isLive()) {
                            // Download without playback: the intent route sends AUTOPLAY false,
                            // and the bound route calls downloadFile.
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", startItem.uri);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadFile(startItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem startItem = this.playlist.getItem(trackIndex);
                        if(startItem != null) {
                            this.audioCacheService.cancelDownload(startItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    doActionDone = true;
                    break;
                case 16:
                    // Pause acts only on the service's current track of this playlist; other rows
                    // do nothing.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Restart: the current track seeks to 0. Whenever the cache service is
                        // bound, the cached size for that row is set to 0, and the list is redrawn
                        // if anything changed.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem startItem = this.playlist.getItem(trackIndex);
                        if(startItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE
                            // intent.
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", startItem.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(startItem.uri);
                            }
                        }
                    }
                    break;
            }

            if(doActionDone) {
                getEventKey();
                this.getActivityTitleForAnalytics();
            }

            return true;
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by which (-1 OK, -2 Cancel).
     * The cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For a valid row, adds actions with item id equal to the row index and group id equal to the
     * action, matching onContextItemSelected. Track info needs a non-null item, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        if(this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
            AudioItem item = this.playlist.getItem(itemPosition);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE (0) means no
     * radio.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Compares with MEDIA_MOUNTED, "mounted"; read-only or missing storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A swatch colour of -1 means none, so only the tint is applied; otherwise the control bar
     * background takes the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout llButtons = (LinearLayout)this.findViewById(R.id.music_controls);
            if(llButtons != null) {
                llButtons.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchTitleTextColor);
    }

    /**
     * A tint of -1 resolves the primary text colour of the toolbar theme; if that theme attribute
     * is missing, toolbarTint keeps its earlier value. accentColor becomes the theme's secondary
     * text colour, or the tint itself without a theme. Controls and labels take the tint; the
     * shuffle and repeat indicators start in the accent, and updateShuffleIndicator and
     * updateRepeatIndicator later give an active mode the tint.
     */
    private void applyToolbarColors(int tint) {
        if(tint == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                tint = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeRes));
                this.toolbarTint = tint;
            }
        } else {
            this.toolbarTint = tint;
        }

        this.accentColor = this.toolbarTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeRes), this.toolbarTint);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.toolbarTint);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.toolbarTint);
        }

        ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.toolbarTint);
        }

    }

    /**
     * Reuses one Toast, so quick repeated toggles replace its text instead of queueing new toasts;
     * a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Handled items return true. The shuffle entries set the mode but leave handled false, so the
     * superclass also receives them, as it does unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list.
                this.saveListState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, plus the uri of a remote current item. Next comes the local current
                // item, and last the listening_to string with a name looked up from defaultColor.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title1 = this.audioService.getNowPlayingText();
                    if(title1 != null && title1.length() > 0 && !title1.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title1);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item1.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem current = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(current);
                }

                if(shareText.length() == 0) {
                    String appName = AccentColors.getName(this, this.defaultColor);
                    shareText = this.getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        return handled?true:super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title; the keys must match
     * those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // When the dialog is closed no scroll key is written, so onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the list position whenever the screen loses focus. retainingInstance is cleared here
     * and set again by onRetainCustomNonConfigurationInstance when a configuration change follows.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, refreshes the ad and continues from the manager's last status:
     * EXPANDED expands again and SAVED loads with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio626081_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Binds both services and registers the three local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The player is bound only when no binding is connected or pending; onStop resets
        // bindRequested after unbinding.
        if(!this.serviceBound) {
            if(!this.bindRequested) {
                this.bindRequested = true;
                intent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                this.bindService(intent, this.playerConnection, 1);
            }
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);

        IntentFilter filter;
        // A receiver is created only when its field is null, and onStop unregisters and nulls it,
        // so a start never registers a second copy.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio626081.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio626081.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio626081.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with the service's state if it is already connected.
        this.updateControls();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. With a live item's uri, an equal
     * value skips the stream lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * With a menu item, swaps in the refresh_progress spinner. Without one, sets
     * startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshItem() {
        boolean startProgress;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }

        this.startProgressWhenReady = startProgress;
    }

    /**
     * Removes the spinner and drops any deferred request for it.
     */
    private void hideRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again. When the service holds this playlist, it loads the duration,
     * position, times and title, starts the once-a-second poller during playback and routes user
     * drags to seekTo. Otherwise it resets everything to zero, shows the no_track title and starts
     * blinking.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The service's title replaces the shown one only when none is set or it is
                    // the no_track placeholder, so a title that came from a broadcast is kept.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        this.setTrackTitle(title);
                    }

                    int currentPos = this.audioService.getPosition();
                    String timeText;
                    if(currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    // A duration of -1, meaning unknown, shows 0:00.
                    duration = this.audioService.getDuration();
                    if(duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTime(timeText);
                    // The progress poller starts only during playback.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service still holds this
                // playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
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
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // The time label blinks while nothing from this playlist is loaded in the service.
                this.startBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Shows exactly one of play and pause; pause shows only when playback is on and the service
     * holds this playlist. Example: isPlaying true while the service holds another list leaves
     * play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !isPlaying || !this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPlay) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPlay) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Cancels the loader with cancel(true) and drops it with the pending item, so no track-info
     * state refers to this instance after destruction.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Resetting bindRequested
     * lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable) {
            if(!Audio626081_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so no spinner is pending.
        this.hideRefreshItem();
    }

    /**
     * Dialog 2 copies the track-info fields into its views. Dialog 3, the progress dialog, starts
     * the loader for gettingTrackInfoItem, choosing stream metadata, asset metadata or file
     * metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // separator line and text only for a non-empty value, and hides all three
                // otherwise.
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View heading = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.album_heading);
                heading = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.year_heading);
                heading = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.description_heading);
                heading = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting waits until the new text is laid out, so the saved offset
                            // applies to the new content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio626081.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem item = this.gettingTrackInfoItem;
            if(item != null) {
                // Live items use the stream lookup unless their uri equals lastBadHtml; then the
                // dialog opens at once with empty metadata.
                if(item.source.isLive()) {
                    if(this.isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        Audio626081StreamInfoCallback listener = new Audio626081StreamInfoCallback(this, item);
                        CacheLookupTask task = new CacheLookupTask(listener);
                        // Kept so that cancelling the progress dialog or destroying the activity
                        // can cancel the lookup.
                        this.trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;
                Audio626081TrackInfoLoadedListener listener = new Audio626081TrackInfoLoadedListener(this, item);
                // Assets are opened as a file descriptor at folder/uri; for example folder music
                // and uri a.mp3 give music/a.mp3. A null or empty folder uses the uri alone.
                if(item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.trackInfoLoader = task;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears with only title
                        // and description; the runnable is posted, so it runs after
                        // onPrepareDialog returns.
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.gettingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio626081PlainTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other item is read by its uri.
                FileMetadataTask task = new FileMetadataTask(listener);
                this.trackInfoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no item, a posted runnable removes the progress dialog and shows an error
            // toast.
            if(this.handler != null) {
                this.handler.post(new Audio626081TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Ends a stream lookup: clears the loader and the pending item, then on the handler's thread
     * replaces the progress dialog with the track-info dialog built from the metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoLoader = null;
        this.gettingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description;
                    // The comparison is by reference, so only the very object returned by
                    // StreamMetadata.empty() counts as empty.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        int statusRes;
                        String names = metadata.getSongTitle();
                        // A non-empty song title goes below the item title after a blank line;
                        // item "Radio" and song "Tune" give Radio, an empty line, then Tune.
                        if(names.length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + names;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        if(metadata.online != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }

                        // Builds the stream text line by line: status, current and unique
                        // listeners, peak, maximum and bitrate. It fills the shoutcast section.
                        description = getString(statusRes) + lineEnd;
                        description = description + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineEnd;
                        description = description + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineEnd;
                        description = description + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineEnd;
                        description = description + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    // The tag sections are emptied so values from an earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Dialog 2 inflates audio_track_info and keeps its root in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        View v;
        switch(id) {
            case 2:
                v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.trackInfoView = v;
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(v).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running loader is cancelled. removeDialog(3) discards the managed
                        // dialog, so the next showDialog(3) builds a new one through
                        // onCreateDialog.
                        if(trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the network state and
     * the player. It pins or unpins downloads, starts queued downloads, marks stale playing
     * entries as stopped and mirrors the current track's state, then reports whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read goes through this reference.
         */
        Audio626081 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                // Both network states are read once for the whole pass.
                boolean wifiOn = NetworkState.isWifi();
                boolean mobileOn = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, so no entry counts as current.
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;

                    // The loop ends early once the task is cancelled, as onStop does.
                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrackItem);
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only when NetworkState.isWifi() is
                                // true and its file exists; otherwise its flag is cleared.
                                if(cacheItem.pinned) {
                                    if(!(wifiOn && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when isWifi() is true
                                    // and its file exists; otherwise its state drops to NONE.
                                    if(wifiOn && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // A QUEUED entry starts downloading when
                                // NetworkState.isConnected() is true and the item is cacheable and
                                // not live.
                                if(mobileOn && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this list becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(isPlayingCurrentPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin pass runs.
                    int playlistSize = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    if(wifiOn && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(wifiOn && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only for entries whose pin or state was updated; the
                                // continue statements skip entries left as they were.
                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled()) {
                if(changed.booleanValue()) {
                    if(this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded or expanded playlist replaces the local one, a
     * missing saved file triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no list or
                // holds the same list as the old local one, so the service should take the new
                // instance.
                boolean didPlay = false;
                if(audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if(pl == null || pl.isSamePlaylist(playlist)) {
                        didPlay = true;
                    }
                }

                // The stored modes are read first and applied to the loaded list, so the user's
                // choices override those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio626081_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends a SAVE request for the freshly loaded list to
                    // Audio626081_playlist.json.
                    savePlaylist();
                    // didPlay is true only when a service exists, so audioService is non-null
                    // here.
                    if(didPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    if(audioService != null) {
                        if(isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expanding the resources.
                expandPlaylist();
            } else {
                if("com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean didPlay = false;
                    if(audioService != null) {
                        Playlist pl = audioService.getPlaylist();
                        if(pl == null || pl.isSamePlaylist(playlist)) {
                            didPlay = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio626081_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // Same handover as in the loaded case; no save request is sent here, while
                        // the expand request itself carried SAVE_AFTER_EXPANDING.
                        if(didPlay) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The expansion has finished, so the spinner goes away whether or not a
                    // playlist came back.
                    hideRefreshItem();
                } else if(!"com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev763908.app1073451.Audio626081.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                    if(statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch(status) {
                            // Only an expansion error changes the screen, by hiding the spinner.
                            case ERROR_EXPANDING:
                                hideRefreshItem();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Reflects player broadcasts in the control bar, but only while the service holds this
     * playlist; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Paused: play shows and the blink stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    // Playing: a full refresh also restarts the progress poller.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Preparing: new title, pause shown early and position reset to zero.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped: onStop may have nulled the seek bar, so it is looked up again. A
                    // real title is blanked while the no_track placeholder stays.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Row appearance depends on playback, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped and
                // a real title shows, incoming text is replaced by an empty string.
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if(!"com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
