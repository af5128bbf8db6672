/*
 * Activity that shows a playlist built from string-array resources, plays it through a bound
 * AudioService and tracks per-item caching through a bound AudioCacheService. The playlist is
 * either built in onCreate or loaded and expanded by Audio626061_PlaylistManager, whose broadcasts
 * reach PlaylistManagerReceiver and replace the playlist field. The seek bar, buttons and list
 * follow service state on connect and through AudioServiceReceiver, and controls go to the service
 * only while its playlist is the same as this one. Context-menu actions cover track info, sound
 * assignment behind permission checks, sharing and cache downloads. Services are bound and
 * receivers registered in onStart and released in onStop.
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

public class Audio626061 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626061_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static NavigationHelper with the key "material". Because the helper is
     * static, every instance of this activity shares it.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Initial value for every *Enabled flag below. No code in this class assigns those flags
     * afterwards, so the sound and share context-menu entries stay enabled.
     */
    private static boolean defaultEnabled = true;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private LocalBroadcastManager broadcastManager;

    /**
     * Lowercases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // region Pending permission request
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu group ids), and pendingPermissionType holds the playlist
     * position. Both are -1 when no sound assignment is waiting on a permission or settings
     * result.
     */
    private int pendingPermissionType = -1;

    /**
     * Both buttons share one click listener, so callers switch on the which argument to tell OK
     * (BUTTON_POSITIVE) from Cancel. Dismissing by back or outside touch goes to the separate
     * cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
    // endregion

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to its label for toast text. Any other value throws
        // IllegalArgumentException, so callers must pass only the three types handled here.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Does the device have telephony capability?
     * @return True if device has telephony capability.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. The ringtone option is therefore
        // hidden only when the manager reports PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;

    private static boolean isExternalStorageMounted() {
        // Get the external storage state and check if it is mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in a fixed order, each failure ending in a toast: storage mounted, playlist
     * loaded, index valid with an item present, item not a live stream, and telephony present for
     * ringtones. Only when all pass are the item, the playlist folder and the type handed to
     * SetRingtoneService. playlistIndex is the list position carried by the context-menu item.
     */
    private void setAsSound(int playlistIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(playlistIndex)) {
                    audioItem = playlist.getItem(playlistIndex);
                }

                if (audioItem != null) {
                    // Make sure it's not a live stream.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony. Only
                    // TYPE_RINGTONE is blocked here.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * attach the spinner once it finds the refresh item. It is saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist goes through the manager service. onCreateOptionsMenu keeps the
     * refresh menu item only while this is set.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title is already showing.
     */
    private String statusText;
    private boolean titleBlinkState = false;
	
	/**
	 * While running, each tick flips the current-time label between visible and invisible. The
	 * timer is started for a paused track, and stopTitleBlink stops it and forces the label back
	 * to visible.
	 */
	private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
            if (currentTimeView != null) {
				currentTimeView.setVisibility(
                        titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
			}
		}
	});
    /**
     * Created with the thread that constructs the activity. Lookup results and dialog work are
     * posted through it so they run there.
     */
    private final Handler handler = new Handler();
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioCacheApi pendingTask;

    /**
     * Last stream lookup error text, saved under LastBad7Html. A live item whose uri equals it
     * skips the metadata request in onPrepareDialog and opens the dialog with empty metadata.
     */
    volatile String downloadErrorMessage;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;

    private Playlist playlist;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;

    /**
     * Result of Playlist.isExpandable for this playlist's resources. It decides whether onStop
     * saves the file and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track plays once the service and the playlist are both ready. It is
     * cleared after that use.
     */
    private boolean needsAutoPlay;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The expander's playlist is placed in the manager's static slot before the EXPAND intent goes
     * out, carrying the current shuffle and repeat modes and this class name as its id. The intent
     * supplies the four resource arrays and the file name and asks for a save after expanding. The
     * refresh spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Expand the playlist in the playlist manager service and save it
        // afterwards.
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626061/playlist_3";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio626061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626061_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626061_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626061_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626061_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626061_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager service to load the saved JSON file, passing the maximum accepted age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.LOAD", null,
                this, Audio626061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626061_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Places this activity's playlist in the manager's static slot before starting the SAVE
     * intent. The intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.action.SAVE", null,
                this, Audio626061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626061_playlist.json");
        Audio626061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. With the service bound, a pending autoPlayTrack or needsAutoPlay
     * starts playback only if the service is stopped, or paused on a different playlist. For
     * example, autoPlayTrack 2 with the service paused on this same playlist plays nothing but
     * still resets autoPlayTrack to -1, so the request is used once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio626061));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request, return here and leave needsAutoPlay as it is.
                return;
            }

            needsAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file. It is separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * loadShuffleMode already defaults to SEQUENTIAL when nothing is stored. The playlist, service
     * and SEQUENTIAL fallbacks therefore run only if getAppPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored value wins. Because the stored default is OFF, the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            // A stored string that is not a RepeatMode constant name makes valueOf throw
            // IllegalArgumentException.
            String modeString = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            // A stored string that is not a ShuffleMode constant name makes valueOf throw
            // IllegalArgumentException.
            String modeString = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition under listIndex, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int currentIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when the result is NO_POSITION. Playback
            // state and current index are stored only when a playlist exists, and commit writes
            // synchronously.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view. If the menu has not been created yet,
     * startProgressWhenReady records the request instead.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Clears both the progress view and the deferred request, so a later onCreateOptionsMenu does
     * not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A statusbarColor of -1 leaves toolbarColor and the controls background unchanged.
     * navbarColor is passed on as the text color, where -1 means the color is derived from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusbarColor, int navbarColor) {
        if (statusbarColor != -1) {
            toolbarColor = statusbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(navbarColor);
    }

    /**
     * Prevents a second bind of the audio service while one is pending. It is cleared in onStop
     * when unbinding.
     */
    private boolean bindRequested;

    /**
     * On connect, the UI is refreshed first. Then the service and activity settle on one playlist
     * object: an empty service is given this playlist, while a service already holding the same
     * playlist hands its instance back, so both share current index and state. Any pending
     * auto-play request runs after that handoff, and the icons are refreshed last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist restarts the blinking time label, as the Paused
            // broadcast does.
            if (audioService != null && (isServicePlayingThis() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (progressTimer != null) {
                    progressTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean loadPlaylist = servicePlaylist == null || servicePlaylist.size() == 0;
                if (loadPlaylist) {
                    // Give the service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView is dereferenced without a check. It was assigned in
                        // onCreate, which runs before onStart binds the service.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0); // start at the first track
                    needsAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here. The audioService reference stays assigned until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Opens the shared cache file, starts a CacheSyncTask against this activity, then queues
     * merging and deleting the activity-specific cache file. The task reference is kept so onStop
     * can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626061.this;
            cacheSyncTask.execute();
            cacheService.queueMergeAndDelete("Audio626061_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the bound flag and pendingTask. cacheService itself stays
            // assigned.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private boolean serviceBound = false;
    private boolean cacheBound;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain stops by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Refresh the progress bar every second.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Values shown by the track info dialog and saved across recreation. trackInfoNumber holds the
     * shoutcast status text (saved as TrackInfoShoutcast), and trackInfoDuration holds the item
     * description (saved as TrackInfoDescription). onPrepareDialog reads both in those roles.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoNumber;
    String trackInfoDuration;

    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, and
     * onPrepareDialog then starts the lookup. It is cleared when the result arrives or the lookup
     * is cancelled, and saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask currentTask;
    /**
     * True while the info dialog is open. Its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Applies the mode to both the local playlist and the service's playlist, persists it as
     * PLAYLIST_MODE, updates the icon and toasts only a non-empty message. When shuffling, the
     * service's playlist is reshuffled only if there is no local playlist or the two hold
     * different tracks. When the tracks match, it keeps its current order.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 means unset, and onCreate replaces it with AccentColors.getDefault. Its color name fills
     * the share text when no track text exists.
     */
    int accentColor = -1;

    /**
     * One Toast is created lazily and reused, so repeated calls change its text instead of
     * creating a new toast each time.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only compares playlists, so it is true while the service holds the same playlist in any
     * playback state.
     */
    private boolean isServicePlayingThis() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A playing flag counts only when the service holds this playlist, so playback of a different
     * playlist still shows the play button here. Exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isServicePlayingThis();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the seek bar again each time because onStop clears it. With the service on this
     * playlist, the bar is enabled, sized to the track duration, set to the current position and
     * given a listener that seeks on user drags. Otherwise everything resets to 0:00 and no_track,
     * and the list is redrawn. A title is taken from the service only when no title view is cached
     * yet, no status text exists, or the status is no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThis()) {
                seekBar.setEnabled(true);

                boolean hasTrackInfo = audioService.hasTrack();
                if (hasTrackInfo) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Refresh the progress bar every second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from
                        // progressRunnable arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThis()) {
                                audioService.seekTo(progress);
                            }

                            // The time label follows the drag even when the service holds another
                            // playlist and no seek was sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking progress timer.
     */
    private void stopTitleBlink() {
        // Does nothing until setCurrentTime has looked up the current-time view.
        if (progressTimer != null && currentTimeView != null) {
            // Stop the progress timer.
            progressTimer.stop();

            // Reset the visibility of the text view so
            // the blinking won't leave it in a partially
            // hidden state.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // Save this in case we are restarted.
        statusText = text;

        // titleView is looked up lazily. onStop and playTrackAt set it to null, which forces a
        // fresh lookup and lets refreshPlaybackUi rewrite the title.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Before API 23 (M) there is no runtime grant for writing system settings, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the pending sound type and position, then shows the explanation dialog. OK opens the
     * system write-settings screen for this package with REQUEST_CODE, and onActivityResult
     * resumes the flow. Cancel, or any other button, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingPermissionType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch write settings activity.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private static final int REQUEST_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // The result code is not used; the grant is re-checked with canWriteSettings. When it is
		 // granted and a request is pending, the storage-permission step continues with the saved
		 // type and position. When it is still missing, the pending request is dropped.
		 if (requestCode == REQUEST_CODE) {
            // Has the write settings permission been granted?
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    checkSetSoundPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of assigning a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog or the system request runs, using requestCode as the permission request
     * code so onRequestPermissionsResult can tell the sound types apart. With it, requestCode 1, 2
     * or 3 selects ringtone, notification or alarm, and permissionType is the playlist position.
     */
    private void checkSetSoundPermission(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        // Check to see if we have permission to set the ringtone.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No, check if we should ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio626061.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Ask the user for permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Yes, we have permission to set ringtones.
            switch (requestCode) {
                case 1:
                    setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Pending values are cleared once the assignment is started, and also for any unknown
            // request code.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests from checkSetSoundPermission. On grant, the position
        // saved in pendingPermissionType gets the matching sound type. A denied or empty result
        // does nothing, and every path, including codes passed to super, ends by clearing the
        // pending values.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * textColor -1 derives activeColor from the toolbar theme's primary text color. With no
     * toolbar theme attribute, activeColor keeps its previous value. tintColor is the theme's
     * secondary text color for that background and colors the shuffle and repeat indicators. Play,
     * pause, prev, next and the labels use activeColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int currentThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentThemeIndex != 0) {
                // Get the background color.
                int backgroundColor = ThemeUtils.resolveTheme(this, currentThemeIndex);

                // Get the text color set for this background color.
                activeColor = ThemeUtils.getPrimaryTextColor(backgroundColor);
            }
        } else {
            activeColor = textColor;
        }

        tintColor = activeColor;
        int currentThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeIndex != 0) {
            int backgroundColor = ThemeUtils.resolveTheme(this, currentThemeIndex);
            tintColor = ThemeUtils.getSecondaryTextColor(backgroundColor, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Background of the music controls, taken from the status bar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Used until applyToolbarColors assigns a color. It also stays in use when no toolbar theme
     * resolves and no text color is given.
     */
    private int activeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor, and SHUFFLE keeps the current drawable in
     * activeColor, so the icon is lit only while shuffling.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = -1;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in tintColor, ONE_TRACK the repeat-one icon in activeColor, and
     * ALL_TRACKS the repeat icon in activeColor. The last setColorFilter call decides the final
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = -1;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and persists
     * REPEAT_MODE so getRepeatMode returns it next time.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null input returns false, so a live item without a uri never starts a metadata request.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            return !html.equals(downloadErrorMessage);
        } else {
            return false;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * whether a file exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Static entry point that lets separate callback classes reach this activity's private
     * showTrackInfo.
     */
    static void showStreamTrackInfo(Audio626061 activity, AudioItem item, StreamMetadata meta) {
        activity.showTrackInfo(item, meta);
    }

    /**
     * Resets the saved dialog scroll offset. The return value is always 0, just as the two clear
     * helpers below always return null.
     */
    static int resetTrackInfoScroll(Audio626061 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio626061 activity) {
        activity.pendingItem = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(Audio626061 activity) {
        activity.currentTask = null;
        return null;
    }

    /**
     * Clears the task state at once, then posts the dialog work to the handler so it runs on the
     * handler's thread whichever thread calls this. Without metadata, or with the
     * StreamMetadata.empty() instance, only the item title is used. Otherwise the song title
     * follows two line separators: title Radio and song Tune give Radio, a blank line, then Tune.
     * The status lines go to trackInfoNumber and the item description to trackInfoDuration.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata meta) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    if (meta == null || meta == StreamMetadata.empty()) {
                        // No shoutcast data.
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // An empty song title leaves the plain item title even when the other
                        // metadata lines are built.
                        if (meta.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + meta.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();

                        // Show whether the shoutcast site is online or offline.
                        shoutcastBuilder.append(getString(meta.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(separator);

                        // Show the current number of listeners and the maximum number allowed.
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners));
                        shoutcastBuilder.append(separator);

                        // Show the peak number of listeners.
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                                meta.peakListeners));
                        shoutcastBuilder.append(separator);

                        // Show the maximum number of listeners.
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                                meta.maxListeners));
                        shoutcastBuilder.append(separator);

                        // Show the stream bitrate.
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, meta.bitrate));

                        shoutcast = shoutcastBuilder.toString();
                    }

                    trackInfoNumber = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDuration = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position and the group id the action, as set in
        // onCreateContextMenu. Id -1 is passed to super untouched.
        int posIndex = item.getItemId();
        if (posIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 assign a sound. On API 23 and later the write-settings grant is
            // checked first, and only then the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(
                                groupId, posIndex);
                    } else {
                        requestWriteSettingsPermission(
                                groupId, posIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(
                                groupId, posIndex);
                    } else {
                        requestWriteSettingsPermission(
                                groupId, posIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkSetSoundPermission(
                                groupId, posIndex);
                    } else {
                        requestWriteSettingsPermission(
                                groupId, posIndex);
                    }
                }
                break;

            // Shares the item's now-playing text as plain text. A missing playlist or item shows
            // an error toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(posIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Downloads the item and plays it when done. The PLAY intent names the track, playlist
            // id, manager prefix and optional title, plus a PendingIntent that reloads the saved
            // playlist; that PLAY intent is then wrapped in its own PendingIntent and handed to
            // the download. Each PendingIntent gets its own IdGenerator code. Live or
            // non-cacheable items are ignored.
            case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(posIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev763908.app1073451.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX",
                                    posIndex);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE",
                                    0);
                            if (currentList != null) {
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626061_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio626061_PlaylistManager.createLoadIntent(this, "Audio626061_playlist.json");
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlay != null) {
                                // A bound cache service takes the call directly. Otherwise the
                                // same request, with autoplay extras, is sent as a DOWNLOAD intent
                                // that starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlay);
                                } else {
                                    Intent download = new Intent(
                                            "com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(download);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
            }

            // Download without autoplay, using the same choice between a bound-service call and a
            // DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service. With none bound, this does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(posIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            startService(download);
                        }
                    }
                }

                break;
            }

            // Sets the item's cached size to 0. When the item is the service's current track on
            // this playlist, the service is first rewound to 0 with autoplay off. The list is
            // redrawn when the item was current or a cache service is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posIndex)) {
                        // The item being removed is the current item, so
                        // stop playback first.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(posIndex), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        // Delete the cached file.
                        cacheService.setItemSize(playlist.getItemUri(posIndex), 0);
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
            }

            // Both groups play the chosen position.
            case 14:
            case 15: {
                playTrackAt(posIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pauses only when the position is the service's current track on this same playlist.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stops only when the position is the service's current track on this same playlist.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(posIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stores the item and opens the progress dialog. onPrepareDialog then starts the
            // metadata lookup for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(posIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Position from the AutoPlayTrack launch extra, -1 when absent. It is used once, either by
     * refreshPlaylistAdapter or on service connect.
     */
    private int autoPlayTrack = -1;
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626061_activity_title);

        // The controls stub is inflated from the music_controls layout, and setInflatedId(-1)
        // gives the inflated view no id. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once here and cached for updatePlayPauseButtons. Every control sends
        // its clicks to onClick.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the fields saved in onSaveInstanceState under the same keys. A saved
        // pendingItem also counts as showing track info for the playlist age decision below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            downloadErrorMessage =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoNumber =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDuration =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The AutoPlayTrack extra picks a track to start once both the playlist and the
            // service are ready.
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // While the manager service is already loading or expanding, no new request is made, and
        // the receiver waits for its broadcast. Otherwise an expandable playlist is loaded through
        // the service, and a plain one is built here and shown at once.
        if (!Audio626061_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626061_track_types, R.array.Audio626061_track_files);
            if (playlistExpandable) {
                // Yes, use a service to load it.

                // Ignore the playlist's age if the track info was showing
                // before the activity was recreated.
                needRefreshAction = true;

                // With no track info showing, the saved file is accepted only if it is newer than
                // STALE_THRESHOLD, one day in milliseconds. Otherwise 0 is passed.
                loadPlaylist(!wasShowingTrackInfo && !showingTrackInfo ? PlaylistManagerReceiver.STALE_THRESHOLD : 0);
            } else {
                // No, expand it ourselves.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626061/playlist_3";
                expander = expander.withResources(this, R.array.Audio626061_track_files, R.array.Audio626061_track_titles, R.array.Audio626061_track_descriptions, R.array.Audio626061_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // See if the playlist is expandable.
            if (savedInstanceState == null) {
                // The expandable flag is recomputed only on a fresh start; after recreation the
                // saved flag is kept. Both fields receive the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626061_track_types, R.array.Audio626061_track_files);
            }

            if (Audio626061_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids for showDialog: 2 is the track info dialog and 3 the progress dialog shown while
     * metadata loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // Cancelling stops the running lookup and clears pendingItem. removeDialog then makes
            // the next show build a fresh dialog, whose preparation starts a new lookup. With no
            // task running, cancelling leaves pendingItem and the dialog as they are.
            case DIALOG_PROGRESS: {
                ProgressDialog pDialog = new ProgressDialog(Audio626061.this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. OK and cancel both only clear
                // showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section is a heading, a line and a text view, shown only when its field is
                // non-empty. An empty title is replaced with track_has_no_title rather than
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoNumber != null && trackInfoNumber.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoNumber);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDuration != null && trackInfoDuration.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDuration);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the pending layout of the
                                // new text, restoring the offset saved before recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Picks the lookup by item kind. Live streams use a CacheLookupTask for stream
            // metadata unless the uri equals downloadErrorMessage, assets read tags through an
            // AssetFileDescriptor, and other items use FileMetadataTask on the uri. Each task is
            // stored in currentTask so the cancel listener and onDestroy can stop it.
            case DIALOG_PROGRESS: {
                final AudioItem currentItem = pendingItem;

                if (currentItem != null) {
                    if (currentItem.source.isLive()) {
                        if (isDifferentFromLastBad(currentItem.uri)) {
                            // Try to get shoutcast metadata.
                            pendingItem = currentItem;
                            Audio626061StreamInfoCallback callback = new Audio626061StreamInfoCallback(this, currentItem);
                            CacheLookupTask lookupTask = new CacheLookupTask(callback);
                            currentTask = lookupTask;
                            lookupTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = currentItem;
                        Audio626061TrackInfoLoadedListener callback = new Audio626061TrackInfoLoadedListener(this, currentItem);

                        if (currentItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;
                            try {
                                String assetFileName = currentItem.uri;
                                // Assets are resolved under the playlist folder when one is set:
                                // folder tracks and uri a.mp3 open tracks/a.mp3.
                                String playlistAssetFolder = playlist != null ? playlist.folder : null;
                                if (playlistAssetFolder != null && !"".equals(playlistAssetFolder)) {
                                    assetFileName = playlistAssetFolder + "/" + assetFileName;
                                }

                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetFileName);
                                assetTask.execute(new
                                        AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio626061PlainTrackInfoRunnable(this, currentItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            currentTask = fileTask;
                            fileTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Audio626061TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Cancels any metadata lookup and drops the service reference. Unbinding itself happens in
        // onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands the local playlist to the service and starts from its current index, or
            // from 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give the service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                if (isServicePlayingThis()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThis()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist and the playing item on a worker thread, reading
     * the activity's fields directly. onPostExecute redraws the list when anything changed and the
     * task was not cancelled. The activity field must be set before execute, as the cache
     * connection does.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Integer, Boolean> {

        Audio626061 activity;

        // Automatically done on worker thread (separate from UI thread)
        @Override
        protected final Boolean doInBackground(final Void ... args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // File-existence checks count only when the wifi check passes. Otherwise pinned
                // items lose their flag and downloaded items drop to NONE.
                boolean isNetworkAvail = NetworkState.isWifi();

                boolean resumeQueuedDownloads = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean cachingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, the empty item is used for matching.
                    // Because cachingThis is false, the now-playing branch below is skipped
                    // anyway.
                    AudioItem nowPlayingItem = cachingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isNowPlaying =
                                    audioItem.matches(nowPlayingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(isNetworkAvail && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The output file doesn't exist. Don't
                                        // leave this item in its current state.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file we are pointing to actually exists.
                                    if (isNetworkAvail && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when a connection exists. A PLAYING or
                                // STREAMING record for an item the service is not playing from
                                // this playlist becomes STOPPED.
                                if (resumeQueuedDownloads &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!cachingThis || !isNowPlaying)) {
                                    // The audio service isn't playing this item.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The now playing item's record follows the live service state:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and
                            // unchanged when stopped.
                            if (cachingThis && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinned and downloaded checks run.
                    // changed becomes true for every cached item not skipped by continue.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (isNetworkAvail && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isNetworkAvail && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        // Can use UI thread here
        @Override
        protected final void onCancelled() {
        }

        // Can use UI thread here
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Only an uncancelled run that changed something redraws the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and status state that onCreate reads back. The scroll offset is read from
     * the live scroll view only while the info dialog is showing; otherwise the key is omitted and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", downloadErrorMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoNumber);
        outState.putString("TrackInfoDescription", trackInfoDuration);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Handles manager results. For loaded and expanded playlists, isCurrentPlaylist is worked out
     * before the playlist field is replaced, so it compares the service with the previous
     * playlist. The new playlist then takes the stored repeat and shuffle modes, is synced with
     * the service and shown.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        /**
         * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
         */
        static final int STALE_THRESHOLD = 1000 * 60 * 60 * 24;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service with no playlist counts as current, so it receives the new playlist
                // too.
                final boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio626061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the loaded path saves the playlist again and refreshes the playback UI.
                    // The expanded path hides the refresh spinner instead.
                    savePlaylistFile();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServicePlayingThis())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressTimer != null) {
                                progressTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the current playlist.
                final boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio626061_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect here, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // If the position passed in is negative then this is something
        // that shouldn't be clickable (like a section header).
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first. Then, only if the adapter yields an item and the service is
     * connected, it gives the service this playlist and starts PLAY at that index. When
     * serviceBound is false, the same intent is also used to bind; otherwise the UI refreshes at
     * once.
     */
    private void playTrackAt(final int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (selectedItem != null && audioService != null) {
            // Give the service our playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", playlistIndex);
            startService(intent);

            // Clearing titleView makes the next refreshPlaybackUi write the service's now-playing
            // text as the title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Aligns the given playlist with the service before handing it over. If the service's playlist
     * is not the same playlist, it returns without changing anything. If it is the same playlist
     * but does not match in content, the current index is rebuilt from the service: the service's
     * own index when that slot holds its now playing item, otherwise that item's position found by
     * item and then by uri. The playback state is copied whenever the service has a playlist.
     */
    private void syncPlaylist(Playlist playlist) {
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Compares with the playlist field, not the parameter. The receivers always pass
                // the field, so both are the same object there.
                final boolean areEqual = servicePlaylist.matches((Object) this.playlist);
                if (!areEqual) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 4 holds a different item from its now
                    // playing one, and that item sits at 2 in this playlist, the index becomes 2.
                    // An item that is not found leaves -1, and isValidIndex then leaves the cursor
                    // alone.
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            playlistIndex = playlist.indexOf(nowPlayingItem);
                            if (playlistIndex == -1) {
                                // As a last resort, look the item up by its uri.
                                playlistIndex = playlist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(playlistIndex)) {
                        playlist.setCurrentIndex(playlistIndex);
                    }
                }

                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts only while the service holds this playlist. Broadcasts for another playlist are
     * dropped before the action is examined.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThis()) {
                return;
            }

            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // A null or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops the blink and resets the time ahead
                    // of the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // A stopped service blanks the title unless no_track is already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        // refreshPlaybackUi also restarts the once-a-second progress updates while
                        // playing.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);

                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. While the service is stopped, a real title is blanked
                // unless the label already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Hide the now playing text while playback is stopped.
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while one is pending, so the audio service is bound
        // at most once per start.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev763908.app1073451.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound comes from bindService's return value, so it is true as soon as the bind
            // request is accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the LocalBroadcastManager only if it is not yet
        // registered. onStop unregisters it and sets the field to null.
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev763908.app1073451.Audio626061.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Brings the controls up to date with whatever service state is already known.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio626061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that use the manager. A spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Now that we have the refresh menu item, make it
                // visible.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in brackets,
     * plus the uri for remote items, all passed into the listening_to format. Title Song, artist
     * A, no album and year 1999 give Song (A, 1999). An item with no title uses its uri, and with
     * neither the format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Update the playing text.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");

                    title = builder.toString();
                }

                // Append the item's uri when it can be shared.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title, use the uri as the text.
                String webUrl = audioItem.uri;
                if (webUrl != null && webUrl.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // Prepend the listening text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides between returning true and passing to super. The shuffle items apply the
        // mode but leave handled false, and the repeat items count as handled only when a playlist
        // is loaded.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save the current list position.
                saveListPosition();

                // Expand the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // With a current service track, the text is the service's now-playing text plus
                // the uri for remote items. Otherwise the local current item is used, and if both
                // give nothing the accent color name fills the format.
                if (audioService != null && audioService.hasTrack()) {
                    String subject = audioService.getNowPlayingText();
                    if (subject != null && subject.length() > 0 &&
                            !subject.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, subject);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // Build the now playing text from the selected track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item matching the stored shuffle and repeat modes each time the menu opens.
     * An unknown repeat mode selects off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem radioButton = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        // Set the repeat mode.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int resourceId;
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem radioButton = repeatMenu.findItem(resourceId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react here. An EXPANDED status re-expands, a SAVED status
        // reloads the file if it is older than one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio626061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is stale.
                loadPlaylist(PlaylistManagerReceiver.STALE_THRESHOLD);
            }
        }
    }

    /**
     * Each entry is added with the action as group id and the position as item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position, the info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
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
    protected void onUserLeaveHint() {
    }

}
