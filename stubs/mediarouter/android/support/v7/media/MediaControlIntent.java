package android.support.v7.media;

/**
 * Stand-in for the support library's media router (mediarouter-v7 is served in no version): the
 * route categories the call screen asks for.
 */
public final class MediaControlIntent {
	public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
	public static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";
	public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

	private MediaControlIntent() {
	}
}
