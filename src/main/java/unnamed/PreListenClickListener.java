/*
 * Handles a tap on a row's play icon by stopping and releasing a preview already playing in the
 * adapter's shared player. It then either plays this package's local preview file at once or asks
 * the adapter's downloader to fetch it first. The adapter's playingSid and previewSid record which
 * of the two is happening, and rows read them when redrawn. PreListenCompletionListener resets
 * them when playback ends.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

public class PreListenClickListener implements View.OnClickListener
{
  public final VoicePackageAdapter adapter;
  public final VoicePackage voicePackage;

  public PreListenClickListener(VoicePackageAdapter paramVoicePackageAdapter, VoicePackage paramVoicePackage)
  {
    this.adapter = paramVoicePackageAdapter;
    this.voicePackage = paramVoicePackage;
  }

  public void onClick(View paramView)
  {
    if ((VoicePackageAdapter.getPlayer(this.adapter) != null) && (VoicePackageAdapter.getPlayer(this.adapter).isPlaying()))
    {
      VoicePackageAdapter.getPlayer(this.adapter).stop();
      VoicePackageAdapter.getPlayer(this.adapter).release();
      VoicePackageAdapter.setPlayer(this.adapter, null);
    }
    if (this.voicePackage == null)
      return;
    if (this.voicePackage.getPreviewFile() != null)
    {
      // Clearing previewSid and setting playingSid makes bindPreListen show the pause icon for
      // this sid rather than the spinner.
      VoicePackageAdapter.setPreviewSid(this.adapter, -1);
      VoicePackageAdapter.setPlayingSid(this.adapter, this.voicePackage.getSid());
      VoicePackageAdapter.setPlayer(this.adapter, MediaPlayer.create(VoicePackageAdapter.getContext(this.adapter), Uri.fromFile(this.voicePackage.getPreviewFile())));
      VoicePackageAdapter.getPlayer(this.adapter).setOnCompletionListener(new PreListenCompletionListener(this));
      try
      {
        VoicePackageAdapter.getPlayer(this.adapter).start();
      }
      catch (Exception localException) {}
    }
    else
    {
      // While previewSid holds this sid the row shows the spinner; onPreviewDownloaded starts
      // playback only if previewSid still matches.
      this.adapter.setPreviewSidValue(this.voicePackage.getSid());
      this.adapter.getDownloader().requestPreview(this.voicePackage);
      VoicePackageAdapter.setPlayingSid(this.adapter, -1);
    }
    this.adapter.notifyDataSetChanged();
  }
}
