package android.support.v7.media;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the support library's media router (mediarouter-v7 is served in no version). It
 * keeps the callbacks added with their selectors; it knows no routes, so it calls none of them.
 */
public final class MediaRouter {
	private static MediaRouter sInstance;

	private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();

	private MediaRouter() {
	}

	public static synchronized MediaRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback) {
		mCallbacks.put(callback, selector);
	}

	public void removeCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * A route media can be sent to.
	 */
	public static class RouteInfo {
	}

	/**
	 * What a caller hears of routes; every method does nothing unless overridden.
	 */
	public abstract static class Callback {
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {
		}

		public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
		}
	}
}
