package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the support library's media router (mediarouter-v7 is served in no version): the
 * route categories a callback listens for.
 */
public final class MediaRouteSelector {
	private final List<String> mControlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		mControlCategories = Collections.unmodifiableList(controlCategories);
	}

	public static final class Builder {
		private final List<String> mControlCategories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			if (!mControlCategories.contains(category)) {
				mControlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(mControlCategories));
		}
	}
}
