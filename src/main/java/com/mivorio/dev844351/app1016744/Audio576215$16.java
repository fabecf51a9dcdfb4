package com.mivorio.dev844351.app1016744;

final class Audio576215$16
  implements MetadataFetchTask.ResultListener
{
  final Audio576215 audio;
  final AudioItem item;

  Audio576215$16(Audio576215 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep the message; any other code leaves lastErrorHtml as it was.
    if ((code == -3) || (code == -1))
      this.audio.lastErrorHtml = message;
  }
}
