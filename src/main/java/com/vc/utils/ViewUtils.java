package com.vc.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;

import com.vc.intent.ProximitySensorEvent;

import de.greenrobot.event.EventBus;

/**
 * Helpers for views.
 */
public class ViewUtils {
	/**
	 * An animation listener that needs only the callbacks it overrides.
	 */
	public static class AnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The proximity hint as a link: a tap turns proximity locking off for the call.
	 */
	public static SpannableString getClickableSpan(String text) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				EventBus.getDefault().post(new ProximitySensorEvent(false));
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
}
