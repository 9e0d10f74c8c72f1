/*
 * Backs a list of voice packages for a robot, building each row from scratch on every getView out
 * of the adapter's shared fields. A tap on a row's use button records the package in installing
 * and sends a dnld_install_sound request over UDP. Preinstalled packages are requested by sid and
 * the rest by url and md5, and then a thread sends get_sound_progress every 500 ms. Each reply
 * goes to handleResponse, which posts work to the main thread that updates progress, ends the
 * install with a toast or marks the package in use. Previews run through the single player field,
 * the PreListen listeners and the downloader, and onPreviewDownloaded starts playback once a
 * fetched file matches the sid still awaited.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.briroto.xiaomi.NavMainActivity;
import de.briroto.xiaomi.R;

import java.io.File;
import java.net.DatagramSocket;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for the robot's voice packages. It keeps one install in installing, one preview
 * being fetched in previewSid, one preview playing in playingSid, and the package in use in
 * currentPackage. Every row is redrawn from these fields.
 */
public class VoicePackageAdapter extends BaseAdapter
{
  /**
   * Static, so one downloader thread is shared by all adapter instances; getDownloader replaces it
   * when it has stopped or was built for a different adapter.
   */
  public static VoicePackageDownloader downloader;
  static {
    String tag = "rockrobo.vacuum.v1:" + VoicePackageAdapter.class.getSimpleName();
  }
  public VoicePackage installing = null;
  public VoiceInfo voiceList;
  /**
   * -1 means no sid; bindPreListen compares previewSid and playingSid against each row's package
   * sid.
   */
  public int previewSid = -1;
  public int playingSid = -1;
  public LayoutInflater inflater;
  public final Context context;
  public VoicePackage currentPackage = null;
  /**
   * Install progress for the row in installing; handleResponse stores the robot's value as given,
   * and bindProgressBar clamps it when drawing.
   */
  public int progress;
  
  public VoicePackageAdapter(Context paramContext, Handler paramHandler, VoiceInfo paramVoiceInfo, LayoutInflater paramLayoutInflater)
  {
    this.context = paramContext;
    this.voiceList = paramVoiceInfo;
    this.inflater = paramLayoutInflater;
  }

  /**
   * These static accessors let the listener classes read and write adapter state; each setter
   * returns the value it stored.
   */
  public static MediaPlayer getPlayer(VoicePackageAdapter adapter) {
    return adapter.player;
  }

  public static MediaPlayer setPlayer(VoicePackageAdapter adapter, MediaPlayer player) {
    adapter.player = player;
    return player;
  }

  /**
   * Called by PreListenCompletionListener when a preview started from the play icon finishes.
   */
  public static void onPreviewFinished(VoicePackageAdapter adapter, VoicePackage pkg) {
    adapter.clearPreviewState(pkg);
  }

  public static int setPreviewSid(VoicePackageAdapter adapter, int sid) {
    adapter.previewSid = sid;
    return sid;
  }

  public static int setPlayingSid(VoicePackageAdapter adapter, int sid) {
    adapter.playingSid = sid;
    return sid;
  }

  public static Context getContext(VoicePackageAdapter adapter) {
    return adapter.context;
  }

  public static VoicePackage getInstallingPackage(VoicePackageAdapter adapter) {
    return adapter.installing;
  }

  public static VoicePackage setInstallingPackage(VoicePackageAdapter adapter, VoicePackage pkg) {
    adapter.installing = pkg;
    return pkg;
  }

  public static int setProgress(VoicePackageAdapter adapter, int value) {
    adapter.progress = value;
    return value;
  }

  public static void startInstallBySid(VoicePackageAdapter adapter, VoicePackage pkg) {
    adapter.installBySid(pkg);
  }

  public static void startInstallByUrl(VoicePackageAdapter adapter, VoicePackage pkg) {
    adapter.installByUrl(pkg);
  }

  public static boolean handleProgressResponse(VoicePackageAdapter adapter, PacketCodec.DecodedPacket decodedPacket) {
    return adapter.handleResponse(decodedPacket);
  }
  
