package com.mivorio.dev844351.app1016744;

final class Audio576209$16
  implements MetadataFetchTask.ResultListener
{
  final Audio576209 audio;
  final AudioItem item;

  Audio576209$16(Audio576209 audio, AudioItem item)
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
  public final void onError(String streamUri, int code)
  {
    // Only a bad page keeps the stream URI; any other code leaves lastBadUri as it was.
    if ((code == MetadataFetchTask.BAD_NUMBERS) || (code == MetadataFetchTask.BAD_PAGE))
      this.audio.lastBadUri = streamUri;
  }
}
