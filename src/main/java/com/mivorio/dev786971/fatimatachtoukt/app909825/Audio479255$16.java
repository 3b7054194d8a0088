package com.mivorio.dev786971.fatimatachtoukt.app909825;

/**
 * Routes the fetch outcome for one item back to the activity.
 */
final class Audio479255$16 implements ItemFetcher.ResultListener {
    final Audio479255 activity;
    final AudioItem item;

    Audio479255$16(Audio479255 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        // if we got a result, call the method to process it
        activity.songInfoActi(item, result);
    }

    /**
     * Only statuses -3 and -1 store the message. Any other status leaves metadataErrorMessage
     * unchanged.
     */
    @Override
    public final void onError(String resultMessage, int resultStatus) {
        // if the result was negative, record the result message for display
        // later
        if ((resultStatus == -3) || (resultStatus == -1))
            activity.metadataErrorMessage = resultMessage;
    }
}
