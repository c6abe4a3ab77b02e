/*
 * Runs a playlist-based audio player screen. It binds to AudioService for playback and
 * AudioCacheService for downloads, and asks Radio223628_PlaylistManager through intents to load,
 * expand and save the playlist. Button clicks, row taps and context-menu choices become intents
 * started against those services. AudioServiceReceiver and PlaylistManagerReceiver turn the
 * services' local broadcasts back into title, time, button and list updates. The playlist field is
 * shared with the service: the activity adopts the service's copy when both are the same,
 * otherwise it hands its own over, and syncServicePlaylist carries the current track across when a
 * new list arrives. onStart binds and registers, and onStop saves, cancels the cache sync, unbinds
 * and unregisters, so every service field may be null in between.
 */
package net.mivorio.dev260045.app459998;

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

public class Radio223628 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set by playbackConnection when the bind completes and cleared in onDestroy. Clicks, menu
     * choices and broadcasts can arrive before the bind, so every use first checks for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download, queue and delete actions
     * fall back to starting AudioCacheService with an explicit intent; cancelling a download needs
     * the bound instance.
     */
    private AudioCacheService audioCacheService;
    /**
     * Static, so every instance of this activity uses the same helper; here only isParentReachable
     * consults it.
     */
    private static MivorioActivity.NavigationHelper sharedHelper = new MivorioActivity.NavigationHelper();
    private static boolean initialized = true;
    /**
     * -1 marks "not yet resolved". onCreate replaces it with the theme color only while it is
     * still -1, and the share fallbacks pass it to AppInfo.getName.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Both are looked up lazily. titleView is reset to null in onStop and playTrack, and
     * refreshPlaybackUi rewrites the title only while it is null, so that reset forces a fresh
     * title.
     */
    private TextView titleView, timeView;
    /**
     * Looked up only in the Stopped broadcast branch and dropped in onStop. The progress loop and
     * position broadcasts skip the bar while it is null.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColor from the swatch or the toolbar theme; this value stays in
     * effect only when neither supplies a color.
     */
    private int tintColor = 0xdfffffff;
    private int resolvedTintColor = 0xdfffffff;
    /**
     * Together with the four flags below, these gate the context menu. onCreateItemContextMenu
     * adds an entry and onContextItemSelected acts on it only while the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Saved across recreation. It decides whether the playlist comes from a saved file or from
     * resource arrays, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;  // Is there a playlist to expand?
    /**
     * When true, the next service connection or playlist view update plays track 0 if nothing else
     * is playing. onCreate clears it, and both consumers clear it after use.
     */
    private boolean playFirstPending;
    /**
     * Each receiver is non-null exactly while it is registered, between onStart and onStop, so
     * onStart can use null as "register now".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;  // Receives broadcasts from SetRingtoneService.
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The list shown in the RecyclerView. After onServiceConnected or a load it may be the same
     * object the service plays, so index and mode changes made here reach the service too.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    boolean showingTrackInfo;
    /**
     * -1 means nothing is pending. These hold the menu group (1 ringtone, 2 notification, 3 alarm)
     * and the row across a permission or system-settings round trip; every exit path resets both
     * to -1.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionCode = -1;
    /**
     * Filled by showTrackInfo, read by onPrepareDialog for dialog 2, and written to the instance
     * state so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog. It is captured on save only while the dialog shows,
     * and reapplied after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup. Cancelling the wait dialog or destroying the activity cancels it,
     * and showTrackInfo and resetTrackInfo clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is parcelled under "GettingTrackInfo" so that, after
     * recreation, onCreate knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * A live-stream URI equal to this value skips the metadata fetch, and its info dialog is shown
     * from an empty result. It is volatile so a write made on one thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * serviceBinding is set when bindService is called and cleared in onStop. Together with
     * serviceBound it stops onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false,  serviceBinding = false;
    private boolean cacheBound;
    private CacheEvents cacheLoader;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or updatePlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in the next onPause.
     */
    private boolean configChanging;
    /**
     * Despite the name, this holds the CacheSyncTask started when the cache service connects;
     * onStop cancels it.
     */
    private CacheSyncTask trackInfoTask;
    // Blinker to show when playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been looked up change nothing.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after use, so consecutive ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starting false means the first tick hides the time, and the second shows it again.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;   // Shared toast instance we re-use as needed, to avoid having multiple instances.
    private MenuItem refreshMenuItem;
    /**
     * Handler() binds to the looper of the thread constructing the activity, which is the main
     * thread, so every runnable posted through uiHandler touches views on the UI thread.
     */
    private final Handler uiHandler = new Handler();  // So we can do UI stuff after getting track info from background thread.
    /**
     * Set when the refresh spinner should run but the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner when it sees the flag, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist. onCreateOptionsMenu keeps the refresh item while it is
     * set and removes it otherwise.
     */
    private boolean needRefreshAction;

    //
    // Updates the playback position once a second while playing.
    //
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // With no service there is nothing to show, and the loop is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The bar then receives -1, which
                    // ProgressBar clamps to its minimum, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio223628.this.progressRunnable, 1000L);
                    }

                    // The seek-bar path returns here so that the time-only path below runs only
                    // when there is no bar.
                    return;
                }

                // No seek bar: only the time text is updated, and the repost is scheduled on
                // timeView instead.
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(Radio223628.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Handler called on the UI thread by many gadgets.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the activity's playlist to the service again before starting it, so
            // playback resumes from this list even if the service had another. The index is the
            // playlist's current one, or 0 when there is no playlist, and player type 3 is the
            // same value used throughout this activity.
            if (id == R.id.play) {
                Intent intent;

                if (audioService != null) {
                    //
                    // In case we paused playlist.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The action string comes from the service instance, and the intent targets
                    // its runtime class, so it reaches the same service that is bound.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    //
                    // Analytics.
                    //
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only forward the service's own action; the UI changes when
                    // the matching STATE_CHANGED broadcast arrives.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves, without playback, and the list is
                // redrawn so the highlighted row follows.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    //
                    // Can do this without bothering the Audio Service.
                    //
                    playlist.previous();
                    //
                    // Update the GUI.
                    //
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service advances when it plays this list, otherwise the
                // playlist advances locally with AdvanceMode.MANUAL and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    //
                    // Update the GUI.
                    //
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one from getPlayOrder
                // so the persisted choice wins.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Writes the shuffle mode into both the activity's playlist and the service's playlist, which
     * may be different objects, then stores the mode's name under PLAYLIST_MODE where getPlayOrder
     * reads it back. A null or empty msg, as the menu handlers pass, skips the toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode newOrder, String msg) {
        //
        // Set it in the global playlist if there is one.
        //
        if (playlist != null) {
            playlist.shuffleMode = newOrder;
        }
        //
        // Set it in our copy of the playlist we're playing if there is one.
        //
        Playlist copy = null;

        if (audioService != null) {
            copy = audioService.getPlaylist();
        }

        if (copy != null) {
            copy.shuffleMode = newOrder;
        }
        //
        // Save it for next time.
        //
        SharedPreferences settings = getPlayerPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
        //
        // Let the user know what changed.
        //
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Builds "radio_event" by lowercasing the prefix and appending "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Handler called when user selects a track.
     *
     * @param index Position in playlist of selected track.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; any other index goes to playTrack, which also updates
        // the playlist cursor.
        if (index < 0) {
            return;
        }

        playTrack(index);

        //
        // Analytics.
        //
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the system write-settings screen opened by
        // showWriteSettingsDialog. If the permission is now granted and a choice was pending,
        // setAsWithPermission resumes it and next checks storage permission; otherwise the pending
        // choice is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    //
                    // They've granted WRITE_SETTINGS.  See if we were in the middle of something.
                    //
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        setAsWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // Other request codes are left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id selects the action. An id of -1
        // belongs to menus not built by onCreateItemContextMenu and goes to the base class. Groups 11 to
        // 19 act on the cache entry or playback of the track at that position.
        final int position = item.getItemId();

        if (position != -1) {
            final int groupId = item.getGroupId();
            Intent intent;
            AudioItem audio;

            switch (groupId) {
                //
                // Defaults.
                //
                default:
                    return super.onContextItemSelected(item);

                // Ringtone, notification and alarm first need WRITE_SETTINGS, which
                // canWriteSettings reports as always granted below API 23. Otherwise a dialog
                // explains the request and records the pending choice.
                case 1:
                case 2:
                case 3:
                    //
                    // If enabled at all.
                    //
                    if (((groupId == 1) && canSetRingtone) || ((groupId == 2) && canSetNotification) || ((groupId == 3) && canSetAlarm)) {
                        //
                        // Make sure we're cleared to write settings.
                        //
                        if (canWriteSettings()) {
                            setAsWithPermission(groupId, position);
                        } else {
                            showWriteSettingsDialog(groupId, position);
                        }

                        return true;
                    }

                    // A disabled entry breaks out of the switch and still reaches the final return
                    // true, so the click counts as handled.
                    break;

                case 4:
                    // Share sends the row's label as plain text through the chooser of ACTION_SEND
                    // receivers. A missing playlist or item shows a toast and leaves the click
                    // handled.
                    if (canShare) {
                        intent = null;

                        if (playlist != null) {
                            audio = playlist.getItem(position);

                            if (audio != null) {
                                String subject = buildTrackLabel(audio);

                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }

                    break;

                case 6:
                    if (playlist != null) {
                        audio = playlist.getItem(position);

                        if (audio != null) {
                            audio.source.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // dialog 3 is shown.
                            pendingItem = audio;
                            showDialog(3);
                        }
                    }

                    break;

                // Download-then-play. A PLAY intent carries the row index, player type 3, playlist
                // id, the manager's action prefix, the title and a PendingIntent that reloads the
                // saved playlist file. It is wrapped in a PendingIntent and given to the cache
                // service as the autoplay intent, either directly or through a DOWNLOAD intent
                // when the service is not bound. Live streams and items that are not downloadable
                // fall through unhandled.
                case 11:
                    //
                    // Ignore if not true buffered audio.
                    //
                    if (playlist != null) {
                        audio = playlist.getItem(position);

                        if ((audio != null) && audio.isDownloadable() && !audio.source.isLiveStream()) {
                            //
                            // Queue the download now, and play when ready.
                            //
                            final int notifyId = RequestCodes.next();
                            final Playlist localPlaylist = playlist;
                            final String title = audio.title;
                            intent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

                            if (localPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio223628_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                            }

                            final Intent stickyServiceIntent = Radio223628_PlaylistManager.createLoadIntent(this, "Radio223628_playlist.json");

                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), stickyServiceIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, notifyId, intent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audio.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audio.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                //
                                // Analytics.
                                //
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached only when getService returned null; the click still counts
                            // as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    break;

                // Queue-only download: the same checks as download-and-play, but no autoplay
                // intent is attached, and the bound service is called when available.
                case 12:
                    //
                    // Ignore if not true buffered audio.
                    //
                    if (playlist != null) {
                        audio = playlist.getItem(position);

                        if ((audio != null) && audio.isDownloadable() && !audio.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audio.uri);
                                return true;
                            }

                            intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audio.uri);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }

                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it the entry
                    // does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audio = playlist.getItem(position);

                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                            return true;
                        }
                    }

                    break;

                // Groups 14 and 15 both play the row through playTrack.
                case 14:
                case 15:
                    playTrack(position);

                    //
                    // Analytics.
                    //
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause acts only when the service is playing this playlist and the row is its
                // current track. Autoplay is switched off first, and the pause action then goes to
                // the service.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    break;

                // Stop follows the same rule as pause: only the current row of the playlist the
                // service is playing.
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    break;

                // Resets the stored playback progress of the row to 0. If the row is the service's
                // current track, the player is reset as well; otherwise only the cache entry's
                // progress changes. The list is redrawn so the rows reflect the change.
                case 18:
                    boolean handled = false;

                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            //
                            // Update the GUI.
                            //
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Deletes the cached copy of the row, calling the bound service directly or
                // starting it with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audio = playlist.getItem(position);

                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audio.uri);
                                return true;
                            }

                            intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audio.uri);
                            startService(intent);
                            return true;
                        }
                    }

                    break;
            }
        } else {
            // Item id -1 means the menu item was not built from a playlist row, so it goes to the
            // base class.
            return super.onContextItemSelected(item);
        }

        // Every group that did not return earlier, including disabled or no-op entries, still
        // counts as handled.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio223628_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Setup our view.
     *
     * @param instanceState
     */
    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // Obtained before onStart, which registers the receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio223628_activity_title);

        //
        // Supply the radio controls.
        //
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            // The stub is inflated before the button lookups below, so findViewById can see the
            // views it adds.
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id declared in radio_controls
            // rather than the stub's id.
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                //
                // Didn't exist.  Hide it.
                //
                controls.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as its click listener; onClick dispatches on the view id.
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the content layout set for this activity
        // must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean recreating;

        // On recreation, recreating becomes true when the info dialog was showing or a lookup was
        // still pending. It lowers the saved-playlist age limit passed below from one day to 0.
        if (instanceState != null) {
            //
            // This is to handle the case were we were displaying the song info dialog when destroyed.
            //
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            recreating = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes, including the
            // "LastBad7Html" spelling.
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingItem = instanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                recreating = true;  // Looking up track info.
            }

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        } else {
            recreating = false;
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && instanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the playlist manager is idle, an expandable playlist loads from the saved JSON
        // file. 86400000 ms is 24 h (24 × 60 × 60 × 1000), and a recreation passes 0 as
        // MAX_AGE_MILLISECS instead. A fixed playlist is built here from the resource arrays and
        // shown at once.
        if (!Radio223628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio223628_track_types, R.array.Radio223628_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                //
                // Load the saved playlist; accept any age if we're restoring a track info dialog.
                //
                loadPlaylistFile(!showingTrackInfo && !recreating ? 86400000L : 0L);
            } else {
                //
                // Load using built-in arrays.
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio223628/radio_playlist_459998_260045_223628";
                expander = expander.fromResources(this, R.array.Radio223628_track_files, R.array.Radio223628_track_titles, R.array.Radio223628_track_descriptions, R.array.Radio223628_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (instanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio223628_track_types, R.array.Radio223628_track_files);
            }

            if (Radio223628_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        //
        // Our volume keys set the media volume.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Ads setup.
        //
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is handed to AdHelper now, and again in onDelayedAdLoad.
        AdHelper.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means "no swatch yet", so the controls take the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 the wait spinner for its lookup. Both are
        // managed dialogs, so onPrepareDialog fills them each time they are shown.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return (new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create());

            case 3:
            {
                ProgressDialog wait = new ProgressDialog(this);
                wait.setMessage(getString(R.string.getting_track_info));
                wait.setIndeterminate(true);
                wait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog cancels the lookup (AsyncTask then skips
                        // onPostExecute), forgets the item and removes dialog 3 so it is built
                        // anew next time. With no task running, nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (wait);
            }

            default:
                return (super.onCreateDialog(id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spin that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling means the lookup's onPostExecute never runs against a destroyed activity. The
        // service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int choice = item.getItemId();
        // handled true returns at once. Shuffle items set it false after acting, so the base class
        // also sees them, and repeat items do the same when there is no playlist.
        boolean handled = true;

        switch (choice) {
            case R.id.refresh:
            {
                //
                // Allow user to refresh the audio list from the resource file.
                //
                savePlaybackPosition();
                expandPlaylist();
                //
                // Analytics.
                //
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.goto_current_track:
                // This handler only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                // With the service holding a track, the body is the listening_to text with its
                // now-playing title; titles that are empty or equal to no_track are skipped, and a
                // remote item appends its URI after a space. For example, title T and URI U give
                // "listening_to(T) U". Otherwise, the playlist's current item goes through
                // buildTrackLabel, and an empty body falls back to the app's name.
                String body = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audio = audioService.getCurrentItem();

                    if ((audio != null) && audio.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }

                        body += audio.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    body = buildTrackLabel(playlist.getCurrentItem());
                }

                String subject = body;

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return (true);
        }

        //
        // Otherwise let the base class handle it.
        //
        if (super.onOptionsItemSelected(item)) {
            return (true);
        }

        return (false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //
        // Save current position when we're paused.
        //
        savePlaybackPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each field
        // with no text hides its heading, divider line and value, so only available details
        // appear.
        switch (id) {
            case 2:
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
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

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        //
                        // Scroll to start based on previously stored value.
                        //
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before layout the
                            // content has no height, and the stored offset could not be reached.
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

                break;

            // Picks the lookup for the pending item. A live stream uses MetadataFetchTask unless
            // its URI is the one in lastBadHtml, which shows an empty result instead. An asset
            // uses AssetInfoTask on a descriptor opened from the assets, and any other item uses
            // UrlInfoTask on its URI. With no pending item, an error toast is posted.
            case 3:
                //
                // Start a new task to look up the track info.
                //
                if (pendingItem != null) {
                    AudioItem audio = pendingItem;

                    if (audio.source.isLiveStream()) {
                        //
                        // Stream metadata.
                        //
                        if (isNewHtml(audio.uri)) {
                            pendingItem = audio;
                            MetadataFetchTask.LookupListener listener = new Radio223628LookupListener(this, audio);
                            MetadataFetchTask lookupTask = new MetadataFetchTask(listener);
                            infoTask = lookupTask;
                            lookupTask.execute(audio.uri);
                        } else {
                            showTrackInfo(audio, LookupResult.empty());
                        }
                    } else {
                        pendingItem = audio;
                        TrackInfoListener listener = new Radio223628TrackInfoListener(this, audio);

                        if (audio.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String folder = audio.uri;
                                String folder0 = playlist != null ? playlist.folder : null;

                                if ((folder0 != null) && !"".equals(folder0)) {
                                    // The asset path is relative to the playlist folder; folder
                                    // "radio" and URI "a.mp3" open "radio/a.mp3".
                                    folder = folder0 + "/" + folder;  // Path relative to asset.
                                }

                                AssetFileDescriptor fd = getAssets().openFd(folder);
                                assetTask.execute(fd);
                            } catch (IOException fnfe) {
                                fnfe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    Runnable runnable = new Radio223628FallbackTrackInfo(this, audio);
                                    uiHandler.post(runnable);
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(audio.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        Runnable runnable = new Radio223628ErrorToast(this);
                        uiHandler.post(runnable);
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups that setAsWithPermission passes to
        // requestPermissions. Group 3 (alarm) maps to sound type 4, as it does in
        // setAsWithPermission. The pending choice is cleared afterwards whether the permission was
        // granted or not.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }

                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. A status of EXPANDED re-expands and
        // SAVED reloads the file with the 24 h limit, while any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            //
            // Re-load, or just re-expand?
            //
            PlaylistStatus status = Radio223628_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returning through this hook marks the coming destroy as a configuration change.
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled only while a lookup runs, so onCreate sees null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        //
        // Preserve state of information dialog we were showing.
        //
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is on screen. Otherwise no key
        // is written, and onCreate's getInt default gives 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                //
                // Record current scroll position.
                //
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // streamMode is read again on every start, so a preference changed elsewhere takes effect
        // here.
        streamMode = PodcastPreferences.getPlayerMode(this);

        //
        // Bind the player service.
        //
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection callback starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Start monitoring state change broadcasts from playback service.
        //
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        //
        // Start seeing results of setting ringtones.
        //
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        //
        // Start seeing playlist state changes.
        //
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        //
        // Restore progress info when starting.
        //
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //
        // Save playlist if changed.
        //
        if (playlistExpandable && !Radio223628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        //
        // Stop any currently-running async task.
        //
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next refreshPlaybackUi look them up again and rewrite the
        // title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (blinker != null) {
            blinker.stop();
        }

        // A blinker stopped mid-cycle could leave the time hidden, so the time is forced visible.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        //
        // Color the controls background from the swatch, if there is one.
        //
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primary);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared helper with the "material" key.
        return (sharedHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef and refreshes the UI. It then restarts
        // the blinker when the service is paused on this playlist, and reconciles the two
        // playlists before any pending autoplay.
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            //
            // Start blinker when reconnecting to a paused playlist.
            //
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();

                // The service already has a non-empty list. If it is the same as ours, the
                // activity adopts the service's object, keeping its index and state, and the
                // adapter is pointed at it. A different non-empty list is left alone, so another
                // screen's playback continues.
                if ((current != null) && (current.size() != 0)) {
                    if (playlist.isSameAs(current)) {
                        //
                        // Keep the service playlist.
                        //
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    //
                    // Empty playlist or new service, give it ours.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track from the launching intent takes precedence and also cancels
                // playFirstPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }

                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService and serviceBinding keep their values.
            serviceBound = false;
        }
    };

    private void setTrackTitle(String value) {
        // The text is recorded even when the view cannot be found, so it survives in saved state
        // and can be reapplied later.
        statusText = value;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // switchCache and mergeAndDelete run before the sync task starts, so the sync sees the
            // cache only after both calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio223628_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            trackInfoTask = new CacheSyncTask();
            trackInfoTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;

            cacheLoader = null;
        }
    };

    private void loadPlaylistFile(long maxInterval) {
        // The manager loads the saved JSON playlist. Its answer arrives through
        // PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED triggers expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.action.LOAD", null, this, Radio223628_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223628_playlist.json");
        //
        // Specifies how old a saved playlist may be.
        //
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxInterval);
        startService(intent);
    }

    private void expandPlaylist() {
        // A template playlist with the same path, modes and id as onCreate's is passed through
        // setLastPlaylist. The manager then expands it from the four resource arrays and saves the
        // result afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio223628_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio223628/radio_playlist_459998_260045_223628";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio223628_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223628_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223628_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223628_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223628_track_types);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223628_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void playTrack(int index) {
        AudioItem audio = null;

        if (playlist != null) {
            // The cursor moves first, so the highlighted row follows even when nothing can play.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null) {
            // The item comes from the adapter; without an adapter, item or service, only the
            // cursor changes.
            audio = (AudioItem) adapter.getItem(index);
        }

        if ((audio != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view makes refreshPlaybackUi write the new now-playing title.
            titleView = null;

            //
            // Bind if we're not connected yet; otherwise just refresh the UI.
            //
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi() {
        // Nothing is updated unless the service is playing this playlist.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasTrack())
            {
                // The title is rewritten only when the view reference was dropped, as onStop and
                // playTrack do.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                // While playing, the first progress tick is posted for one second later, and the
                // runnable keeps itself going from there.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Runs even without a track, so the buttons match the service state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist travels through Radio223628_PlaylistManager.setLastPlaylist rather than in
        // the intent, which names only the file.
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.action.SAVE", null, this, Radio223628_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223628_playlist.json");
        Radio223628_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once and gets this activity as its click and context-menu
        // listener. Later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio223628));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if (pref != null) {
            // Restores the scroll saved by savePlaybackPosition under "listIndex", or the top when
            // none is stored.
            int savedIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so playback already in progress is never interrupted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistIsPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a request, track 0 plays under the same rule only when playFirstPending
                // is set; returning here leaves the flag untouched.
                if (!playFirstPending) {
                    return;
                }

                //
                // Play first song if nothing is playing now.
                //
                boolean ourPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistIsPlaying)) {
                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own preferences used
        // for the list position.
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved name wins. valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant, and otherwise never returns null. The fallbacks therefore apply only
     * when nothing is saved: the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences settings = getPlayerPrefs();
        String savedOrder = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;

        if (savedOrder != null) {
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (playOrder == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, as with an empty list. The
            // playlist's player state name and current index go into the same editor.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same as this one. Most UI
        // updates and broadcasts are gated on it.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;

        // Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return (canWriteSettings);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows its progress. Without the item, the
        // request is deferred to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;  // Start it as soon as the menu inflates in onCreateOptionsMenu().
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The deferred flag is always cleared, so a menu created later does not start a spinner
        // that was already stopped.
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this activity's playlist; in every other case play is
        // shown. Exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColor(int swatchColor)
    {
        // -1 takes the toolbar theme's text color when the theme attribute is set, and otherwise
        // keeps the current tintColor. Any other value is used directly. resolvedTintColor is then
        // derived from it through the same theme.
        if (swatchColor == -1) {
            //
            // Use the toolbar theme color, if specified.
            //
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = swatchColor;
            }
        } else {
            tintColor = swatchColor;
        }

        resolvedTintColor = tintColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            resolvedTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            // SRC_IN replaces the icon's color and keeps its alpha shape, so every control shows
            // in the tint.
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        button = (ImageView) findViewById(R.id.stop);

        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String msg)
    {
        // One Toast is reused, so quick toggles replace its text instead of queuing several
        // toasts.
        if ((msg != null) && (msg.length() > 0)) {
            //
            // Re-use the existing Toast.
            //
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        // Looked up lazily, because the callers may run before the view exists.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    // The steps of a lookup that the track-info helpers Radio223628TrackInfoListener and $17 take on this activity.
    void resetTrackInfo() { infoTask = null; pendingItem = null; }
    /**
     * Resets the saved scroll, so the next info dialog opens at the top.
     */
    void applyTrackInfoToViews() { trackInfoScrollY = 0; }
    /**
     * Invalidating makes onCreateOptionsMenu run again, which reapplies the refresh item and share
     * state.
     */
    void refreshTrackInfoView() { supportInvalidateOptionsMenu(); }

    private boolean isNewHtml(String uri)
    {
        // A null URI counts as "not new", which sends the lookup straight to an empty result.
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem audio, final LookupResult result)
    {
        // The lookup state is cleared on the calling thread, and the views and dialogs are changed
        // only in the runnable posted to the UI handler.
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty result is compared by identity. With no metadata the dialog shows
                    // just the station title, and the empty shoutcast text hides that section.
                    if ((result == null) || (result == LookupResult.empty())) {
                        trackInfoTitle = audio.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crLf = System.getProperty("line.separator");
                        // For station "Station A" playing "Song B", the title becomes "Station A",
                        // two line separators, then "Song B". A nonzero status selects the online
                        // text, followed by the listener, peak, maximum and bitrate lines.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? (audio.title + crLf + crLf + result.getSongTitle()) : (audio.title);
                        int statusId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = (getString(statusId) + crLf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crLf + getString(R.string.metadata_peak_listeners, result.peakListeners) + crLf + getString(R.string.metadata_max_listeners, result.maxListeners) + crLf + getString(R.string.metadata_bitrate, result.bitrate));
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // dialog only while that flag is set.
                    showDialog(2);
                    isNewHtml(audio.uri);
                }
            });
        }
    }

    private String buildTrackLabel(AudioItem audio)
    {
        String subject = "";

        if (audio != null) {
            String title = audio.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audio.album;
                String artist = audio.artist;
                String year = audio.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                subject = audio.isRemote() ? (((title.length() > 0) ? title + " " : title) + audio.uri) : title;
            } else if ((audio.uri != null) && (audio.uri.length() > 0)) {
                subject = audio.uri;
            }
        }

        return (getString(R.string.listening_to, subject));
    }

    //
    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();

                // If the service's list still matches the old local playlist, the index work is
                // skipped. If it is neither that nor the same as the new list, the service keeps
                // its own playlist untouched.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();

                    // The service's index is kept only while the item at that index is still its
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI, giving -1 when it is absent or there is no
                    // current item.
                    if ((currentIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            currentIndex = newPlaylist.indexOf(trackItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid leaves the new playlist's own cursor in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list inherits the service's player state before replacing the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without the bound cache service or a non-empty name; otherwise it checks that the
        // file at the service's local path exists.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private void setAsWithPermission(int mode, int index) // Needs external storage.
    {
        // The choice is recorded first, because both the rationale dialog and
        // onRequestPermissionsResult read it back.
        pendingPermissionCode = mode;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If we need to explain to user what we're doing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio223628.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed, requesting immediately.
            ActivityCompat.requestPermissions(this, new String[]{permission}, mode);
            return;
        }

        // Good to go.
        switch (mode) {
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                setAsSound(index, 2);
                break;

            case 3:
                setAsSound(index, 4);
                break;

            default:
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands the indicated track to SetRingtoneService.
     *
     * @param trackIndex
     * @param ringtoneType
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Requires mounted external storage and a valid row. Live streams are refused, and so is
        // ringtone type 1 on a device without telephony. Anything else goes to SetRingtoneService
        // with the item, playlist folder and type, and each refusal shows a toast naming the sound
        // type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String type = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int nameId;

        // Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else. Menu
        // group 3 must therefore be mapped to 4 before reaching here, as the callers do.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;

                case 2:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        // The service is updated through its own setter, the local playlist by field, and the mode
        // name is stored under REPEAT_MODE in the player preferences.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        //
        // Set it in the global playlist if there is one.
        //
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        //
        // Save it for next time.
        //
        SharedPreferences settings = getPlayerPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        //
        // Let the user know what changed.
        //
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void showWriteSettingsDialog(int mode, int index)
    {
        // Recorded before the dialog, so onActivityResult can resume the choice after the settings
        // screen returns.
        pendingPermissionCode = mode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package with request
                        // code 50, and onActivityResult handles the answer.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // PLAYLIST_LOADED adopts the manager's last playlist, resets repeat to OFF and takes
            // shuffle from getPlayOrder. It then syncs the service, redraws and saves again.
            if ("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old list. A
                // service with no playlist also counts as playing this one.
                boolean thisIsPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode orderRepeat = Playlist.RepeatMode.OFF;  // Default.
                final Playlist.ShuffleMode orderPlay = getPlayOrder();
                final Playlist inPlaylist = Radio223628_PlaylistManager.getLastPlaylist();

                if (inPlaylist != null) {
                    playlist = inPlaylist;
                    playlist.repeatMode = orderRepeat;
                    playlist.shuffleMode = orderPlay;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();

                    if (thisIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    //
                    // Start blinker if our playlist is paused.
                    //
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        // Restarts the blinker when the newly adopted list is the one the service
                        // holds paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode orderRepeat = Playlist.RepeatMode.OFF;  // Default.
                final Playlist.ShuffleMode orderPlay = getPlayOrder();
                final Playlist inPlaylist = Radio223628_PlaylistManager.getLastPlaylist();

                if (inPlaylist != null) {
                    playlist = inPlaylist;
                    playlist.repeatMode = orderRepeat;
                    playlist.shuffleMode = orderPlay;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by stopping the spinner.
                String stringStatus = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");

                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //
            // No point updating GUI if service isn't playing our playlist.
            //
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

                // The state extra names a PlayerState constant. Playing and Preparing show the
                // pause button and stop the blinker, Paused starts the blinker, and Stopped zeroes
                // the seek bar and time and clears the title.
                switch (AudioService.PlayerState.valueOf(stringState)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        //
                        // Forget the title.
                        //
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    case Preparing:
                        //
                        // Just started a new track.
                        //
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                //
                // Highlight proper station in list.
                //
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A real text arriving while the service is
                // stopped is blanked unless no_track is already shown.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if (!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                final String message = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly. The loop
            // checks isCancelled on each pass, so onStop's cancel ends it early.
            Playlist current = playlist;
            boolean changed = false;

            if ((current != null) && (audioCacheService != null)) {
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isOurs = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isOurs ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audio = playlist.getItem(i);

                        if (audio != null) {
                            String uri = audio.uri;
                            boolean isCurrent = audio.isSameAs(currentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cached = audioCacheService.getCacheItem(uri);

                                // A saved entry whose file is gone, or whose cache is disabled, is
                                // marked unsaved. An unsaved DOWNLOADED entry is marked saved when
                                // its file exists and reset to NONE otherwise.
                                if (cached.saved) {
                                    if (!(storageAvailable && cacheFileExists(cached.fileName))) {
                                        audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(cached.fileName)) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;

                                // Queued entries are re-enqueued only while auto-download is on
                                // and the item is a downloadable, non-live track. A PLAYING or
                                // STREAMING mark left on a row that is not current becomes
                                // STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audio.isDownloadable() && !audio.source.isLiveStream()) {
                                        audioCacheService.enqueueDownload(audio.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isOurs || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of the list the service plays takes STREAMING,
                            // PLAYING or PAUSED from the service. A stopped service leaves its
                            // mark unchanged through the continue.
                            if (isOurs && isCurrent) {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the saved and downloaded reconciliation
                    // runs; playing marks are left alone.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audio = playlist.getItem(i);

                        if (audio != null) {
                            String uri = audio.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cached = audioCacheService.getCacheItem(uri);

                                if (cached.saved) {
                                    if (storageAvailable && cacheFileExists(cached.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && cacheFileExists(cached.fileName)) {
                                        audioCacheService.setSaved(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed, so onPostExecute redraws the list only then.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Skips the redraw after a cancel, or when the list view is gone.
            if (!isCancelled() && changed && (playlistView != null)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
