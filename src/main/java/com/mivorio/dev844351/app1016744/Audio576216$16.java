package com.mivorio.dev844351.app1016744;

final class Audio576216$16
  implements MetadataFetchTask.ResultListener
{
  final Audio576216 activity;
  final AudioItem item;

  Audio576216$16(Audio576216 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String streamUri, int code)
  {
    // Only a bad page records the stream URI in lastBadUri; any other error code is ignored.
    if ((code == MetadataFetchTask.BAD_NUMBERS) || (code == MetadataFetchTask.BAD_PAGE))
      this.activity.lastBadUri = streamUri;
  }
}
