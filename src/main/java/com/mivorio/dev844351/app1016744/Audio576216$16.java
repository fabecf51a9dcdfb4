package com.mivorio.dev844351.app1016744;

final class Audio576216$16
  implements MetadataFetchTask.ResultListener
{
  final Audio576216 activity;
  final AudioItem item;

  Audio576216$16(Audio576216 paramAudio576216, AudioItem paramAudioItem)
  {
    this.activity = paramAudio576216;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamMetadata paramLoadResult)
  {
    this.activity.showTrackInfo(this.item, paramLoadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record paramString in lastHtml; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastHtml = paramString;
  }
}
