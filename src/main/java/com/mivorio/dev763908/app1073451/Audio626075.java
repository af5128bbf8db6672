/*
 * Shows a playlist of audio tracks with a bar of playback controls, and drives playback by sending
 * intents to a bound audio service while also binding an audio cache service. onCreate builds the
 * playlist from resources or asks a playlist manager service to load or expand it. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it.
 * Broadcasts from the audio service drive the seek bar, time labels, title and play/pause buttons,
 * and manager broadcasts swap in new playlists. Context menu actions set ringtones after a
 * two-step permission flow, share, cache, and fetch track info through a progress dialog followed
 * by an info dialog. Shuffle and repeat modes are stored in shared preferences and pushed to both
 * the local and the service playlist.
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
import android.support.v7.app.AlertDialog;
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
 * Audio activity.
 */
public class Audio626075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch
     * on them: preparing GETTING_PRO_INFO_DLG starts the metadata lookup, and TRACK_INFO_DLG shows
     * the fields that showTrackInfo collected.
     */
    private static final int TRACK_INFO_DLG = 2;
    private static final int GETTING_PRO_INFO_DLG = 3;

    private static boolean flagEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * using the fixed key "material".
     */
    private static MivorioActivity.NavigationHelper reachability = new MivorioActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate replaces it with AccentColors.getDefault. Both share
     * paths pass it to AccentColors.getName when they have no track text of their own.
     */
    int themeColor = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The ringtone type code (1 ringtone, 2 notification, 3 alarm) and the playlist position of a
     * permission flow in progress, kept so onActivityResult and onRequestPermissionsResult can
     * finish it later. -1 means nothing is pending, and every finish, deny or cancel path resets
     * both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshPending
     * records that a spinner was asked for before the menu item existed, so onCreateOptionsMenu
     * can show it once refreshItem is set. Both values survive recreation through the saved
     * instance state.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It picks the loading path in onCreate and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so that index and state changes made by the
     * service show up here too.
     */
    private Playlist playlist;

    /**
     * The last text handed to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be overwritten, and it is saved across recreation.
     */
    private String statusText;

    private boolean paused;

    /**
     * View references looked up lazily by their setters. onStop clears titleView and seekBar so
     * they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Taken from the binder's serviceRef in playerConnection. It stays null until the connection
     * arrives and is cleared in onDestroy, so most command paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receivers created and registered in onStart and unregistered and nulled in onStop; a
     * non-null value means the receiver is currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding stops onStart and playTrack from issuing a second bindService while one is
     * already in flight. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioCacheApi pendingCache;

    /**
     * Switches that gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the per-row share entry; shareMenuEnabled decides whether the toolbar
     * share item is kept and pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is played by whichever of onServiceConnected or refreshList sees it first with both the
     * playlist and the service available, and it is then reset so it plays only once.
     * autoPlayPending plays track 0 in the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused so that quick taps on shuffle or repeat replace the shown text instead
     * of queuing more toasts.
     */
    private Toast toast = null;

    /**
     * Toolbar text colors used to tint the controls. applyToolbarColors recomputes both, and the
     * shuffle and repeat indicators use primary when active and secondary when inactive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The running cache reconciliation; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Flipped by textBlinker on every tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the
     * GETTING_PRO_INFO_DLG path post to it so dialog work runs on that thread even when lookup
     * callbacks arrive elsewhere.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * The inflated track info layout. onCreateDialog creates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;

    /**
     * Text for the sections of the track info dialog. showTrackInfo sets them, and they are saved
     * and restored so the dialog can be prepared again after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    int infoScrollY;

    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * pendingItem is the item whose info is being fetched, and infoTask is the running lookup so
     * that the progress dialog's cancel or onDestroy can stop it. lastBadHtml is compared with a
     * live item's uri: when they are equal, the lookup is skipped and empty metadata is shown. It
     * is saved under "LastBad7Html".
     */
    AudioItem pendingItem;
    InfoLoadTask infoTask;
    volatile String lastBadHtml;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean shouldRefreshPlayerUi() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Always returns false. onServiceConnected passes this value to setAutoPlay, so syncing the
     * playlist there never asks the service to auto-play.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Static helpers that give classes built with this activity access to its package-private
     * state. This one forwards to showTrackInfo, and the next three each clear one field and
     * return the cleared value.
     */
    static void showStreamTrackInfo(Audio626075 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio626075 audio) {
        audio.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio626075 audio) {
        audio.pendingItem = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(Audio626075 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. A title with metadata becomes "title (artist, album,
     * year)", with missing parts skipped. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". Remote items add a space and their uri after that. Without a
     * title the uri alone is used, and a null item yields empty text. The result is always wrapped
     * in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one metadata part exists, so a bare
                // title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    String metadataText = title + " (";

                    if (haveArtist) {
                        metadataText += artist;
                        if (haveAlbum) {
                            metadataText += ", " + album;
                        }

                        if (haveYear) {
                            metadataText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        metadataText += album;
                        if (haveYear) {
                            metadataText += ", " + year;
                        }
                    } else if (haveYear) {
                        metadataText += year;
                    }

                    metadataText += ")";

                    title = metadataText;
                }

                // Remote items also carry their uri so that the person receiving the share can
                // reach the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    } else {
                        text = title;
                    }

                    text += item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title, fall back to the uri; if the uri is null or empty as well, text
                // stays "".
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs when the audio service binds. It takes the service reference, refreshes the controls,
     * and restarts blinking if this playlist is paused. It then reconciles playlists: an empty
     * service receives ours, and a matching service playlist replaces ours so both share one
     * object. Finally it plays any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            isProgressLoggingEnabled();

            if (audioService != null) {
                // Blinking is restored here because the Paused broadcast may have been sent while
                // the activity was not registered.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
            }

            // There is nothing to reconcile or auto-play unless both the playlist and the service
            // exist.
            if (playlist == null || audioService == null) {
                ;
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service holds no tracks yet, so it gets this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());

                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                isCacheEnabled();

                // A specific track wins over the plain auto-play flag. Both are consumed here so
                // that refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after the playlist may have been replaced, using the
            // stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On binding the cache service, it opens the cache data file, starts CacheSyncTask to
     * reconcile cache entries with the playlist, and queues a merge-and-delete of this activity's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.openFile("audio_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services from its background thread through
            // this reference.
            cacheTask.activity = Audio626075.this;
            cacheTask.execute();
            cacheService.queueMergeAndDelete("Audio626075_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            pendingCache = null;
            isCacheEnabled();
        }
    };

    // Makes the current time flash while playback is paused.
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until the time view has been found. stopBlink stops the timer and
            // forces the label back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = ! blinkState;
            }
        }
    });

    /**
     * Polls the service's position once per second while it plays. It reschedules itself on the
     * seek bar only while isPlaying is true, so the polling ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                ;
            } else if (seekBar == null) {
                isProgressLoggingEnabled();
            } else {
                int position = audioService.getPosition();

                if (position == -1) {
                    seekBar.setProgress(position);
                    String timeString = "0:00";

                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);

                    setCurrentTime(timeString);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; a missing TelephonyManager also counts
     * as available. It hides the ringtone menu entry and blocks ringtone setting on devices
     * without telephony.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            available = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return available;
    }

    /**
     * Creates the toast once with empty text and then only swaps its text. Null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener that switches on `which`. Dismissing with back or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A text color of -1 means the primary color is taken from the toolbar theme's primary text
     * color; any other value is used directly. Secondary comes from the theme's secondary text
     * color, with primary passed in, and otherwise equals primary. Play, pause, prev, next, title
     * and both time labels are tinted primary, and the shuffle and repeat indicators secondary.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // When the toolbar theme attribute does not resolve (returns 0), primaryColor keeps its
        // previous value.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up and null-checked on its own, so a layout that lacks a control is
        // simply skipped.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
        // A background of -1 leaves the controls bar background unchanged, but the text colors are
        // always reapplied.
        if (bkgndColor != -1) {
            toolbarColor = bkgndColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeName = R.string.ringtone;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeName = R.string.ringtone;             break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeName = R.string.alarm_sound;         break;

            default:throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeName);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the position is valid,
     * the item is not live, and for TYPE_RINGTONE only, the phone is available. Each failure shows
     * its own toast. On success it starts SetRingtoneService with the item, the playlist folder
     * and the type, and the result comes back as SetRingtoneReceiver broadcasts.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            // An out-of-range position leaves item null, which leads to the error toast instead of
            // an exception.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * First stage of the permission flow. It stores the pending request, asks for confirmation,
     * and on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks canWriteSettings again and resumes through
     * setRingtoneWithPermission. Negative or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrack = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                                Audio626075.this.startActivityForResult(intent, 50);
                            } break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            } break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Second stage: the storage permission. The pending fields are set first because the dialog
     * and the permission callback read them later. Without the permission it either shows a
     * rationale dialog or requests it directly, and onRequestPermissionsResult then maps the
     * request code to a type. With the permission, codes 1/2/3 map to ringtone, notification and
     * alarm; other codes only clear the pending state.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Audio626075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                    } break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            if (requestCode == 1) {
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            } else if (requestCode == 2) {
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            } else if (requestCode == 3) {
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Registered in onStart for the service's RINGTONE_SET and ERROR actions; it takes no
            // action on either.
            if ("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    /**
     * Handles audio service broadcasts. Every action is ignored unless the service is playing this
     * activity's playlist. State changes update the seek bar, time, buttons, blinking and title,
     * and then redraw the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");

                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Stopped: reset the position and time, show the play button and stop
                    // blinking. The title is blanked unless it already shows no_track.
                    case Stopped: {
                        // The seek bar is looked up here because onStop nulls it and this
                        // broadcast can arrive before updatePlayerUi runs again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        String timeString = "0:00";

                        setCurrentTime(timeString);
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;

                    // Preparing: the pause button is shown before playback actually starts, and
                    // the time is zeroed for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;

                    // Playing: a full updatePlayerUi sets the seek bar maximum and the duration
                    // for the new track and starts progressUpdater.
                    case Playing: {
                        shouldRefreshPlayerUi();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    } break;

                    // Paused: the current time starts blinking; every other state calls stopBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    } break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);

                    setCurrentTime(timeString);
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on disk and the service's playback state. It returns a Boolean that says whether any entry
     * changed, so onPostExecute redraws only when needed. It reads activity fields directly, and
     * the loop checks isCancelled for each item so that onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626075 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // Every fileExists test below is false when wifiAvailable is false. Without wifi,
                // pinned entries therefore lose their flag and DOWNLOADED entries go back to NONE.
                boolean wifiAvailable = NetworkState.isWifi();
                boolean mobileEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no item matches and no item receives a playback state in this pass.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                // A pinned entry keeps its flag only while its file exists;
                                // otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = wifiAvailable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned if its file exists
                                    // and reset to NONE if not; either way it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = wifiAvailable && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                // The state is read from the cacheItem fetched above, before this
                                // pass's own updates.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED items start downloading only when connected, cacheable
                                // and not live.
                                if (mobileEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (! item.source.isLive()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! isPlayingPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and no change otherwise. This
                            // runs whether or not the item already had a cache entry.
                            CacheItem.CacheState itemState = null;

                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                            }

                            if (itemState != null) {
                                activity.cacheService.setItemStatus(itemUri, itemState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and downloaded reconciliation
                    // runs and no playback states are written.
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = wifiAvailable && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = wifiAvailable && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw. Otherwise the list is redrawn only when an entry
            // changed and the list view exists.
            Boolean dataChanged = (Boolean)result;

            if (! isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The setters look up their view the first time and cache it, and do nothing if the layout
     * lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Acts only once the view has been found. The label is made VISIBLE because the blinker may
     * have left it hidden.
     */
    private void stopBlink() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row to this activity's preferences under "listIndex", with
     * NO_POSITION saved as 0. It also saves the playlist's playback state name and current index.
     * Nothing is saved before layoutManager exists. restoreScrollPosition reads "listIndex" back.
     */
    private void saveScrollState() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the playlist position, as onCreateContextMenu passes the
        // position as the item id, and the group id selects the action. An id of -1 goes straight
        // to the superclass.
        boolean handled = true;

        int itemPosition = menuItem.getItemId();

        if (itemPosition != -1) {
            boolean couldStart = false;

            switch (menuItem.getGroupId()) {
                // Ringtone
                case 1: {
                    // The three ringtone groups work the same way. If settings can be written, the
                    // storage permission stage runs; otherwise the write-settings stage runs
                    // first. Codes 1/2/3 travel through both stages to choose the ringtone type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                } break;

                // Notification
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                } break;

                // Alarm
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                } break;

                // Share
                case 4: {
                    // Shares the row's item as plain text through ACTION_SEND. Empty text falls
                    // back to listening_to with the accent color's name.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item = playlist.getItem(itemPosition);

                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlayingText = buildNowPlayingText(item);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                } break;

                // Track info
                case 6: {
                    // The item is stored first because preparing the progress dialog reads
                    // pendingItem to start the lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            pendingItem = item;

                            showDialog(GETTING_PRO_INFO_DLG);
                        }
                    }
                } break;

                // Pause
                case 16: {
                    // Pause and Stop act only when the row is the current track of the playlist
                    // the service plays. Auto-play is turned off before the command is sent.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);

                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                } break;

                // Stop
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);

                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                } break;

                // Restart from the beginning
                case 18: {
                    // Restart: for the current playing track it seeks to 0 and zeroes the cached
                    // size. For any other row it only zeroes the cached size, and only while the
                    // cache service is bound. The list is redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean itemChanged = false;

                        if (isPlayingPlaylist && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemPosition), 0);
                            }

                            itemChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(itemPosition), 0);
                                itemChanged = true;
                            }
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Play track
                case 14:
                // Groups 14 and 15 both play the row directly.
                case 15: {
                    playTrack(itemPosition);

                    couldStart = true;
                } break;

                // Cache this item and play it
                case 11: {
                    // Cache-then-play, skipped for items that are not cacheable and for live
                    // items. It builds a PLAY intent for the audio service carrying the index,
                    // player type, playlist id, manager prefix and title, plus a nested
                    // PendingIntent that loads the saved playlist JSON through the manager. The
                    // outer PendingIntent is passed to the cache service's download with
                    // auto-play, or sent as a DOWNLOAD intent when the cache service is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            if (! item.isCacheable()) {
                                ;
                            } else if (item.source.isLive()) {
                                ;
                            } else {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // With flags 0, getService returns any existing PendingIntent that
                                // has the same code and an equal intent, so distinct codes keep
                                // every request separate.
                                int requestCode = IdGenerator.next();
                                PendingIntent pendingIntent = null;

                                Intent intent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this,
                                        AudioService.class);

                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", itemPosition);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra(
                                        "com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio626075_PlaylistManager.getActionPrefix());

                                String title = item.title;

                                if (title != null && ! title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                                }

                                Intent playlistManagerIntent =
                                        Audio626075_PlaylistManager.buildLoadIntent(this, "Audio626075_playlist.json");

                                pendingIntent = PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistManagerIntent,
                                        0);

                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                pendingIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        intent,
                                        0);

                                // getService can return null; in that case a toast reports that
                                // playback cannot start.
                                if (pendingIntent == null) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();

                                    couldStart = false;
                                } else {
                                    boolean autoPlay = true;

                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, autoPlay, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", autoPlay);
                                        intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(intent);
                                    }

                                    couldStart = true;
                                }
                            }
                        }
                    }
                } break;

                // Cancel download of this item
                case 13: {
                    // Cancelling works only through a bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                } break;

                // Download this item
                case 12: {
                    // Download without auto-play, with the same cacheable and not-live checks as
                    // group 11.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            if (! item.isCacheable()) {
                                ;
                            } else if (item.source.isLive()) {
                                ;
                            } else {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                } break;

                // Delete cache of this item
                case 19: {
                    // Deletes the cached file through the bound service, or otherwise through a
                    // DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemPosition);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }
                } break;

                default: {
                    // Unknown groups go to the superclass, which decides whether the item is
                    // handled.
                    handled = super.onContextItemSelected(menuItem);
                } break;
            }

            // Only group 11, when it queues a download, and groups 14 and 15 set couldStart; the
            // event name and title getters are then called.
            if (couldStart) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows are added only for a valid index. Each entry's group id matches a case in
        // onContextItemSelected and its item id is the position. The ringtone entry also requires
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * Sets the playlist's current index, uses the adapter item to confirm the position, gives the
     * playlist to the service, and sends PLAY with TRACK_INDEX. Nothing happens before the service
     * has connected. If it is not bound, the same play intent is used to bind, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate and dereferenced here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing titleView makes updatePlayerUi overwrite the title with the service's
                // now-playing text.
                titleView = null;

                if (serviceBound) {
                    updatePlayerUi();
                } else {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Play sends PLAY with the playlist's current index, or 0 without a playlist. Pause and stop
     * send their service actions. Prev and next go to the service when it plays this playlist;
     * otherwise they only move the local index and redraw. Shuffle toggles between two modes, and
     * repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            if (itemId == R.id.play) {
                if (audioService == null) {
                    ;
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // isPlayingCurrentPlaylist returns true only when audioService is non-null, so
                // audioService can be used here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String message = null;

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, message);
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;

                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean onCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (onCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (onCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only drags by the user count. The service seeks only when it plays this playlist, but the
     * time label follows the thumb whenever the service exists.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    String timeString = TimeFormatter.format(progress);

                    setCurrentTime(timeString);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * The playlist reaches the manager through its static setter rather than inside the intent,
     * and it is set before startService. The SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.SAVE",
                null,
                this,
                Audio626075_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
                "Audio626075_playlist.json");

        Audio626075_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes an empty placeholder playlist with the same name, id and modes, then sends EXPAND
     * with the track resource array ids and a save-afterwards flag. It shows the refresh spinner,
     * which PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio626075_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626075/playlist_14";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio626075_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626075_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626075_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626075_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626075_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
                "Audio626075_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist decides,
     * given the service's playlist, which may be null.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();

            return playlist.isSamePlaylist(servicePlaylist);
        }
    }

    /**
     * Always looks the seek bar up again. When the service is not on this playlist, the bar is
     * disabled and zeroed, the times read "0:00" and the title reads no_track. Otherwise the bar's
     * maximum is the duration, the position and duration labels show "0:00" for -1, and
     * progressUpdater starts while playing. A new seek listener is attached on each call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || ! isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when titleView was cleared (by playTrack or
                    // onStop) or the status is null or no_track, so broadcast titles such as
                    // errors are not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);

                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);

                        String timeString = "0:00";

                        setCurrentTime(timeString);
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);

                        setTotalTime(timeString);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary. Every other mode sets the shuffle
     * icon and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int colorAttribute = secondaryColor;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorAttribute = secondaryColor;
                }
                break;

                case SHUFFLE: {
                    colorAttribute = primaryColor;
                }
                break;

                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorAttribute = secondaryColor;
                }
                break;
            }

            shuffleButton.setColorFilter(colorAttribute, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, and then on the service
     * playlist. The service playlist is shuffled only when it lacks the same tracks as ours, so a
     * service holding our tracks is not shuffled a second time. The mode is stored as
     * "PLAYLIST_MODE", and a toast appears only for non-empty text; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        String message = text;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences2();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon tinted secondary, ONE_TRACK uses the repeat-one icon tinted primary,
     * and ALL_TRACKS uses the plain icon. The final SRC_IN filter replaces the colorPrimary filter
     * set in the ALL_TRACKS case, so ALL_TRACKS also ends up tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int colorAttribute = secondaryColor;

            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorAttribute = secondaryColor;
                }
                break;

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorAttribute = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorAttribute);
                    colorAttribute = primaryColor;
                }
                break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorAttribute = primaryColor;
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorAttribute = secondaryColor;
                }
                break;
            }

            repeatIndicator.setColorFilter(colorAttribute, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the stored
     * "REPEAT_MODE" value. A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences2();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        String message = text;

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls isCacheEnabled on each broadcast it receives.
            isCacheEnabled();
        }
    }

    /**
     * Inflates the controls stub and wires the click listeners, sets up the list, restores saved
     * state and reads the auto-play extra. It then either asks the manager service for the
     * playlist, or builds the playlist from resources and shows it at once. Toolbar colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626075_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; this and many later uses of recyclerView are not
        // null-checked.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true when the info dialog was showing or a lookup was in flight.
        // It changes the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // JSON with a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while track info is being
        // restored. A non-expandable playlist is built from the resource arrays and shown at once.
        if (! Audio626075_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio626075_track_types,
                    R.array.Audio626075_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillis = 24 * 60 * 60 * 1000L;

                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626075/playlist_14";

                expander = expander.withResources(this,
                        R.array.Audio626075_track_files,
                        R.array.Audio626075_track_titles,
                        R.array.Audio626075_track_descriptions,
                        R.array.Audio626075_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // The manager is already loading, and its broadcasts will deliver the result.
            // Expandability is computed only on a fresh start, since a recreated activity restored
            // it from saved state, and the spinner is shown if expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio626075_track_types,
                        R.array.Audio626075_track_files);

                needRefresh = playlistExpandable;
            }

            if (Audio626075_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept and remembered only when needed, so showRefreshItem can put a
        // spinner on it. A spinner requested earlier is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes. Any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries need a playlist; without one they are left unhandled and reach the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text, skipping empty text or no_track, and appends
            // the uri for a remote current item. Without a service track it uses the local current
            // item. Empty text falls back to the accent color name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getName(this, themeColor)) : text;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            } break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Anything not handled here reaches the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. If the permission is now
        // granted and a request is pending, the flow continues to the storage stage; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1/2/3 map to ringtone, notification and alarm. Empty grantResults count as a
        // denial, so nothing is set. The pending fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout once the superclass's delayed ad load
        // runs.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or binding, binds the
     * cache service unless it is bound, and registers the three receivers with
     * LocalBroadcastManager, which delivers only broadcasts sent inside this process.
     * updatePlayerUi shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;

                // The START action intent is used only for binding; BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent intent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (! cacheBound) {
            bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Asks the manager to load the saved JSON playlist within the given maximum age. The result
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.action.LOAD",
                null,
                this,
                Audio626075_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
                "Audio626075_playlist.json");

        intent.putExtra(
                "com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already assigned the new playlist to `playlist`, so the matches check below
        // compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service's playlist differs from the new one but is the same playlist,
                // the service's current track is carried over. Its own index is kept if the item
                // there still equals the service's current item; otherwise the item is looked up
                // in the new playlist, first as an item and then by uri. A different playlist
                // returns early, leaving the service on it.
                if (! servicePlaylist.matches((Object) playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // For example, if the service's index is 3 but its current item now sits at 5
                    // in the new list, indexOf returns 5 and the new playlist's index becomes 5.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one that was not found, leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, in which case the new one is handed
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, apply the stored modes, sync
     * it to the service and refresh the list and indicators. LOADED also saves the playlist and
     * refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();

            if ("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced, so it compares the service's playlist
                // with the old one. It is false without a service and true when the service has no
                // playlist.
                boolean onCurrentPlaylist = (audioService == null) ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio626075_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // A service that was on the old playlist gets the new one even if
                    // syncServicePlaylist returned early.
                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshPlayerUi();
                    updatePlayerUi();
                    isProgressLoggingEnabled();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (textBlinker != null) {
                                textBlinker.start();
                            }
                        }
                    }

                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onCurrentPlaylist = (audioService == null) ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio626075_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (onCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheEnabled();
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.Audio626075.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as the context and both listeners,
     * and afterwards only swaps its playlist. It restores the scroll position, then handles a
     * pending auto-play. Playback starts only when the service is stopped or paused on another
     * playlist, so it never interrupts playback; the request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            ;
        } else {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio626075);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            if (playlist == null || audioService == null) {
            } else if (autoPlayTrack >= 0) {
                boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! onCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! onCurrentPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by the whole app, unlike getPreferences, which
     * saveScrollState uses and which is private to this activity class.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns OFF when nothing is stored, so the playlist and service fallbacks
     * apply only when the preferences object is null. The same holds for getShuffleMode below.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a mode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPreferences2();

        return prefs == null ? null : Playlist.RepeatMode.valueOf(
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPreferences2();

        return prefs == null ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Scrolls to the saved "listIndex", or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task
     * with interruption, unbinds both services, unregisters the receivers and drops the cached
     * views. onStart then rebuilds all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio626075_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Any track info lookup is cancelled so it cannot report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the track info state, the refresh flags and the status text under the keys that
     * onCreate reads back. The dialog's scroll offset is saved only while it is showing and its
     * scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the menu item present, a progress action view replaces it. Without it, the request is
     * remembered so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner if one is shown and drops any pending request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The saved row lets refreshList scroll back to the same place after the activity returns.
        saveScrollState();

        paused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides the next step: EXPANDED
        // runs expansion again and SAVED reloads with a one-day maximum age. Any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio626075_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False for null. Otherwise true whenever the text differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Called through showStreamTrackInfo or directly. It clears the task and pending item, then
     * posts to the handler to remove the progress dialog, fill the info fields and show the info
     * dialog. Artist, album and year are emptied, so their sections hide. For example, item title
     * "Radio" and song title "Tune" give "Radio", two line separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler == null) {
            ;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_PRO_INFO_DLG);

                    String text = "";

                    // Without metadata only the item title is used and infoShoutcast stays empty,
                    // which hides its section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        infoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }

                        // Status, listeners, peak, maximum and bitrate lines are joined with the
                        // system line separator; an online value of 0 selects the offline string.
                        text = Audio626075.this.getString(
                                metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);

                        text += lineSep + Audio626075.this.getString(
                                R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

                        text += lineSep + Audio626075.this.getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners);

                        text += lineSep + Audio626075.this.getString(
                                R.string.metadata_max_listeners, metadata.maxListeners);

                        text += lineSep + Audio626075.this.getString(
                                R.string.metadata_bitrate, metadata.bitrate);
                    }

                    infoShoutcast = text;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DLG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * TRACK_INFO_DLG inflates the info layout, and both OK and cancel clear showingTrackInfo.
     * GETTING_PRO_INFO_DLG is an indeterminate progress dialog. Cancelling it while a task runs
     * stops the task, drops the pending item and removes the dialog, so the next showDialog
     * creates it anew and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DLG:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case GETTING_PRO_INFO_DLG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_PRO_INFO_DLG);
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

    /**
     * Runs on every showDialog. For TRACK_INFO_DLG, each section's heading, line and text are
     * hidden together when the value is empty and shown with the text otherwise. For
     * GETTING_PRO_INFO_DLG, preparing the dialog starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DLG:
                if (! showingTrackInfo || infoView == null) {
                    ;
                } else {
                    TextView titleView = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title instead of a blank line.
                        titleView.setText(infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);

                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (artistHeading != null) artistHeading  .setVisibility(View.GONE);
                        if (artistLine    != null) artistLine     .setVisibility(View.GONE);
                        if (artistText    != null) artistText     .setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null) artistHeading .setVisibility(View.VISIBLE);
                        if (artistLine    != null) artistLine    .setVisibility(View.VISIBLE);
                        if (artistText    != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);

                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (albumHeading != null) albumHeading  .setVisibility(View.GONE);
                        if (albumLine    != null) albumLine     .setVisibility(View.GONE);
                        if (albumText    != null) albumText     .setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null) albumHeading  .setVisibility(View.VISIBLE);
                        if (albumLine    != null) albumLine     .setVisibility(View.VISIBLE);
                        if (albumText    != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);

                    if (infoYear == null || infoYear.length() == 0) {
                        if (yearHeading != null) yearHeading    .setVisibility(View.GONE);
                        if (yearLine    != null) yearLine       .setVisibility(View.GONE);
                        if (yearText    != null) yearText       .setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null) yearHeading    .setVisibility(View.VISIBLE);
                        if (yearLine    != null) yearLine       .setVisibility(View.VISIBLE);
                        if (yearText    != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);

                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) shoutcastHeading  .setVisibility(View.GONE);
                        if (shoutcastLine    != null) shoutcastLine     .setVisibility(View.GONE);
                        if (shoutcastText    != null) shoutcastText     .setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading  .setVisibility(View.VISIBLE);
                        if (shoutcastLine    != null) shoutcastLine     .setVisibility(View.VISIBLE);
                        if (shoutcastText    != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);

                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine    != null) descriptionLine   .setVisibility(View.GONE);
                        if (descriptionText    != null) descriptionText   .setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine    != null) descriptionLine   .setVisibility(View.VISIBLE);
                        if (descriptionText    != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the scroll happens after the new text is laid out;
                            // infoScrollY comes from the saved state or is 0 for fresh info.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case GETTING_PRO_INFO_DLG:
                // With no pending item there is nothing to look up, so an error runnable is posted
                // instead.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio626075TrackInfoErrorRunnable(this));
                    }
                } else {
                    AudioItem item = pendingItem;

                    // Live items start CacheLookupTask with a stream callback, unless the uri
                    // equals lastBadHtml; then empty metadata is shown at once. Asset items read
                    // metadata from the asset file, and all other items from the uri as a file
                    // path.
                    if (item.source.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;

                            Audio626075StreamInfoCallback listener = new Audio626075StreamInfoCallback(this, item);

                            CacheLookupTask lookupTask = new CacheLookupTask(listener);

                            infoTask = lookupTask;
                            lookupTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        Audio626075TrackInfoLoadedListener listener = new Audio626075TrackInfoLoadedListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;

                            try {
                                String path = item.uri;
                                String audioFolderPath = playlist != null ? playlist.folder : null;

                                // The asset path is prefixed with the playlist folder when there
                                // is one; for example, folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                if (audioFolderPath != null && ! "".equals(audioFolderPath)) {
                                    path = audioFolderPath + "/" + path;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio626075PlainTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }
}
