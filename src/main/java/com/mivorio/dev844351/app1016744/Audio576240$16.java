package com.mivorio.dev844351.app1016744;

final
class Audio576240$16
implements MetadataFetchTask.ResultListener {

    final AudioItem item;
    final Audio576240 audio;

    Audio576240$16(
        Audio576240 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the item captured at construction along with the result.
     */
    @Override
    public final void onResult(StreamMetadata result) {
        audio.showTrackInfo(
            item,
            result);
    }

    /**
     * Only a bad page stores the stream URI. Other codes leave lastBadUri unchanged and show
     * nothing.
     */
    @Override
    public final void onError(
        String streamUri,
        int error)
    {
        // Keep the stream URI for a bad page.
        if (error == MetadataFetchTask.BAD_NUMBERS ||
            error == MetadataFetchTask.BAD_PAGE)
        {
            audio.lastBadUri = streamUri;
        }
    }

}
