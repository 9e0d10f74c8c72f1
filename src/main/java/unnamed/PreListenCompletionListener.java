/*
 * Reacts to the end of a preview started by PreListenClickListener by passing that listener's
 * adapter and package to VoicePackageAdapter.onPreviewFinished.
 */
package unnamed;

import android.media.MediaPlayer;

public class PreListenCompletionListener implements MediaPlayer.OnCompletionListener
{
  public final PreListenClickListener clickListener;

  public PreListenCompletionListener(PreListenClickListener paramPreListenClickListener)
  {
    this.clickListener = paramPreListenClickListener;
  }

  public void onCompletion(MediaPlayer paramMediaPlayer)
  {
    VoicePackageAdapter.onPreviewFinished(this.clickListener.adapter, this.clickListener.voicePackage);
  }
}
