/*
 * Checks that an AnimatedImageView runs its drawable animations only while it is attached, visible
 * and in a focused window. It also checks that they stop when the view is hidden or the window
 * loses focus.
 */
package valrarix.photospherewp_free;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnimatedImageViewTest {

	@Test
	public void runsItsAnimationOnlyWhileShownInAFocusedWindow() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		AnimatedImageView view = new AnimatedImageView(controller.get());
		view.setBackgroundResource(R.drawable.thumb_loading);
		AnimationDrawable loading = (AnimationDrawable) view.getBackground();
		// The animation is not running yet because the view is not attached to a window.
		assertFalse(loading.isRunning());

		controller.get().setContentView(view);
		// Idling the main looper lets the attach finish before focus is given.
		shadowOf(Looper.getMainLooper()).idle();
		controller.windowFocusChanged(true);
		view.setImageResource(R.drawable.thumb_loading);
		assertTrue(loading.isRunning());
		// Both the background and the image, which is set after focus, are running.
		assertTrue(((AnimationDrawable) view.getDrawable()).isRunning());

		view.setVisibility(View.INVISIBLE);
		assertFalse(loading.isRunning());
		view.setVisibility(View.VISIBLE);
		assertTrue(loading.isRunning());

		controller.windowFocusChanged(false);
		assertFalse(loading.isRunning());
	}
}
