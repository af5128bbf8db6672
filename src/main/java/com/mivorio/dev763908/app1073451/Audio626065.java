/*
 * Shows a fixed or expandable playlist in a RecyclerView and drives playback through a bound
 * AudioService, a cache through a bound AudioCacheService, and list loading through the
 * Audio626065_PlaylistManager service. User actions go out as Intents sent with startService, and
 * results come back as local broadcasts that three inner receivers turn into UI updates. The
 * `playlist` field is the shared state: it is compared with, and sometimes swapped for, the
 * service's own playlist, so most checks go through isPlayingCurrentPlaylist. onStart binds both
 * services and registers the receivers, and onStop undoes both. Context-menu actions for sound
 * settings first pass through a write-settings step and then a storage-permission step, and the
 * pending request survives between those steps in two fields.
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Every handler reads the `playlist` field and the
 * possibly null `audioService`. Each must cope with the service not yet being bound, because
 * binding finishes asynchronously after onStart.
 */
public class Audio626065 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;


    /**
     * These two fields carry a sound-setting request across the permission dialogs and the
     * settings screen. pendingPermissionCode holds the sound kind (1 ringtone, 2 notification, 3
     * alarm), and pendingPermissionType holds the playlist position. Both are -1 when no request
     * is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;

    /**
     * The player type is re-read from PodcastPreferences in every onStart. Intents built here
     * still pass 0 as their PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * showToast creates this Toast once and reuses it, so a second message replaces the text of
     * the first instead of queuing another toast.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * A static helper shared by every instance of this activity. isParentReachable uses it to
     * decide whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

    /**
     * These are initial values only. applyThemeColors overwrites primaryTint when it gets or
     * resolves a colour and always derives secondaryTint from it. The indicator methods then
     * choose between the two tints according to the mode.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;

    /**
     * serviceBound becomes true only in playerConnection.onServiceConnected. bindRequested is set
     * as soon as a bind is issued, so onStart and playTrack do not issue a second bind while the
     * first is still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and the toolbar share action. They are checked
     * both when the menu is built and again when a selection is handled.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * The blink runnable toggles this flag on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set by cacheConnection when the cache service binds. While it is null, the context-menu
     * handlers fall back to starting AudioCacheService with an explicit action Intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingTask;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Created during field initialisation on the activity's thread. Its looper is therefore the
     * main looper, and posting to it is how work from other threads reaches the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrack is the track index taken from the launching Intent's "AutoPlayTrack" extra, or
     * -1 for none. It and pendingAutoPlay are consumed by whichever runs first with a bound
     * service and a playlist: refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay = false;
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
     * reapplied when the dialog is prepared, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. When it is true, the list is loaded, saved and refreshed through that service
     * instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate replaces it with AccentColors.getDefault. Its name, from
     * AccentColors.getName, is the last-resort text for a share.
     */
    int fallbackColor = -1;
    /**
     * The playlist name that expandPlaylist gives the expander. onCreate uses the same literal
     * when it builds a non-expandable list, so both paths produce a playlist with the same name.
     */
    private static final String playlistKey = "Audio626065/playlist_7";

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        String Audio626065 = "Audio";
        return Audio626065.toLowerCase() + "_event";
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always false. The service-connection code passes this value to setAutoPlay, so the service
     * is never told to auto-play from this path.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent is reachable from this activity under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626065_activity_title);
    }

    /**
     * The parent class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bg value of -1 means there is no background colour: the controls bar keeps its colour and
     * toolbarColor is unchanged. The foreground is passed on either way, and applyThemeColors
     * treats -1 as "resolve the colour from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fg);
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which plays only if
     * the adapter returns an item at that position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry encodes its action in the group id and the row position in the item id.
     * contextItemSelected decodes both: group 6 is track info, and groups 1 to 4 are ringtone,
     * notification, alarm and share. The track-info entry is added only when the row has an item.
     * The ringtone entry is added only on devices that report telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a bound service and do
     * nothing without one. Previous and next fall back to moving the local playlist cursor when
     * the service is not playing this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the whole local playlist to the service and asks it to start at the
                // playlist's current index, or at 0 when there is no playlist. The Intent is built
                // with the service's own play action and class, so it targets the running service
                // type.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves the track and the UI
                // updates later through broadcasts. Otherwise only the local cursor moves, and
                // notifyDataSetChanged redraws the rows so the highlight follows it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. The current mode comes from
                // getShuffleMode, so a stored preference takes precedence over the playlist's own
                // field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // Each step persists the new mode and shows a toast through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * An item id of -1 means the item carries no row position, so the item belongs to super.
     * Otherwise the group id selects the action and the item id is the playlist position. Handled
     * groups return true, and unknown groups go to super.
     */
    private boolean contextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            // The item is stored in pendingInfoItem and the managed progress dialog 3 is shown.
            // onPrepareDialog for id 3 reads pendingInfoItem and starts the background metadata
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Setting a sound needs two grants in order. If WRITE_SETTINGS is already allowed, the
            // flow goes straight to the storage check. Otherwise the user is sent to the system
            // settings screen first, and onActivityResult continues to the storage check
            // afterwards.
            case 1: {
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Builds a plain-text ACTION_SEND from the row's metadata, falling back to the
            // accent-colour name when the built text is empty. A missing playlist or item shows an
            // error toast instead, and no share starts.
            case 4: {
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AccentColors.getName(this, fallbackColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            int selectItemErrorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, selectItemErrorResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int noPlaylistErrorResId = R.string.error_no_playlist;
                        Toast.makeText(this, noPlaylistErrorResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and plays it when the download finishes. The
            // PLAY Intent is wrapped in a PendingIntent that the cache service fires later. A
            // second PendingIntent, which loads the saved playlist JSON, rides along as an extra,
            // so the player can reload the list before it starts the track.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that share an Intent action, component and request code
                        // resolve to the same token, so reusing a code could deliver an older set
                        // of extras.
                        int intentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String pendingTitle = audioItem.title;

                        Intent pendingIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this, AudioService.class);
                        pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
                        pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", playlist.id);
                        pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX", Audio626065_PlaylistManager.getActionPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty())
                            pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", pendingTitle);

                        Intent loadIntent = Audio626065_PlaylistManager.createLoadIntent(this, "Audio626065_playlist.json");
                        PendingIntent loaderIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        pendingIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", loaderIntent);
                        PendingIntent finalIntent = PendingIntent.getService(this, intentId, pendingIntent, 0);

                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD action Intent whose extras carry the source URI,
                        // the autoplay flag and the PendingIntent to fire.
                        if (finalIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, finalIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", finalIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            int audioErrorResId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, audioErrorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The same download as group 11 but without autoplay. Unbound, it sends AUTOPLAY false
            // and no PendingIntent. Bound, it calls downloadFile.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service. Without one, the request is dropped
            // silently.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the service holds this same playlist and the chosen row is
            // its current index, so pausing a row never affects some other track. Stop (group 17)
            // uses the same checks.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean valid = true;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                        valid = false;
                    if (valid && !playlist.isCurrentIndex(position))
                        valid = false;
                    if (valid) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean valid = true;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                        valid = false;
                    if (valid && !playlist.isCurrentIndex(position))
                        valid = false;
                    if (valid) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Restarts the row. If the row is the playing track, playback seeks to 0. In both
            // cases the cached size for the row's URI is set to 0 when the cache service is bound.
            // The list is redrawn only when one of those changes happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    boolean valid = true;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                        valid = false;
                    if (valid && !playlist.isCurrentIndex(position))
                        valid = false;

                    if (valid) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        invalidate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly through the bound cache service or by
            // starting it with a DELETE action Intent carrying the URI.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Null and empty text is ignored. Creating the Toast with an empty message and then calling
     * setText lets one instance serve every later message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int durationForToastStyle = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", durationForToastStyle);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the primary text colour of the toolbar theme. If that theme attribute
     * does not resolve (id 0), primaryTint keeps its previous value. secondaryTint starts as
     * primaryTint and is then derived from the theme. The transport icons and time labels take the
     * primary tint, while shuffle and repeat take the secondary tint until their indicator methods
     * re-tint them by mode.
     */
    private void applyThemeColors(int color) {
        ImageView playIcon;
        ImageView pauseIcon;
        ImageView prevIcon;
        ImageView nextIcon;
        ImageView shuffleIcon;
        ImageView repeatIcon;
        TextView title;
        TextView currentTime;
        TextView totalTime;
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeAttr));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeAttr), primaryTint);
        }
        playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryTint);

        currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryTint);

        prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryTint);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Fills the fields that onPrepareDialog shows for dialog 2. Metadata other than the shared
     * empty instance (compared by reference) appends the song title after a blank line and builds
     * a five-line status block: online state, current and unique listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared here, so those sections stay hidden for
     * stream info.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcast;
        if (info != null && info != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                    lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                    lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Entry point for the track info lookup callbacks.
    static void showStreamTrackInfo(Audio626065 audio, AudioItem item, StreamMetadata info) {
        audio.showTrackInfoDialog(item, info);
    }

    /**
     * Resets the dialog scroll offset of the given activity and always returns 0, so a caller can
     * use the reset as an expression.
     */
    static int resetTrackInfoScroll(Audio626065 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item and always returns null.
     */
    static AudioItem clearPendingTrackInfoItem(Audio626065 activity) {
        activity.pendingInfoItem = null;
        return null;
    }

    /**
     * Drops the reference to the running info task without cancelling it, and always returns null.
     */
    static InfoLoadTask clearTrackInfoTask(Audio626065 activity) {
        activity.infoTask = null;
        return null;
    }

    /**
     * SEQUENTIAL and unknown modes reset the plain shuffle icon and dim it with the secondary
     * tint. SHUFFLE keeps the current drawable and highlights it with the primary tint. A missing
     * indicator view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int tint = 0;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryTint;
                break;

            case SHUFFLE:
                tint = primaryTint;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryTint;
                shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the local list first, shuffling it immediately when the mode is SHUFFLE.
     * The service's list gets the same mode. It is shuffled only when its tracks differ from the
     * local list's, which avoids shuffling twice when the two hold the same tracks. The mode is
     * then committed to preferences under "PLAYLIST_MODE", so getShuffleMode returns it from then
     * on. Menu callers pass null text for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null)
                    needsShuffle = !serviceList.hasSameTracks(playlist);
                if (needsShuffle) {
                    serviceList.shuffle();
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

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the secondary tint. ONE_TRACK switches
     * to the repeat-one icon. ONE_TRACK and ALL_TRACKS finish with the primary tint applied
     * through the SRC_IN filter at the end of the method.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int tint = 0;
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryTint;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = primaryTint;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;
                repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service before the local list, so a bound player follows the new mode even when
     * the two hold different Playlist objects. The name is committed under "REPEAT_MODE", which
     * getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * WRITE_SETTINGS is a special grant from API 23 on and must be checked with
     * Settings.System.canWrite. Before API 23 it is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            //Older versions can assume the permission is granted.
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system "modify system
     * settings" screen for this package with request code 50, and onActivityResult picks up from
     * there. Cancel, back or any other button clears both pending fields so a later result is
     * ignored.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingPermissionType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //User confirmed request for access
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The sound kind doubles as the permission request code, which lets onRequestPermissionsResult
     * map codes 1, 2 and 3 back to ringtone, notification and alarm. When Android asks for a
     * rationale, a confirm dialog comes first. When storage is already granted, the sound is set
     * at once and the pending state is cleared.
     */
    private void requestStoragePermission(int code, int position) {
        pendingPermissionCode = code;
        pendingPermissionType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //User confirmed request for access
                                ActivityCompat.requestPermissions(Audio626065.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (code) {
                case 1:
                    //Ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    //Notification
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    //Alarm
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. The cancel
     * listener covers dismissal by back press or an outside touch, which the button listener never
     * sees.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index with an item,
     * a non-live source, and telephony when the target is the ringtone. The first failure shows
     * its own toast and stops. Only when all pass are the item, the playlist folder and the
     * RingtoneManager type handed to SetRingtoneService.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(itemIndex))
                selectedItem = playlist.getItem(itemIndex);
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selectedItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other type. The callers here pass only those three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only a reported phone type of NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        boolean b = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                b = false;
        }
        return b;
    }

    /**
     * statusText is updated even when the view cannot be found, because later checks compare it
     * with the no-track string. The view is looked up lazily since playTrack and onStop drop the
     * cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Builds "title (details)" from whichever of artist, album and year are present, joined with
     * ", ". For example, artist "A" with year "1999" gives "Song (A, 1999)", and album "B" alone
     * gives "Song (B)". Remote items get " " and the URI appended. An item without a title falls
     * back to its URI alone. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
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
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            text = text + year;
                    } else {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    title = text + ")";
                }
                nowPlayingText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Looks the view up lazily and caches it. setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the local cursor, then reads the item from the adapter, so nothing plays when the
     * adapter has no row at that position. With a service present, the whole playlist is handed
     * over and PLAY is sent with the index. titleView is cleared so the next title update finds
     * the view again. If the service is not yet bound, the same Intent is used to bind, and
     * onServiceConnected refreshes the UI. Without a service, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }

        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service while it plays this
     * playlist. Otherwise everything is reset to "0:00" and the no-track title. A position or
     * duration of -1 means unknown and shows "0:00". The title is replaced only when it is missing
     * or still shows no-track, so a message set by a broadcast is not overwritten. The
     * once-per-second progress poll starts only while playing.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getPosition();
                    String timeText = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. Only user drags seek, and only when
                // the service plays this list. The time label still follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service position into the seek bar and re-posts itself after 1000 ms for as long
     * as the service reports playing, so the poll ends by itself after a pause or stop. A -1
     * position shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Playing counts only when the service is playing this playlist. Exactly one of the play and
     * pause buttons ends up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL counts as new. A live stream whose URL matches lastBadHtml skips the network
     * lookup in onPrepareDialog.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Text for the sections of track-info dialog 2. setTrackInfo and the metadata listeners fill
     * these fields, onPrepareDialog reads them, and the instance-state bundle carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem;
    InfoLoadTask infoTask;

    /**
     * True while dialog 2 is on screen. onPrepareDialog fills the dialog only when this is set,
     * and onCreate loads the playlist with a maximum age of 0 when it is restored as true.
     */
    boolean showingTrackInfo;

    /**
     * Runs the swap through handler because it may be called from a lookup callback off the main
     * thread. Inside the posted runnable the progress dialog is removed before the info dialog is
     * shown, so the two never overlap. The scroll offset is reset because a new item is shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the "getting track info" progress
     * dialog. The inflated view for 2 is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dismissing 2 either way clears showingTrackInfo.
     * Cancelling 3 cancels the running task and removes the dialog, so onPrepareDialog runs again
     * the next time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section hides its heading, divider and text together when the
     * value is empty. For dialog 3, this is where the lookup actually starts. Live streams use
     * CacheLookupTask unless their URL is the recorded lastBadHtml, in which case empty metadata
     * is shown at once. Assets and plain files use the matching metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0)
                            titleText = getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    View view;
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new description text. Scrolling before layout would be clamped
                            // to the old content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: {
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            Audio626065StreamInfoCallback lookupHandler = new Audio626065StreamInfoCallback(this, item);
                            CacheLookupTask lookupTask = new CacheLookupTask(lookupHandler);
                            infoTask = lookupTask;
                            lookupTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        Audio626065TrackInfoLoadedListener metadataHandler = new Audio626065TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
                            infoTask = assetTask;
                            try {
                                String url = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "audio" and URI "a.mp3" give
                                // "audio/a.mp3". If opening fails, the task is abandoned and a
                                // plain info dialog is posted instead, so the progress dialog does
                                // not stay up.
                                String path = url;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio626065PlainTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(metadataHandler);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio626065TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Registers an empty playlist, carrying the current modes, as the manager's current list. It
     * then sends EXPAND with the resource arrays so the manager fills the list and saves it to the
     * JSON file. The refresh item shows a spinner until a PLAYLIST_EXPANDED or ERROR broadcast
     * reaches PlaylistManagerReceiver.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626065_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistKey;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Audio626065_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626065_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626065_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626065_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626065_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626065_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON subject to the given maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.action.LOAD", null, this, Audio626065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626065_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves whatever list is registered as current, so the local playlist is
     * registered just before SAVE is sent.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.action.SAVE", null, this, Audio626065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626065_playlist.json");
        Audio626065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the new list, then restores
     * the saved scroll position. With a bound service, a pending autoplay runs only when the
     * service is stopped, or paused on a different playlist, so a track the user is already
     * listening to is not interrupted. The request is cleared whether or not it played. Without a
     * service, the autoplay is left for onServiceConnected.
     */
    void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626065));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(0);
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands a newly loaded list to the service while trying to keep the playing track. If the
     * service's list does not match the local one and also has a different identity, the service
     * is left untouched. Otherwise the service's current index is reused when it still points at
     * the current item. When it does not, the item is looked up in the new list by identity and
     * then by URI. The service's playback state is copied over before the swap.
     */
    void playlistCopyLoad(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The "listIndex" value lives in the activity's private preferences, not in the file used by
     * getPrefs. It defaults to the top row.
     */
    void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * on disk before onPause returns.
     */
    void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The guard used by the transport controls, the receivers and the seek bar. It is true only
     * when both the service and the playlist exist and the service holds the same playlist as this
     * screen.
     */
    boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The last text shown as the track title. Several paths compare it with the no-track string to
     * decide whether a new title may replace it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Marked volatile, so a write from any thread is visible when isNewBadHtml runs on the main
     * thread. It is restored from and saved to the instance-state bundle.
     */
    volatile String lastBadHtml;

    /**
     * The stored preference wins. Because loadRepeatModePref falls back to the name of OFF, it
     * returns null only when getPrefs returns null, and only then are the playlist or the service
     * asked. getShuffleMode follows the same pattern with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // First see if there is a custom preference set and use that
        mode = loadRepeatModePref();
        if (mode != null)
            return mode;

        if (playlist != null)
            mode = playlist.repeatMode;
        else if (audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = Playlist.RepeatMode.OFF;    // Default

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // First see if there is a custom preference set and use that
        mode = loadShuffleModePref();
        if (mode != null)
            return mode;

        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;    // Default

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * constant name, so only names written by setShuffleMode should be stored under this key.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * The same rule applies here: the stored text must be a RepeatMode constant name, as written
     * by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;

    }

    /**
     * A single private preferences file holds both the shuffle and the repeat mode.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev763908.app1073451.AudioActivity";
        int modePrivate = Context.MODE_PRIVATE;
        return getSharedPreferences(prefsName, modePrivate);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * On connect, the service is stored, the UI is refreshed, and the blink starts if playback of
     * this list is paused. The local and service lists are then reconciled. If the service already
     * holds this playlist, the activity adopts the service's object, so later changes are shared.
     * If the service's list is empty or missing, it receives the local list. A different non-empty
     * list is left alone. Any pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            AudioService service = (AudioService)b.serviceRef.get();
            audioService = service;
            serviceBound = true;
            updatePlaybackUi();
            isDebugLogging();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy, so
        // null checks alone do not prove the service is still connected.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service opens "audio_cache.dat", queues the merge and deletion of
     * "Audio626065_cache.dat", and starts CacheSyncTask to reconcile cache states with the
     * playlist. onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheService.queueMergeAndDelete("Audio626065_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio626065.this;
            cacheTask.execute();
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible. blinkVisible
     * starts false, so the first tick hides the label. This blinking signals a paused track.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink and forces the label visible, so the time is not left hidden. Nothing
     * happens until the current-time view has been looked up.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records that the spinner was requested while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays the request, and the flag survives recreation through the
     * bundle.
     */
    private boolean startProgressPending;

    /**
     * Replaces the refresh action with a progress layout when the menu item exists. Otherwise the
     * request is deferred through startProgressPending.
     */
    private void showRefreshItem() {
        boolean pending = false;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        else
            pending = true;
        startProgressPending = pending;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressPending = false;
    }

    private boolean needRefresh;
    private MenuItem refreshItem;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * list, apply the current modes to it, pass it to the service through playlistCopyLoad, and
     * redraw. LOADED also saves the list and refreshes the playback UI. EXPANDED and an
     * ERROR_EXPANDING error both hide the spinner. NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean alreadyPlaying = true;
            if ("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // alreadyPlaying ends up false when there is no service, or when the service holds
                // a different non-null list. It stays true when the service's list is null or is
                // this playlist. That rule ensures audioService is non-null wherever
                // alreadyPlaying is used.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = false;
                }
                // The modes are read before `playlist` is replaced. When no preference file is
                // available, getRepeatMode and getShuffleMode fall back to the old list's modes,
                // which the new list then inherits.
                Playlist.RepeatMode repeatMode = Audio626065.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626065.this.getShuffleMode();
                Playlist newPlaylist = Audio626065_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistCopyLoad(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isDebugLogging();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio626065.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626065.this.getShuffleMode();
                Playlist newPlaylist = Audio626065_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistCopyLoad(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAudioCacheEnabled();
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback cannot change these controls. STATE_CHANGED maps each playback state to button,
     * blink, seek bar and title changes, then redraws the list. POSITION_CHANGED moves the seek
     * bar. NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // The broadcast must carry a STATE extra naming a PlaybackState constant, because
                // valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                    case Playing: {
                        isPlaybackUiEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                    }
                    break;
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(formatTime(seekPos));
                } else {
                    isDebugLogging();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A text that arrives while the service
                // is stopped blanks the title instead, unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Builds the controls and wires the listeners, then restores the track-info and menu state
     * from the bundle and reads the autoplay extra. The playlist then comes from one of three
     * paths. When the manager is idle, an expandable list is loaded through the manager, and a
     * fixed list is built directly from the resource arrays and shown at once. When the manager is
     * busy, its pending broadcast will deliver the list, and only the flags and spinner are set up
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent = null;

        setToolbarTitle(R.string.Audio626065_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID), the inflated controls keep their own id instead of taking a
            // new one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1)
            fallbackColor = AccentColors.getDefault(this);

        boolean hasSavedInstanceData = false;

        if (savedInstanceState != null) {
            // ShowingTrackInfo or a pending info item marks a restore in the middle of a
            // track-info request. That state later forces a maximum age of 0 for the playlist
            // load.
            hasSavedInstanceData = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasSavedInstanceData;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                hasSavedInstanceData = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        boolean loading = Audio626065_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626065_track_types, R.array.Audio626065_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 86400000 ms, which is 24 hours, for the saved playlist file.
                long expiryDate = 86400000L;
                if (showingTrackInfo || hasSavedInstanceData) {
                    expiryDate = 0L;
                }
                loadPlaylist(expiryDate);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626065/playlist_7";
                expander = expander.withResources(this, R.array.Audio626065_track_files,
                        R.array.Audio626065_track_titles, R.array.Audio626065_track_descriptions, R.array.Audio626065_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability while the manager is busy. A recreated
            // activity keeps the values it restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626065_track_types, R.array.Audio626065_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio626065_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applies theme-derived colours at once. onToolbarSwatchReady may repaint them later with
        // a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Uses the same keys that onCreate reads. The scroll offset is taken from the live dialog only
     * while it is showing. Otherwise, the last known trackInfoScrollY is saved only if the bundle
     * already held it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Pins the share action when it is enabled. The refresh item is kept only when the list is
     * expandable, and a spinner deferred by showRefreshItem is shown now that the item exists.
     * Clearing refreshItem when the item is removed makes later show or hide calls harmless.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = null;
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * opens, so the menu agrees with changes made through the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int itemId = R.id.shuffle_mode_on;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        itemId = R.id.repeat_mode_off;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share prefers the service's now-playing text, skips it when it equals the no-track string,
     * and appends the URI for remote items. Without a service track, the playlist's current item
     * is used, and the accent-colour name is the final fallback. The shuffle cases leave handled
     * false, so super.onOptionsItemSelected also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AccentColors.getName(this, fallbackColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.refresh: {
                // Saves the scroll position before expanding, so refreshList can restore it after
                // the list is replaced.
                saveListState();
                expandPlaylist();
                Audio626065.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return contextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The player service is bound only when no bind is active or pending, because bindRequested
     * stays set until onStop. The cache service is bound on every start, matching its
     * unconditional unbind in onStop. The three receivers are registered only when they are
     * missing, so repeated starts never register them twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626065.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When returning to an expandable list, the ad is refreshed and the list is reloaded according
     * to the manager's last status. EXPANDED triggers a fresh expansion, and SAVED loads the saved
     * file with the same 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio626065_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so restoreListScroll has a recent value when the
     * list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving it, then cancels the sync
     * task, which holds references to activity fields. The cache service is always unbound. The
     * player is unbound only when bound, and the bind flags are reset so onStart binds again.
     * Cached views are dropped because they are looked up again lazily.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio626065_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

    /**
     * Cancels any running metadata lookup so its callback does not reach a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The request code is the sound kind set in requestStoragePermission, and
     * pendingPermissionType holds the row position. Only the first grant result is checked, since
     * exactly one permission was requested. The pending fields are cleared in every case,
     * including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. The grant is checked again because
     * the result code does not report it. The flow resumes with the storage step only when a
     * pending request is still recorded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingPermissionType);
                }
            } else {
                pendingPermissionCode = -1;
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
     * Reconciles cache entries with the network state and the player on a background thread,
     * reading the activity's fields directly. Pinned entries keep their pin only on Wi-Fi with the
     * file present. Unpinned downloaded entries become pinned or reset to NONE. With a service
     * bound, queued entries also start downloading, stale PLAYING and STREAMING entries become
     * STOPPED, and the current track gets its live state. The returned Boolean reports whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio626065 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                // The isMetered flag comes from NetworkState.isConnected(), and it decides whether
                // queued items start downloading in this pass.
                boolean isMetered = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (samePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentPlayingItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (isMetered && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentPlayingItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrentPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // stored state, and `continue` skips the update for it.
                                    if (activity.audioService.isPaused())
                                        newState = CacheItem.CacheState.PAUSED;
                                    else
                                        continue;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished without being cancelled and changed at
         * least one entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