  // Simplified Chinese has no suffix, so it uses the plain pre-listen directory.
  public static String localeSuffix(Locale locale) {
    // Matching uses Locale.equals, so language, country and variant must all agree: Locale.ENGLISH
    // has no country, so en_US yields null and the plain directory.
    return Locale.SIMPLIFIED_CHINESE.equals(locale) ? null : (Locale.TRADITIONAL_CHINESE.equals(locale) ? "zh_TW" : (Locale.ENGLISH.equals(locale) ? "en" : null));
  }

  /**
   * Styles the button for the package in use; no click listener is attached here.
   */
  public final void bindCurrentUse(CheckedTextView btn) {
    btn.setBackgroundResource(R.drawable.voice_pkg_current_use_btn_bg);
    btn.setText(R.string.voice_pkg_current_use);
    btn.setTextColor(this.context.getResources().getColor(R.color.voice_pkg_curr_use_btn_text));
  }

  /**
   * Packages are matched by sid, so a different VoicePackage object with the same sid as
   * currentPackage still gets the in-use style.
   */
  public final void bindItemButtons(VoicePackage pkg, View itemView) {
    showUseButton(itemView);
    CheckedTextView btnVal = itemView.findViewById(R.id.voice_pkg_use_btn);
    btnVal.setVisibility(View.VISIBLE);
    if ((this.currentPackage != null) && (this.currentPackage.getSid() == pkg.getSid()))
      bindCurrentUse(btnVal);
    else
      bindUseButton(pkg, btnVal);
  }

  /**
   * Spinner state while a preview is being fetched: the play and pause icons are both hidden.
   */
  public final void bindLoading(View itemView) {
    ImageView playIcon = itemView.findViewById(R.id.pre_listen_btn_play);
    ProgressBar playLoading = itemView.findViewById(R.id.pre_listen_btn_progress);
    itemView.findViewById(R.id.pre_listen_btn_pause).setVisibility(View.GONE);
    playLoading.setVisibility(View.VISIBLE);
    playIcon.setVisibility(View.GONE);
  }

  public final void bindPlayButton(VoicePackage pkg, View itemView) {
    ImageView playIcon = itemView.findViewById(R.id.pre_listen_btn_play);
    ProgressBar playLoading = itemView.findViewById(R.id.pre_listen_btn_progress);
    itemView.findViewById(R.id.pre_listen_btn_pause).setVisibility(View.GONE);
    playLoading.setVisibility(View.GONE);
    playIcon.setVisibility(View.VISIBLE);
    // A new listener capturing this row's package is attached on every bind.
    playIcon.setOnClickListener(new PreListenClickListener(this, pkg));
  }

