/*
 * Checks the call screen at a 360x640 dp xhdpi size: that its texts are dark enough to read, and
 * that in a conference the grid buttons lie inside the window, are wide enough, and the hang-up
 * button stays clear of the self view.
 */
package com.vc.gui.activities;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.vc.testing.CallRun;
import com.vc.testing.EngineRecorder;
import com.vc.videochat.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.vc.testing.CallRun.engine;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The call screen on a 720x1280 phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class, qualifiers = "w360dp-h640dp-xhdpi")
public class LayoutTest {
	private final CallRun run = new CallRun();

	@After
	public void close() {
		run.close();
	}

	/**
	 * Dark means the sum of red, green and blue is under 384, an average channel under 128; for
	 * example 0x333333 gives 51 × 3 = 153 and passes. The hex string is the failure message.
	 */
	private static void assertDark(int color) {
		assertTrue(Integer.toHexString(color), Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 128);
	}

	/**
	 * Window coordinates are used so that the rects of views in different parents can be compared
	 * with each other.
	 */
	private static Rect place(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/**
	 * The call screen is light: its texts are dark.
	 */
	@Test
	public void textsCanBeReadOnTheLightScreen() {
		Call call = run.incoming("alice", false);
		assertDark(((TextView) call.findViewById(R.id.tv_action_bar_title)).getCurrentTextColor());
		assertDark(((TextView) call.findViewById(R.id.conferenceStartText)).getCurrentTextColor());
		// The proximity message is checked through its link color rather than its current text
		// color.
		assertDark(((TextView) call.findViewById(R.id.proximityMessage)).getLinkTextColors().getDefaultColor());
	}

	@Test
	public void conferenceButtonsAreOnScreenAndUncovered() {
		Call call = run.incoming("alice", false);
		call.acceptClick();
		engine().OnConferenceCreated(0);
		engine().OnConferenceUsersClicked(true);
		CallRun.idle();
		// Rect.intersects uses strict comparisons, so the two views may touch edge to edge without
		// failing.
		assertFalse(Rect.intersects(place(call.findViewById(R.id.btn_hangup)), place(call.findViewById(R.id.vg_camera))));

		Rect screen = place(call.getWindow().getDecorView());
		// 48 dp converted to pixels; at xhdpi the density is 2, so the minimum is 96 px.
		int minWidth = Math.round(48 * call.getResources().getDisplayMetrics().density);
		for (int id : new int[]{R.id.btn_grid_left, R.id.btn_grid_right, R.id.btn_grid_top, R.id.btn_grid_bottom,
				R.id.btn_grid_refresh, R.id.btn_grid_add_user}) {
			Rect button = place(call.findViewById(id));
			// Each button must lie fully inside the decor view and meet the minimum width; its
			// rect is printed if it fails.
			assertTrue(button.toShortString(), screen.contains(button) && button.width() >= minWidth);
		}
	}
}
