/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloaded copies of the
 * tracks. onCreate either builds the playlist straight from array resources or asks a playlist
 * manager service for it, and the manager's load, expand and save results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop saves the list when needed, unbinds and unregisters. The service connections adopt or
 * hand over one shared Playlist object, so the list and the service agree on the current track.
 * Clicks and context menu choices become intents to the services, while service broadcasts, a
 * one-second progress runnable and CacheSyncTask keep the controls and row states current.
 */
package com.zalrerel.assala;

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

import com.zalrerel.assala.AudioService.PlayerState;
import com.zalrerel.assala.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the control buttons and for the adapter's row clicks and row
 * context menus, so onClick, onItemClick and onCreateItemContextMenu all read and change the same
 * playlist and service fields.
 */
public class Audio575165 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private static boolean sEnabled = true;


  /**
   * The list shown on screen. It is replaced whole when the playlist manager delivers a list, and
   * onServiceConnected swaps in the service's own Playlist object when both describe the same
   * playlist, so index changes made by the service show up in the list.
   */
  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * These views are looked up lazily by the setters and may be null until then; onStop clears
   * titleView and seekBar so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  int appNameResId = -1;
  private int swatchColor;

  /**
   * The three receivers registered in onStart are registered and unregistered through this manager
   * only.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The values 1, 2 and 3 name the ringtone, notification and alarm choices of the context menu
   * and double as permission request codes; -1 means no request is pending. Both fields outlive
   * the asynchronous permission dialogs and results, so the chosen track is still known when the
   * grant arrives.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;

  /**
   * One Toast is reused by showToast, so a new message replaces the text of the one already on
   * screen.
   */
  private Toast toast = null;
  /**
   * applyThemeColors overwrites both from the toolbar theme or the swatch; the shuffle and repeat
   * indicators use inactiveColor to look dimmed when their mode is off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Rotation of the default display, captured in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Formats the track's listing information (title, optional artist, album and year, and the url of shareable items)
   * for sharing.
   *
   * @param item audio item to format
   * @return String the formatted text
   */
  private String buildListeningText(AudioItem item) {
    String title = "";

    // A null item skips all formatting, so the listening_to text is built around an empty string.
    if (item != null) {
      String track = item.title;
      // With a title, the details are appended in parentheses in the order artist, album, year,
      // skipping empty ones: title "Song", artist "A" and year "1999" give "Song (A, 1999)", and
      // album "B" with year "1999" but no artist give "Song (B, 1999)".
      if (track != null && track.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasArtist || hasAlbum || hasYear) {
          track += " (";

          if (hasArtist) {
            track += artist;
            if (hasAlbum) {
              track += ", " + album;
            }
            if (hasYear) {
              track += ", " + year;
            }
          } else {
            if (hasAlbum) {
              track += album;
              if (hasYear) {
                track += ", " + year;
              }
            } else {
              if (hasYear) {
                track += year;
              }
            }
          }

          track += ")";
        }

        // A shareable url follows the title after one space, e.g. "Song (A)" becomes "Song (A) "
        // followed by the uri.
        String urlAddendum = "";
        if (item.hasShareableUrl()) {
          if (track.length() > 0) {
            urlAddendum += " ";
          }
          urlAddendum += item.uri;
        }
        title = track + urlAddendum;
      } else {
        // Without a title the uri alone is used when it is non-empty; otherwise the title stays
        // empty.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          title = item.uri;
        }
      }
    }

    // The result passes through the listening_to format string with the built title as its
    // argument.
    return getString(R.string.listening_to, title);
  }

  /**
   * Displays a yes/no dialog box
   *
   * @param message  the dialog message to display
   * @param listener reference to the Listener object that will handle the user's selection
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument; a back press
    // or an outside touch goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Records the request first. It then either asks for the storage permission, whose answer comes
   * back through onRequestPermissionsResult, or, when the permission is already held, starts the
   * ringtone job at once and clears the pending values. Example: type 2 with the permission held
   * calls startSetRingtone with RingtoneManager.TYPE_NOTIFICATION.
   */
  private void handleStoragePermission(int ringtoneType, int itemIndex) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // When the platform says a rationale should be shown, the permission is requested only after
      // the user confirms; declining or cancelling drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  // The ringtone type serves as the request code, which is how
                  // onRequestPermissionsResult tells which sound to set.
                  ActivityCompat.requestPermissions(Audio575165.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRingtoneType);
                  break;
                default:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // Only 1, 2 and 3 lead to an action; any other type falls through and just clears the
      // pending values.
      switch (ringtoneType) {
      case 1:
        startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Used when the app may not write system settings. Confirming opens the system screen for that
   * setting for this package with request code 50, so onActivityResult can resume with the saved
   * type and index. Declining or cancelling clears them.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, final int item) {
    pendingRingtoneType = ringtoneType;
    pendingItemIndex = item;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_NEGATIVE:
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zalrerel.assala"));
              startActivityForResult(intent, 50);
              break;
            default:
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        }
    );
  }

  /**
   * True unless the telephony service reports no phone radio; a missing TelephonyManager counts as
   * having one. The ringtone menu entry and setting a ringtone both depend on this.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    // Before Android M (API 23) writing settings needs no runtime grant, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Displays a short toast message, reusing a single Toast instance.
   *
   * @param message message to display
   */
  private void showToast(String message) {
    // Null or empty messages show nothing.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Data specific to the current track may change while the service is running, so update the UI when necessary.
   *
   * @param trackStatus player state to reflect in the ui
   */
  private void updateTrackState(PlayerState trackStatus) {
    // Maps each broadcast player state onto the controls. Preparing shows the pause button and
    // resets the position, and Stopped resets the position and clears the title. Playing rebuilds
    // all controls through updateMediaControls, which also restarts the progress updater, and
    // Paused shows the play button and starts the time display blinking.
    switch (trackStatus) {
    case Preparing:
      if (audioService != null) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      updatePlayPauseButtons(true);
      stopTitleBlink();
      if (seekBar != null) {
        seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
      break;
    case Stopped:
      // onStop clears seekBar, so it is looked up again here before being reset.
      if (seekBar == null) {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
        seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
      updatePlayPauseButtons(false);
      stopTitleBlink();
      // The title is cleared only when it holds something other than the no_track text; a null
      // title or the no_track title is left as it is.
      if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
      } else {
        setTrackTitle("");
      }
      break;
    case Playing:
      updateMediaControls();

      updatePlayPauseButtons(true);
      stopTitleBlink();
      break;
    case Paused:
      updatePlayPauseButtons(false);
      if (titleBlinker != null) {
        titleBlinker.start();
      }
      break;
    default:
      break;
    }

    // Rows show each item's player state, so the whole list is redrawn after every state change.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Blinks the current time display while playback is paused.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each run flips the time view between visible and invisible; because titleVisible starts
      // false, the first run hides it.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });
  private boolean titleVisible = false;

  private void setTrackTitle(String txt) {
    // statusText keeps the text even when the view is missing, and other methods compare it with
    // the no_track string to tell whether a real title is shown.
    statusText = txt;

    if (titleView == null) {
      titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(txt);
    }
  }

  private void stopTitleBlink() {
    // Forces the time view back to visible, so stopping mid-blink never leaves it hidden.
    if ((titleBlinker != null) && (currentTimeView != null)) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTimeText(String txt) {

    // Looked up on first use; setTotalTimeText does the same for the total time view.
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(txt);
    }
  }

  private void setTotalTimeText(String txt) {

    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(txt);
    }
  }

  /**
   * Shows the play button or, when the current playlist is playing, the pause button.
   *
   * @param playing whether the audio service is playing
   */
  private void updatePlayPauseButtons(boolean playing) {
    // The pause button appears only when the service is playing and holds this activity's
    // playlist; while the service plays another playlist, the play button is shown even though
    // audio runs.
    boolean showPause = playing && isCurrentPlaylistPlaying();

    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The periodic runnable that updates the ui's playhead position. It stops rescheduling itself once playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs on the seek bar's message queue once a second. A position of -1 from the service is
      // shown as 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();

          if(pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          // Reposts itself only while the service is playing, so pausing or stopping ends the
          // loop; updateMediaControls posts it again when playback resumes.
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  // Synchronizes the cache service's item states with the playlist
  private CacheSyncTask cacheSyncTask;

  /**
   * Background task that synchronizes the cache items of the playlist with the stored files and the audio service's
   * playback state.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by startCacheSync before execute; the background work reads the activity's playlist and
     * service fields through it.
     */
    Audio575165 activity;

    @Override
    protected Object doInBackground(Object ... args) {
      // Returns true when any cache record or playing state changed, so onPostExecute knows to
      // redraw the list. Each loop stops early once the task is cancelled, which happens when
      // startCacheSync replaces it or when onStop runs.
      Playlist currentPlaylist = activity.playlist;
      boolean needsRefresh = false;

      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        boolean cachingEnabled = CacheSettings.keepFilesOnStorage();
        boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // When the service holds another playlist, rows are compared with an empty item rather
          // than the service's track, and the samePlaylist check below gives no row a playing
          // state.
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem nowPlayingItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int len = activity.playlist.size();
          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            AudioItem current = activity.playlist.getItem(i);
            if (current != null) {
              String uri = current.uri;

              boolean nowPlaying = current.isSameItem(nowPlayingItem);

              if(activity.cacheService.hasItem(uri)) {
                CacheItem item = activity.cacheService.getItem(uri);

                // A record marked downloaded is unmarked when caching is off or its file is gone.
                if (item.downloaded) {
                  boolean downloadedPresent = cachingEnabled && activity.isCachedFilePresent(item.filePath);
                  if (!downloadedPresent) {
                    activity.cacheService.setDownloaded(uri, false);
                    needsRefresh = true;
                  }
                } else {
                  // A record in the DOWNLOADED state without the downloaded flag gets the flag
                  // when its file exists, and falls back to NONE otherwise.
                  if (item.state == CacheState.DOWNLOADED) {
                    boolean downloadedPresent = cachingEnabled && activity.isCachedFilePresent(item.filePath);

                    if (downloadedPresent) {
                      activity.cacheService.setDownloaded(uri, true);
                    } else {
                      activity.cacheService.setStatus(uri, CacheState.NONE);
                    }

                    needsRefresh = true;
                  }
                }

                CacheState itemState = item.state;

                // A queued record starts downloading only with auto download on, and only for
                // downloadable items that are not live streams.
                if (autoDownloadEnabled && (itemState == CacheState.QUEUED)) {
                  if (current.isDownloadable() && !current.type.isLiveStream()) {
                    activity.cacheService.download(current.uri);
                  }
                } else {
                  // A row still marked playing or streaming is set to STOPPED when the service
                  // holds another playlist or has moved to another track.
                  if ((itemState == CacheState.PLAYING)
                      || (itemState == CacheState.STREAMING)) {
                    if (!samePlaylist || !nowPlaying) {
                      activity.cacheService.setStatus(uri, CacheState.STOPPED);
                      needsRefresh = true;
                    }
                  }
                }
              }

              // The service's current track takes its state from the service, even when it has no
              // cache record: STREAMING or PLAYING while playing, PAUSED when paused. A stopped
              // track is left unchanged.
              if (samePlaylist && nowPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                  }
                  needsRefresh = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  needsRefresh = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the downloaded files are checked
          int len = activity.playlist.size();
          for (int i = 0; (i < len) && !isCancelled(); ++i) {
            AudioItem current = activity.playlist.getItem(i);
            if (current != null) {
              String uri = current.uri;

              if (activity.cacheService.hasItem(uri)) {
                CacheItem item = activity.cacheService.getItem(uri);

                boolean needsUpdate = false;
                if (item.downloaded) {
                  boolean downloadedPresent = cachingEnabled && activity.isCachedFilePresent(item.filePath);
                  if (downloadedPresent) {
                    // A downloaded record whose file exists needs no change.
                    continue;
                  } else {
                    activity.cacheService.setDownloaded(uri, false);
                    needsUpdate = true;
                  }
                } else if (item.state == CacheState.DOWNLOADED) {
                  boolean downloadedPresent = cachingEnabled && activity.isCachedFilePresent(item.filePath);
                  if (downloadedPresent) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheState.NONE);
                  }
                  needsUpdate = true;
                }

                if (needsUpdate) {
                  needsRefresh = true;
                }
              }
            }
          }
        }
      }

      // Boxed so onPostExecute can read it back from the untyped result.
      return new Boolean(needsRefresh);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object output) {
      Boolean needsRefresh = (Boolean)output;

      // Nothing is redrawn after cancellation, which covers a task that was replaced before it
      // finished.
      if (!isCancelled() && needsRefresh && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Updates the seek bar, the time labels and the track title from the audio service.
   */
  private void updateMediaControls() {
    // Looked up every time because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // The controls are live only when the service holds this activity's playlist; otherwise the
      // bar is reset to the no-track state below.
      boolean useMediaControls = ((audioService != null) && ((isCurrentPlaylistPlaying())));
      if (useMediaControls) {
        seekBar.setEnabled(true);
        // The duration becomes the seek bar's maximum and progress values go to seekTo unchanged,
        // so the seek bar and the service use the same units.
        if(audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text is used only when no real title is shown, so a title or
          // error text already set by a broadcast is kept.
          if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int total = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

          if (audioService.isPlaying()) {
            // Starts the one-second updater while playing; it stops itself once playback stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar
            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onStopTrackingTouch(SeekBar arg0) {
              }

              @Override
              public void onStartTrackingTouch(SeekBar arg0) {
              }

              @Override
              public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                // fromUser filters out the setProgress calls made by the updater and by
                // broadcasts, so only dragging seeks. The service seeks only while it holds this
                // playlist, but the time label follows the thumb either way.
                if (fromUser && (audioService != null)) {
                  if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                  }
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            });

        // The service is called without a check because useMediaControls already requires it to be
        // non-null.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        // With no usable service the title shows the no_track text, which other methods check for.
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
   * Set when the refresh animation is requested before the options menu exists;
   * onCreateOptionsMenu starts the animation once refreshItem is available. It is saved across
   * rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh menu item is kept; onCreateOptionsMenu removes it otherwise.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist manager can expand the track list; when false, the list is built straight
   * from resources and no loading, saving or refreshing takes place.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track plays once both the playlist and the service are ready; a pending
   * AutoPlayTrack index takes precedence.
   */
  private boolean autoPlayFirst;
  private MenuItem refreshItem;

  private void startRefreshAnimation() {
    // Expanding the refresh item's action view shows its progress indicator; without the item, the
    // request is remembered for later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Fills the track info fields from the item and, when available, its stream status.
   */
  private void setTrackInfo(AudioItem item, StreamStatus status) {
    // Without a status (null or the empty status) only the item title is shown and the stream
    // section stays blank. With a status, the song title follows after a blank line: "Radio" with
    // song "Tune" gives "Radio", two line separators, then "Tune". The stream section then lists
    // online state, listeners, peak, maximum and bitrate, one per line.
    if ((status == null) || (status == StreamStatus.empty())) {
      trackTitle = item.title;
      trackShoutcast = "";
    } else {
      String lineEnd = System.getProperty("line.separator");
      trackTitle = ((status.getSongTitle().length() > 0) ? item.title + lineEnd + lineEnd + status.getSongTitle() : item.title);
      trackShoutcast = getString(((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
          + lineEnd
          + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
          + lineEnd
          + getString(R.string.metadata_peak_listeners, status.peakListeners)
          + lineEnd
          + getString(R.string.metadata_max_listeners, status.maxListeners)
          + lineEnd
          + getString(R.string.metadata_bitrate, status.bitrate);
    }

    // Artist, album and year are not known for these items, so values left from an earlier dialog
    // are cleared.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  private void showTrackInfo(final AudioItem item, final StreamStatus status) {
    // Clearing the task and the pending item first means onSaveInstanceState no longer saves a
    // fetch in progress.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // Dialog calls go through the main-thread handler; onPrepareDialog fills TRACK_INFO_DIALOG
      // from the fields set here.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);

          setTrackInfo(item, status);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewFailedUrl(item.uri);
        }

      });
    }
  }


  /**
   * True for a non-null url other than the last one whose stream status came back empty; the info
   * dialog uses it to skip a status query that already failed.
   */
  private boolean isNewFailedUrl(final String url) {
    return (url != null) && (!url.equals(lastFailedUrl));
  }

  private boolean isCurrentPlaylistPlaying() {
    // Despite its name, this is true whenever the service holds the same playlist, whether it is
    // playing, paused or stopped; callers combine it with isPlaying where the state matters.
    return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  private boolean isCachedFilePresent(String fileName) {
    // The cache service turns the stored name into a full path; a null or empty name never counts
    // as present.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Hands the new playlist to the audio service, keeping the current track when the service plays the same playlist.
   */
  private void syncServicePlaylist(Playlist newList) {
    // When the service's playlist has a different order from ours, a different playlist returns
    // without any hand-over. For the same playlist the service's index is kept while it still
    // points at the service's current item; otherwise that item is looked up in newList, first as
    // an item and then by uri. Example: a service index of -1 with the current track at 5 in
    // newList makes 5 the current index.
    if ((audioService != null) && (newList != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        if (!servicePlaylist.hasSameOrder(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newList)) {
            return;
          }
          int currentTrack = servicePlaylist.getCurrentIndex();
          if ((currentTrack == -1)
              || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack),
              audioService.getCurrentItem()))) {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              currentTrack = newList.indexOf(trackItem);
              if (currentTrack == -1) {
                currentTrack = newList.indexOf(trackItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }

          if (newList.isValidIndex(currentTrack)) {
            newList.setCurrentIndex(currentTrack);
          }
        }

        // The service's player state is carried into the new list before the swap, so rows show
        // the right playing state.
        newList.playerState = audioService.getPlayerState();
      }

      audioService.setPlaylist(newList);
      // startIndex is reset to 0 after the hand-over, as at every other setPlaylist call in this
      // class.
      audioService.startIndex = 0;
    }
  }

  /**
   * Keeps onStart from binding twice while a bind is still pending; onStop clears it after
   * unbinding, and playTrack sets it when it binds itself.
   */
  private boolean bindRequested = false;

  /**
   * Null until the connection delivers it and again after onDestroy, so every use must check it.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * These flags decide which context menu entries appear and whether share sits on the action bar;
   * each entry's flag is checked again when it is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;

  private AudioServiceReceiver audioServiceReceiver;


  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The service comes from the reference held by the binder; the code below checks
      // audioService for null before using it.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      updateMediaControls();

      if (audioService != null) {
        // Reopening the screen on a paused track resumes the blinking time display.
        if (isCurrentPlaylistPlaying()) {
          PlayerState state = audioService.getPlayerState();
          if (state == PlayerState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist currentServicePlaylist = audioService.getPlaylist();
          if ((currentServicePlaylist != null) && (currentServicePlaylist.size() != 0)) {
            // When both describe the same playlist, the service's object is adopted, so both sides
            // share one instance and its current index.
            if (playlist.isSamePlaylist(currentServicePlaylist)) {
              playlist = currentServicePlaylist;
              audioService.startIndex = 0;
              audioService.setResumePlayback(false);

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(currentServicePlaylist);
              }
            }
          } else {
            // A service without tracks is given this activity's playlist, with resume playback
            // off.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
          }

          // Launch requests are served once: an explicit AutoPlayTrack index wins over
          // autoPlayFirst, and both are cleared afterwards.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayFirst = false;
          } else if (autoPlayFirst) {
            playTrack(0);
            autoPlayFirst = false;
          }
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private static String getEventName() {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio575165_activity_title);
  }

  private void startSetRingtone(final int itemIndex, final int ringtoneType) {
    // Setting a sound requires mounted external storage. Live streams are refused, and so is a
    // ringtone on a device without phone service; each refusal, and each missing item or playlist,
    // is reported in a long toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          selectedItem = playlist.getItem(itemIndex);
        }

        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The service receives the item itself, the playlist folder and the RingtoneManager
              // type as extras.
              Intent service = new Intent(this, SetRingtoneService.class);
              service.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", selectedItem);
              service.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              service.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(service);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getSetRingtoneLabel(int ringtoneType) {
    // Every call site in this class passes one of the three RingtoneManager types; any other value
    // throws IllegalArgumentException.
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  private SetRingtoneReceiver ringtoneReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.zalrerel.assala.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private boolean cacheServiceBound;
  private AudioCacheService cacheService;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceBound = true;
      // The shared cache file is selected before this activity's own cache file is merged, and the
      // first sync starts only after both calls.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeCache("Audio575165_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingTask = null;
    }
  };

  private AudioCacheClient pendingTask;

  /**
   * Index from the launching intent's AutoPlayTrack extra, where -1 means none. onServiceConnected
   * or refreshList uses it once and then resets it.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when the activity retains state for a configuration change, and cleared in onPause.
   */
  private boolean configChanging;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private void loadPlaylist(long maxAgeMilliseconds) {
    // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    // PlaylistManagerReceiver expands the tracks after the latter. maxAgeMilliseconds goes to the
    // manager with the request.
    Intent service = new Intent("com.zalrerel.assala.Audio575165.PlaylistManager.action.LOAD", null, this, Audio575165_PlaylistManager.class);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575165_playlist.json");
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(service);
  }

  /**
   * Starts the playlist manager service that expands the playlist from the track resources and saves it afterwards.
   */
  private void expandPlaylist() {
    // Built with the application context. Only resource ids travel as extras, so the manager gets
    // the starting list through its static setCurrentPlaylist. It answers with PLAYLIST_EXPANDED
    // or ERROR, and both stop the refresh animation started here.
    Intent service = new Intent("com.zalrerel.assala.Audio575165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio575165_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio575165/playlist_1015795_869643_575165";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // The current shuffle and repeat modes are put into the built list, so the expanded list
    // starts with them.
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio575165_PlaylistManager.setCurrentPlaylist(builder.build());

    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575165_track_files);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575165_track_titles);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575165_track_descriptions);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575165_track_types);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575165_playlist.json");
    // The manager saves the expanded list itself, and the PLAYLIST_EXPANDED handler makes no
    // savePlaylist call.
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);
    startRefreshAnimation();
  }

  private void savePlaylist() {
    Intent service = new Intent("com.zalrerel.assala.Audio575165.PlaylistManager.action.SAVE", null, this, Audio575165_PlaylistManager.class);
    service.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", "Audio575165_playlist.json");
    // The playlist travels through the manager's static setter; only the file name goes in the
    // intent.
    Audio575165_PlaylistManager.setCurrentPlaylist(playlist);
    startService(service);
  }

  /**
   * Shows the playlist in the list, restores the saved list position and starts any pending auto play.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575165));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls to the first fully visible row stored by saveListPosition, or 0 when none was
      // stored.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // running session of this playlist is not restarted. Example: with the service paused on
        // this playlist and autoPlayTrack 3, nothing plays, but the request is still cleared.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returning here leaves autoPlayFirst untouched when there is nothing to play.
        if (!autoPlayFirst) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * Makes the given track current and asks the audio service to play it.
   */
  private void playTrack(int index) {
    // The index is set even when the play request is dropped below.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playing requires an adapter row at the index and a service; otherwise only the current index
    // has changed.
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setResumePlayback(false);

      // The play intent goes to the service's own class with the play action it names, carrying
      // the track index.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so that setTrackTitle looks the view up again.
      titleView = null;

      // When the service is not bound yet, the same intent is used to bind; onServiceConnected
      // then refreshes the controls, so returning here skips a refresh without a service.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updateMediaControls();
    }
  }

  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named file, while the list position and current track
    // go to the activity's own getPreferences file.
    return getSharedPreferences("com.zalrerel.assala.AudioActivity", MODE_PRIVATE);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }


  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  @Override
  protected boolean isParentReachable() {
    // The "material" argument is passed to the checker unchanged.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Content of the track info dialog, kept in fields so onSaveInstanceState can restore the dialog
   * after rotation.
   */
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * True while the info dialog should be showing; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  /**
   * The item whose info is being fetched; it is restored after rotation so that onPrepareDialog
   * restarts the fetch.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * The url whose stream status last came back empty, saved with the instance state under
   * "LastBad7Html".
   */
  volatile String lastFailedUrl;

  /**
   * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private final static int TRACK_INFO_DIALOG = 2;
  private final static int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Created on the thread that constructs the activity, the main thread, so posted runnables run
   * there.
   */
  private final Handler handler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    boolean restoreTrackInfo;

    setToolbarTitle(R.string.Audio575165_activity_title);

    // The controls come from a stub; NO_ID keeps the inflated view's own id, and a failed inflate
    // hides the stub.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(ViewStub.NO_ID);
      View controlsView;
      controlsView = controls.inflate();
      if (controlsView == null) {
        controls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton;

    prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton;

    nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain the recycler, which is used from here on without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the app name resource id hasn't been resolved yet.
    if(appNameResId == -1) {
      appNameResId = AppInfo.getAppNameResId(this);
    }

    // Restores the dialog state. A fetch in progress counts as track info to restore even when the
    // dialog was not showing, which also changes the load age chosen below.
    if (savedInstanceState != null) {
      restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoreTrackInfo;

      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        restoreTrackInfo = true;
      }

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoreTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // When the manager is idle, an expandable list is loaded from its saved file; otherwise the
    // list is built from the track arrays and shown at once. When the manager is busy its
    // broadcast will deliver the list, so only the flags and the refresh animation are restored
    // here.
    if (!Audio575165_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio575165_track_types, R.array.Audio575165_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day is 24*60*60*1000 = 86,400,000 ms; 0 is passed while info-dialog state is being
        // restored.
        loadPlaylist((!this.showingTrackInfo && !restoreTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio575165/playlist_1015795_869643_575165";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio575165_track_files, R.array.Audio575165_track_titles, R.array.Audio575165_track_descriptions, R.array.Audio575165_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();

        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio575165_track_types, R.array.Audio575165_track_files);
        // On a fresh start the flags are computed here; a restored state already carries them.
        needRefreshAction = playlistExpandable;
      }

      if (Audio575165_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys change the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the text color from the toolbar theme until the swatch
    // arrives.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case (TRACK_INFO_DIALOG): {
        // The view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        return (new android.support.v7.app.AlertDialog.Builder(this))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case (GETTING_TRACK_INFO_DIALOG): {
        // Cancelling this dialog cancels a running fetch and clears the pending item, so the fetch
        // is not restarted after rotation.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        return dialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // Each section (artist, album, year, stream status, description) shows its heading, divider
      // and text only for non-empty text and hides all three otherwise; an empty title shows the
      // track_has_no_title text.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackArtist != null) && (trackArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackArtist);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackAlbum);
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackYear != null) && (trackYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackYear);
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackDescription != null) && (trackDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll restore is posted so that it runs after the dialog has laid out the
            // description.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // Picks the info source by kind of item. Live streams query their stream status, assets are
      // read by AssetInfoTask from a file descriptor, and other items go to RemoteInfoTask by uri.
      // Each path that starts a fetch or opens the asset ends with TRACK_INFO_DIALOG replacing the
      // progress dialog.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewFailedUrl(trackItem.uri)) {
            pendingTrackItem = trackItem;
            // The status listener receives both success and failure; showTrackInfo then moves the
            // dialog work onto the main thread.
            StreamStatusTask statusTask = new StreamStatusTask(new StreamStatusTask.Listener() {
              @Override
              public void onStreamStatus(StreamStatus status) {
                if (status == StreamStatus.empty()) {
                  // No status (a failed fetch gives StreamStatus.empty()) records the url as failed,
                  // so reopening the dialog for it skips the query.
                  lastFailedUrl = trackItem.uri;
                }
                showTrackInfo(trackItem, status);
              }
            });
            trackInfoTask = statusTask;
            statusTask.execute(new String[]{trackItem.uri});
            return;
          }

          // A url that failed before shows the dialog with the item's own details only.
          showTrackInfo(trackItem, StreamStatus.empty());
          return;
        }

        pendingTrackItem = trackItem;
        // The fetched title is used when present and the item's title otherwise; the description
        // in this listener comes from the playlist item.
        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GETTING_TRACK_INFO_DIALOG);

                  trackTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : trackItem.title;
                  trackAlbum = info.album;
                  trackArtist = info.artist;
                  trackYear = info.year;
                  trackShoutcast = "";
                  trackDescription = trackItem.description;
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
        };

        if (trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetTask;
          try {
            String fileName = trackItem.uri;
            String folder = playlist != null ? playlist.folder : "Audio575165";
            // An asset in a folder is opened as folder/file, e.g. folder "audio" and file "a.mp3"
            // give "audio/a.mp3". An empty or null folder means the file name alone. Until the
            // list arrives, as after a rotation, the folder is that of its path.
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GETTING_TRACK_INFO_DIALOG);

                  setTrackInfo(trackItem, null);
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
          return;
        }

        RemoteInfoTask urlTask = new RemoteInfoTask(infoListener);
        trackInfoTask = urlTask;
        urlTask.execute(new String[]{trackItem.uri});
        return;
      }

      // Without a pending item there is nothing to fetch, so the progress dialog is only removed.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(GETTING_TRACK_INFO_DIALOG);
          }
        });
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change, before this instance is destroyed.
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info fetch and drops the service reference before the activity goes.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }


  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The group id names the action and the item id carries the row index, and
    // onContextItemSelected decodes both. Groups 6, 1, 2, 3 and 4 are track info, ringtone,
    // notification sound, alarm sound and share.
    if ((playlist != null) && (playlist.isValidIndex(index))) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs phone service.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }

      // The cache entries follow the row's cache record; the player entries follow its state.
      PlaylistAdapter.addCacheEntries(menu, index, item, cacheService);
      PlaylistAdapter.addPlayerEntries(menu, index, audioService, playlist);
    }
  }

  // Starts a CacheSyncTask in place of one still running, so that one runs at a time.
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }

    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    // The ids are compared in turn; views with any other id do nothing.
    int id = v.getId();
    if (id == R.id.play) {
      // Play hands over the playlist and starts its current track, or track 0 when there is no
      // playlist, with player type 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        sendIntent.putExtra(
            "com.zalrerel.assala.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        sendIntent.putExtra(
            "com.zalrerel.assala.extra.PLAYER_TYPE",
            0);
        startService(sendIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }

    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }

    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }

    } else if (id == R.id.prev) {
      // Prev and next move the service only when it holds this playlist; otherwise they call
      // previous or next on this list and redraw it, without playing.
      if (isCurrentPlaylistPlaying()) {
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
      if (isCurrentPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }

    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
      // and back to OFF, and each change is confirmed by a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    }
    else if (id == R.id.indicator_repeat) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row index; -1 marks an entry that is not tied to a row and goes to the
    // superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 6: {
        // onPrepareDialog fetches the info for the item stored here.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackItem = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;
      }

      // Each sound choice first needs permission to write system settings and then the storage
      // permission, and either step may go through a dialog before SetRingtoneService starts.
      case 1: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }

        break;
      }

      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }

        break;
      }

      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            handleStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }

        break;
      }

      case 4: {
        if (shareEnabled) {
          Intent sendIntent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareString = buildListeningText(audioItem);

              if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }

        break;
      }

      // Downloads the track and plays it when done. The play request is wrapped in an immutable
      // PendingIntent that carries the index, the playlist id, the manager prefix, an optional
      // title, and a second PendingIntent that reloads the saved playlist; each PendingIntent gets
      // its own request code from RequestCodes.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist list = playlist;
            String title = audioItem.title;

            Intent playIntent = new Intent("com.zalrerel.assala.audio.action.PLAY", null,
                this, AudioService.class);
            playIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
            if (list != null) {
              playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra(
                "com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
                Audio575165_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.zalrerel.assala.extra.TITLE", title);
            }

            Intent loadIntent = Audio575165_PlaylistManager.createLoadIntent(this,
                "Audio575165_playlist.json");
            playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                playIntent, PendingIntent.FLAG_IMMUTABLE);
            if (playPendingIntent != null) {
              // A bound cache service starts the download directly; otherwise a DOWNLOAD intent
              // carries the same autoplay request.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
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

      // Downloads without playing, for downloadable items that are not live streams.
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }

      case 13: {
        // Cancelling needs the bound cache service; without it nothing happens.
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      // Both entries play the chosen row.
      case 14:
      case 15: {
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case 16: {
        // Pause, like stop in the next case, acts only on the row that is current in the service's
        // playlist.
        if ((audioService != null) && (playlist != null)) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (samePlaylist && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      case 17: {
        if ((audioService != null) && (playlist != null)) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (samePlaylist && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      // Restarts the row from the beginning. The current row is sought to 0 in the service, the
      // stored progress for the row is reset in the cache either way, and the list is redrawn when
      // anything changed.
      case 18: {
        if ((audioService != null) && (playlist != null)) {
          boolean cacheModified = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
            }
            cacheModified = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
            cacheModified = true;
          }

          if (cacheModified) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: {
        // Deletes the cached file through a bound cache service, or through a DELETE intent
        // otherwise.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCache(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.zalrerel.assala.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
    // -1 means no swatch background, so the controls keep their background; the text color is
    // applied either way.
    if(backgroundColor != -1) {
      swatchColor = backgroundColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(swatchColor);
      }
    }

    applyThemeColors(swatchTextColor);
  }

  private void applyThemeColors(int textColor) {
    // -1 takes the text color from the toolbar theme; with no such theme, activeColor keeps its
    // earlier value. The inactive color is derived from the active one, and the shuffle and repeat
    // indicators start inactive until their update methods tint them again.
    if(textColor == -1) {
      int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if(theme != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        activeColor = textColor;
      }
    }
    else {
      activeColor = textColor;
    }
    inactiveColor = activeColor;
    int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if(theme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView title = (TextView) findViewById(R.id.track_title);
    if(title != null) {
      title.setTextColor(activeColor);

    }

    TextView timer = (TextView) findViewById(R.id.time_current);
    if(timer != null) {
      timer.setTextColor(activeColor);
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView total = (TextView) findViewById(R.id.time_total);
    if(total != null) {
      total.setTextColor(activeColor);

    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private void saveListPosition() {
    // The first fully visible row is stored, or 0 when none is, and commit writes synchronously.
    // The player state name and current index are stored with it when there is a playlist.
    if(layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }


  /**
   * Set in onCreate; refreshList and saveListPosition use layoutManager, and most other methods
   * use the recycler.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    switch (requestCode) {
      // 50 is the code used by requestWriteSettingsPermission. The grant is checked directly
      // rather than through resultCode, and the pending sound request continues to the storage
      // step only when both pending values are set.
      case 50:
        if(canWriteSettings()) {
          if(pendingRingtoneType != -1 && pendingItemIndex != -1) {
            handleStoragePermission(pendingRingtoneType, pendingItemIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 come from handleStoragePermission and name the sound type, and the
    // pending index picks the track. The pending values are cleared after every result, including
    // results passed to the superclass.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareAsAction the share item is forced onto the action bar with its icon; otherwise it
    // is removed.
    if (shareAsAction) {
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

    // refreshItem exists only once the menu is built, so a refresh animation requested earlier
    // starts here.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    int itemId = item.getItemId();
    // Refresh stores the list position first, then expands the playlist again from resources.
    if (itemId == R.id.refresh) {
      saveListPosition();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (itemId == R.id.share) {
      // Sharing prefers the service's loaded track: its now-playing text, unless that is the
      // no_track text, plus its shareable url. Without a loaded track, the playlist's current item
      // is formatted; when all of this is empty, the app name is shared.
      String message = "";
      if ((audioService != null) && (audioService.isTrackLoaded())) {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentTrack = audioService.getCurrentItem();
        if ((currentTrack != null) && (currentTrack.hasShareableUrl())) {
          if (message.length() > 0) {
            message += " ";
          }
          message += currentTrack.uri;
        }
      } else {
        if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          message = buildListeningText(playlist.getCurrentItem());
        }
      }

      if (message.length() == 0) {
        message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (itemId == R.id.repeat_mode_all) {
      // The repeat entries need a playlist; without one the item goes to the superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
    } else {
      handled = false;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs before the menu shows, so the checked entries follow the stored modes every time.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int itemToCheck = R.id.repeat_mode_off;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ONE_TRACK:
            itemToCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemToCheck = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem subMenuItem = subMenu.findItem(itemToCheck);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SEQUENTIAL tints the shuffle icon with the inactive color and SHUFFLE with the active one.
    int tintColor = activeColor;
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          tintColor = inactiveColor;
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;

        case SHUFFLE:
          tintColor = activeColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The last title text set. It is saved in the instance state and restored in onCreate.
   */
  private String statusText;

  /**
   * Retrieves the saved repeat mode, falling back to the playlist's or the audio service's mode.
   *
   * @return the repeat mode to use
   */
  private Playlist.RepeatMode getRepeatMode() {
    // The stored name defaults to OFF and must match a RepeatMode constant, since valueOf throws
    // for unknown names. The playlist's or the service's mode is used only when the preferences
    // file is unavailable.
    Playlist.RepeatMode repeat = null;

    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if(repeat == null) {
      if(playlist != null) {
        repeat = playlist.repeatMode;
      }
      else if(audioService != null) {
        repeat = audioService.getRepeatMode();
      }
      else {
        repeat = Playlist.RepeatMode.OFF;
      }
    }

    return repeat;
  }

  /**
   * Applies the repeat mode to the audio service and the playlist, updates its indicator and saves it.
   *
   * @param repeatMode the repeat mode to apply
   * @param toastText  optional message to show
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // The mode goes to the service, the playlist and the stored preference, which getRepeatMode
    // reads back.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    int tintColor = activeColor;
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      // OFF shows the plain icon dimmed, ONE_TRACK shows the single-track icon and ALL_TRACKS
      // shows the plain icon, both in the active color.
      switch (mode) {
        case OFF:
          tintColor = inactiveColor;
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;

        case ONE_TRACK:
          tintColor = activeColor;
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;

        case ALL_TRACKS:
          tintColor = activeColor;
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the shuffle mode to the playlist and the audio service's playlist, updates its indicator and saves it.
   *
   * @param mode      the shuffle mode to apply
   * @param toastText optional message to show
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    // Switching to shuffle reshuffles this list, and the service's list too unless it already has
    // the same order as ours. Switching back to SEQUENTIAL only changes the mode fields.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist != null) ? !(servicePlaylist.hasSameOrder(playlist)) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        // Stored under PLAYLIST_MODE, which getShuffleMode reads.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Retrieves the saved shuffle mode, falling back to the playlist's or the audio service's mode.
   *
   * @return the shuffle mode to use
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL and must match a
    // ShuffleMode constant.
    Playlist.ShuffleMode shuffle = null;

    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if(shuffle == null) {
      if(playlist != null) {
        shuffle = playlist.shuffleMode;
      }
      else if(audioService != null) {
        shuffle = audioService.getShuffleMode();
      }
      else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffle;
  }

  /**
   * Updates the player UI from the audio service's broadcasts while the current playlist is playing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored while the service holds another playlist, so that playlist's events
      // never touch this screen's controls.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra is a PlayerState name; after the controls are updated, the cache states
        // are synced again.
        String state = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
        intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
        updateTrackState(PlayerState.valueOf(state));
        startCacheSync();
      } else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int pos = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.format(pos));
        }
      } else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows the no_track text. When the service is stopped and a real title is
        // showing, the title is cleared instead of replaced.
        String nowPlayingText = intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped)) {
            if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.zalrerel.assala.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }

      }
    }
  }


  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playing stays true when the service holds this playlist or none at all, and turns false
        // with no service or with a different playlist. The check runs before the list is
        // replaced.
        boolean playing = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playing = false;
        }
        // The modes currently stored win over those in the loaded list.
        Playlist.RepeatMode oldRepeat = getRepeatMode();
        Playlist.ShuffleMode oldMode = getShuffleMode();

        Playlist newPlaylist = Audio575165_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is saved back through the manager.
          savePlaylist();

          // When the service held this playlist, it gets the new object, so both sides keep
          // sharing one instance.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateMediaControls();

          if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              PlayerState state = audioService.getPlayerState();
              if (state == PlayerState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      } else if ("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was loaded, so the tracks are expanded from resources, and that result
        // arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved and the media controls are
        // not refreshed, and afterwards the refresh animation stops.
        boolean playing = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playing = false;
        }
        Playlist.RepeatMode oldRepeat = getRepeatMode();
        Playlist.ShuffleMode oldMode = getShuffleMode();

        Playlist newPlaylist = Audio575165_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = oldRepeat;
          playlist.shuffleMode = oldMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();

      } else if ("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra is a PlaylistStatus name; only an expansion error changes the screen,
          // by stopping the refresh animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_SAVING:
            break;

          case ERROR_LOADING:
            break;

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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both services are bound together only when no bind is pending; the start intent carries
    // player type 0.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start and removed in onStop; all go through
    // the local broadcast manager, so only broadcasts sent inside the app reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
      filter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalrerel.assala.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalrerel.assala.Audio575165.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date when a service reference is still held from earlier.
    updateMediaControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On returning to the screen, an expandable list is refreshed through the manager: expanded
    // again when its last status was EXPANDED, and reloaded with a one-day maximum age when it was
    // SAVED.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio575165_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list position so refreshList can scroll back to it.
    saveListPosition();
    configChanging = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A pending fetch is saved so that onCreate and onPrepareDialog can restart it after rotation.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog view, so the dialog reopens at the same
    // place.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The list is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio575165_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled so it stops touching the activity once the services are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // When the audio service is bound, both services are unbound together and bindRequested is
    // cleared, so onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again, and the refresh animation
    // stops.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

}