  public final void bindPlaying(final VoicePackage pkg, View itemView) {
    ImageView playIcon = itemView.findViewById(R.id.pre_listen_btn_play);
    ImageView pauseIcon = itemView.findViewById(R.id.pre_listen_btn_pause);
    ProgressBar playLoading = itemView.findViewById(R.id.pre_listen_btn_progress);
    pauseIcon.setVisibility(View.VISIBLE);
    playLoading.setVisibility(View.GONE);
    playIcon.setVisibility(View.GONE);
    pauseIcon.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        // A preview that has already ended is left alone here, because its completion listener has
        // already cleared the state.
        if ((VoicePackageAdapter.this.player != null) && (VoicePackageAdapter.this.player.isPlaying()))
        {
          VoicePackageAdapter.this.player.stop();
          VoicePackageAdapter.this.clearPreviewState(pkg);
        }
      }
    });
  }

  /**
   * previewSid wins over playingSid. With previewSid 7 and playingSid 7 a row with sid 7 shows
   * loading; with previewSid -1 and playingSid 7 it shows pause; any other sid shows play.
   */
  public final void bindPreListen(VoicePackage pkg, View itemView) {
    if (this.previewSid == pkg.getSid())
      bindLoading(itemView);
    else if (this.playingSid != pkg.getSid())
      bindPlayButton(pkg, itemView);
    else
      bindPlaying(pkg, itemView);
  }

  /**
   * The use button is hidden while this row's install runs.
   */
  public final void bindProgressBar(View itemView) {
    ProgressBar progressBar = itemView.findViewById(R.id.voice_pkg_progress_bar);
    progressBar.setVisibility(View.VISIBLE);
    itemView.findViewById(R.id.voice_pkg_use_btn).setVisibility(View.GONE);
    // Keep the progress within 0..100
    if (this.progress < 0)
      this.progress = 0;
    else if (this.progress > 100)
      this.progress = 100;
    // Clamping writes back to the shared field, so a reported 120 is both shown and stored as 100,
    // and -5 becomes 0.
    progressBar.setProgress(this.progress);
  }

  /**
   * Falls back to the bundled resource when the package has no thumbnail bitmap.
   */
  public final void bindThumb(ImageView imageView, Bitmap thumb, int fallbackResId) {
    if (thumb != null)
      imageView.setImageBitmap(thumb);
    else
      imageView.setImageResource(fallbackResId);
  }

  public final void bindUseButton(final VoicePackage pkg, CheckedTextView btn) {
    // INVISIBLE, unlike GONE, keeps the button's space, so hidden rows keep the same layout as the
    // others.
    if (pkg.isUseButtonHidden()) {
      btn.setVisibility(View.INVISIBLE);
    } else {
      btn.setVisibility(View.VISIBLE);
      btn.setBackgroundResource(R.drawable.voice_pkg_use_btn_bg);
      btn.setText(R.string.voice_pkg_use_it);
      btn.setTextColor(this.context.getResources().getColor(R.color.voice_pkg_use_btn_text));
      btn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          // Only one install runs at a time: a tap while installing is set shows a toast and
          // changes nothing else.
          if (VoicePackageAdapter.this.getInstalling() != null) {
            Toast.makeText(VoicePackageAdapter.this.context, R.string.voice_pkg_download_in_progress, Toast.LENGTH_LONG).show();
            return;
          }
          if (pkg != null)
          {
            // Set before the request so the next redraw shows this row's progress bar in place of
            // its button.
            VoicePackageAdapter.this.installing = pkg;
            if (pkg.isPreinstalled())
            {
              // Preinstalled packages start the bar at 50 and are installed by sid; the others
              // start at 0 and are fetched by url.
              VoicePackageAdapter.this.progress = 50;
              VoicePackageAdapter.this.installBySid(pkg);
            }
            else
            {
              VoicePackageAdapter.this.progress = 0;
              VoicePackageAdapter.this.installByUrl(pkg);
            }
          }
          // Redraws once the request is handed off, or after a failed request has already reset
          // installing to null.
          VoicePackageAdapter.this.notifyDataSetChanged();
        }
      });
    }
  }

  /**
   * Precondition: pkg is not null. playingSid is cleared only if it still names this package, so a
   * preview started since then keeps playing state.
   */
  public final void clearPreviewState(VoicePackage pkg) {
    Message msg = new Message();
    msg.what = 19;
    msg.obj = Integer.valueOf(pkg.getSid());
    // Only the playingSid clear is guarded by sid; the lines after it release and drop the shared
    // player whichever package it was playing.
    this.clearPlayingIfMatch(pkg.getSid());
    if (this.player != null) this.player.release();
    this.player = null;
    this.notifyDataSetChanged();
  }

  public final View buildRow(int position) {
    int count = this.voiceList.getCount();
    View v = null;
    if (position <= count)
    {
      VoicePackage pkg = this.voiceList.getPackages().get(position);
      // A fresh row is inflated on every call and bound entirely from the adapter's fields, with
      // no state carried over from earlier rows.
      v = this.inflater.inflate(R.layout.list_item_voice_pkg_constraint, null);
      bindThumb(v.findViewById(R.id.image), pkg.getThumbnail(), R.mipmap.voice_pkg_default_thumb);
      ((TextView)v.findViewById(R.id.title)).setText(pkg.getTitle());
      ((TextView)v.findViewById(R.id.subtitle)).setText(pkg.getSubtitle());
      // Only the last row has its separator's layout params replaced by a RelativeLayout copy of
      // its current params.
      if (position == this.voiceList.getCount() - 1)
      {
        View localView = v.findViewById(R.id.voice_pkg_list_item_sep);
        localView.setLayoutParams(new RelativeLayout.LayoutParams(localView.getLayoutParams()));
      }
      this.bindPreListen(pkg, v);
      // The row shows either the install progress bar or the use button, chosen by a sid match
      // with installing.
      if ((this.installing != null) && (this.installing.getSid() == pkg.getSid())) {
        this.bindProgressBar(v);
      }
      else {
        this.bindItemButtons(pkg, v);
      }
    }
    return v;
  }

  public final void showUseButton(View paramView) {
    paramView.findViewById(R.id.voice_pkg_progress_bar).setVisibility(View.GONE);
    paramView.findViewById(R.id.voice_pkg_use_btn).setVisibility(View.VISIBLE);
  }

  
  public MediaPlayer player;

  /**
   * On success the package that was installing becomes the one in use; either way installing and
   * progress are reset so the row returns to its button.
   */
  public void finishInstall(boolean success)
  {
    if (success) {
      this.currentPackage = this.installing;
    }
    this.installing = null;
    this.progress = 0;
    notifyDataSetChanged();
  }

  /**
   * Failure path: it ends the install like finishInstall(false) and leaves currentPackage as it
   * was.
   */
  public void clearInstalling() {
    this.installing = null;
    this.progress = 0;
    this.notifyDataSetChanged();
  }

  public void setProgressValue(int paramInt) {
    this.progress = paramInt;
  }

  public void clearCurrentPackage() {
    this.currentPackage = null;
  }

  public void setPreviewSidValue(int paramInt) {
    this.previewSid = paramInt;
  }

  public void clearPlayingIfMatch(int sid) {
    // Guarded so that a completion for an older preview does not clear the sid of one started
    // since.
    if (this.playingSid == sid) {
      this.playingSid = -1;
    }
  }

  public void setList(VoiceInfo paramVoiceInfo)
  {
    this.voiceList = paramVoiceInfo;
    notifyDataSetChanged();
  }

  public int getCount()
  {
    VoiceInfo voiceinfo = this.voiceList;
    // A null list gives an empty list view rather than an exception.
    return voiceinfo != null ? voiceinfo.getCount() : 0;
    
  }

  public Object getItem(int paramInt)
  {

    return null;
  }

  public long getItemId(int paramInt)
  {
    return 0L;
  }

  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    return this.buildRow(paramInt);
  }

  public VoicePackage getInstalling() {
    return this.installing;
  }

  /**
   * Created when none runs, in the private directory named by getPreListenDirName. If construction
   * throws, the exception is swallowed and null can be returned.
   */
  public VoicePackageDownloader getDownloader()
  {
    try
    {
      // Rebuilds when no thread exists, the old one has stopped, or it belongs to another adapter;
      // in that last case the static field then points at this adapter's new thread.
      if (this.downloader == null || !this.downloader.isAlive() || this.downloader.adapter != this)
      {
        File localFile = this.context.getDir(getPreListenDirName(this.context), 0);
        this.downloader = new VoicePackageDownloader(this.context, null, new DownloadCacheDir(localFile), this.voiceList, this);
        this.downloader.start();
      }

      if (!this.downloader.isAlive())
        this.downloader.start();
    }
    catch (Exception e) {}

    return this.downloader;
  }

  public final boolean handleResponse(final PacketCodec.DecodedPacket decodedPacket)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable() {

      public void run() {
        try {
          // The payload bytes are decoded with the platform's default charset. They must hold a
          // result array whose first object has error, state and sid_in_progress. A missing key
          // throws JSONException, and the reply is then dropped.
          JSONObject jsonObject = new JSONObject(new String(decodedPacket.payload));
          jsonObject = jsonObject.getJSONArray("result").getJSONObject(0);

          final int error = jsonObject.getInt("error");
          int state = jsonObject.getInt("state");
          final int sidInProgress = jsonObject.getInt("sid_in_progress");
          // Any non-zero error ends the install: codes 2 and 13 have their own toasts, and every
          // other code gets the generic failure toast.
          if (error != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

              public void run() {
                switch (error) {
                default:
                  Toast.makeText(context, R.string.voice_pkg_install_failed, Toast.LENGTH_LONG).show();
                  break;
                case 2:
                  Toast.makeText(context, R.string.voice_pkg_install_download_fail, Toast.LENGTH_LONG).show();
                  break;
                case 13:
                  Toast.makeText(context, R.string.voice_pkg_install_disk_full, Toast.LENGTH_LONG).show();
                  break;
                }
                clearInstalling();
              }
            });

          } else {
            // State 0 acts only when sid_in_progress is 0 or less, state 1 updates the bar, and
            // state 3 finishes the install; any other state is ignored.
            switch (state) {
            case 0:
              if (sidInProgress <= 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  public void run() {
                    selectInstallingPackage(sidInProgress);
                    notifyDataSetChanged();
                  }
                });

              }
              return ;
            case 1:
              final int progress = jsonObject.getInt("progress");
              // Negative progress values are skipped, leaving the bar where it was.
              if (progress < 0) {
                return ;
              }
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  setProgressValue(progress);
                  notifyDataSetChanged();
                }
              });

              return ;
            case 3:
              // installing is read when the reply is handled; if no install is recorded, the
              // success toast and finishInstall are skipped.
              final VoicePackage installing = getInstalling();
              new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                  if (installing != null) {
                    Toast.makeText(context, installing.getName() + " " + context.getResources().getString(R.string.voice_pkg_install_ok), Toast.LENGTH_LONG).show();
                    finishInstall(true);
                  }
                }
              });

              return ;
            }
          }
        } catch (JSONException e) {}
      }
    });


    // The reply is handled later on the main thread, so this result says nothing about it; it is
    // false in every case.
    return false;
  }

  public void onPreviewDownloaded(final int sid)
  {
    // Ignores a download whose sid no longer matches previewSid, for example after a tap on
    // another package's play icon has replaced it.
    if (this.previewSid != sid) {
      return;
    }
    this.previewSid = -1;
    this.playingSid = sid;
    final VoicePackage pkg = this.voiceList.findBySid(sid);
    // A sid not found in the list, or a package with no preview file, undoes the playing mark just
    // set and redraws.
    if ((pkg == null) || (pkg.getPreviewFile() == null)) {
      this.clearPlayingIfMatch(sid);
      this.notifyDataSetChanged();
      return;
    }
    // The earlier player is released before a new one is created for the file.
    if (this.player != null) this.player.release();
    this.player = MediaPlayer.create(this.context, Uri.fromFile(pkg.getPreviewFile()));
    this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      public void onCompletion(MediaPlayer paramAnonymousMediaPlayer)
      {
        VoicePackageAdapter.this.clearPreviewState(pkg);
      }
    });
    try
    {
      this.player.start();
    }
    catch (Exception localException) {}
  }
  /**
   * Asks the robot to install a package it already has, by sid and default flag, then starts
   * polling. If the request can't be made or handed to the sender, the install ends with a toast.
   */
  public final void installBySid(VoicePackage voicepkg) {
    try {
      JSONObject paramsObj = new JSONObject();
      paramsObj.put("sid", voicepkg.getSid());
      paramsObj.put("default", voicepkg.getDefault());
      // sendPacketAsync gets a new DatagramSocket on each call; polling starts as soon as the send
      // call returns.
      RobotProtocol.sendPacketAsync(
          new DatagramSocket(), 
          NavMainActivity.currentRobot.getAddress(), 
          RobotProtocol.encodeRequestObject(
              NavMainActivity.currentRobot, "dnld_install_sound", paramsObj));
      this.startPolling();
    } catch (Exception localException2) {
      // Any exception, including a NullPointerException when no robot is current, ends the install
      // with a toast and resets installing.
      Toast.makeText(this.context, R.string.voice_pkg_install_failed, Toast.LENGTH_LONG).show();
      this.clearInstalling();
    }
  }

  /**
   * Asks the robot to download and install from url, checked against md5, then starts polling.
   * If the request can't be made or handed to the sender, the install ends with a toast.
   */
  public final void installByUrl(VoicePackage p)
  {
    try {
      JSONObject params = new JSONObject();
      params.put("url", p.getUrl());
      params.put("md5", p.getMd5());
      params.put("sid", p.getSid());
      RobotProtocol.sendPacketAsync(
          new DatagramSocket(), 
          NavMainActivity.currentRobot.getAddress(), 
          RobotProtocol.encodeRequestObject(
              NavMainActivity.currentRobot, "dnld_install_sound", params));
      this.startPolling();
    } catch (Exception localException2) {
      Toast.makeText(this.context, R.string.voice_pkg_install_failed, Toast.LENGTH_LONG).show();
      this.clearInstalling();
    }
  }

  // Polls the robot for the sound install progress every 500 ms.
  public final void startPolling()
  {
    try
    {
      // Each adapter has its own thread; the fragment ends it with its view.
      if (pollThread == null || !pollThread.isAlive())
      {
        // A new thread is built only when none is running, so repeated install taps share one
        // poller.
        pollThread = new Thread(new Runnable()
        {
          public void run() {
            while (true) {
              // Each round opens a new socket, sends get_sound_progress and waits for the reply
              // with the limit 2000. The reply is decoded with the current robot's token bytes.
              try (DatagramSocket socket = new DatagramSocket()) {
                socket.setReuseAddress(true);
                RobotProtocol.sendPacket(socket, NavMainActivity.currentRobot.getAddress(),
                    RobotProtocol.encodeRequest(NavMainActivity.currentRobot, "get_sound_progress", null));
                PacketCodec.DecodedPacket reply = PacketCodec.decode(
                    RobotProtocol.receivePacket(socket, 2000), 
                    NavMainActivity.currentRobot.getToken().getBytes());
                if (VoicePackageAdapter.this.handleResponse(reply)) {
                  return;
                }
              } catch (Exception localException1) {
                // Send, receive or decode failures are printed, and the loop goes on to the next
                // round.
                localException1.printStackTrace();
              }
              try {
                Thread.sleep(500L);
              } catch (InterruptedException localException2) {
                // An interrupt during the sleep ends the thread.
                return;
              }
            }
          }
        });
      }
      // Starts the thread only if it is not already running, so a live poller is never started
      // twice.
      if (!pollThread.isAlive())
      {
        pollThread.start();
      }
    } catch (Exception localException) {
    }
  }
  public Thread pollThread;

  public static String getPreListenDirName(Context context)
  {
    String localeSuffix = localeSuffix(context.getResources().getConfiguration().locale);
    // For example, an English locale gives pre_listen_.en, traditional Chinese gives
    // pre_listen_.zh_TW, and any other locale gives plain pre_listen_.
    return "pre_listen_" + (localeSuffix == null ? "" : new StringBuilder().append(".").append(localeSuffix).toString());
  }

  /**
   * Sets installing to whatever findBySid returns for the sid and makes sure polling is running; a
   * null list leaves both untouched.
   */
  public void selectInstallingPackage(int sid)
  {
    if (this.voiceList != null) {
      this.installing = this.voiceList.findBySid(sid);
      this.startPolling();
    }
  }

  /**
   * Marks the in-use package by sid without redrawing; rows change only at the next
   * notifyDataSetChanged.
   */
  public void selectCurrentPackage(int sid)
  {
    if (this.voiceList != null)
      this.currentPackage = this.voiceList.findBySid(sid);
  }
}
