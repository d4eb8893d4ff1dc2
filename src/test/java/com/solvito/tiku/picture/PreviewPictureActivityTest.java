/*
 * Robolectric tests of the picture preview screen, opened with a URL in the previewURL extra. The
 * first test writes a wide PNG and waits for the image to arrive. It then double-taps to zoom,
 * checks the matrix text, and taps outside the photo, expecting the screen to finish with its
 * transition animations. The second test opens a missing file and expects the screen to stay open.
 */
package com.solvito.tiku.picture;

import static com.solvito.tiku.Broadcasts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.twojian.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	@After
	public void tearDown() {
		// The image loader is a process-wide singleton, so destroying it lets the next test's
		// application initialise it again with its own context.
		ImageLoader.getInstance().destroy();
	}

	private static ActivityController<PreviewPictureActivity> preview(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class)
				.putExtra("previewURL", url);
		// setup drives the activity to resumed and visible, so its views have sizes for the taps.
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
	}

	private static void tap(View view, float x, float y, long at) {
		view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up 50 ms apart at one point make one tap; two such taps 100 ms apart make
		// a double tap.
		view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void loadsZoomsAndClosesOnTapOutsideThePhoto() throws Exception {
		File wide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
		// At 200 by 20, the picture fitted to the view's width leaves empty space above and below
		// it, where the later tap at (1, 1) lands.
		ImageIO.write(new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB), "png", wide);
		ActivityController<PreviewPictureActivity> controller = preview("file://" + wide.getPath());
		// The application's onCreate has already set up the shared loader by the time the screen
		// exists.
		assertTrue(ExamApplication.imageLoader.isInited());
		PreviewPictureActivity activity = controller.get();
		ImageView photo = activity.findViewById(R.id.iv_photo);
		// The attacher takes the view over with a matrix once the image is in.
		idleUntil(() -> photo.getScaleType() == ImageView.ScaleType.MATRIX);

		long now = SystemClock.uptimeMillis();
		tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, now);
		tap(photo, photo.getWidth() / 2f, photo.getHeight() / 2f, now + 100);
		// One second of looper time lets the zoom finish and tv_current_matrix receive the
		// displayed rectangle, whose text begins as RectF's toString does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		assertTrue(matrix.getText().toString().startsWith("RectF("));

		// A new intent with no extras must not close the screen.
		controller.newIntent(new Intent());
		assertFalse(activity.isFinishing());
		tap(photo, 1, 1, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
		// Finishing is expected to override the transition with these two animations.
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
		// Drives the screen through to destroy, so the image loader's tasks for it end before the
		// next test.
		controller.pause().stop().destroy();
	}

	@Test
	public void imageThatCannotLoadLeavesTheScreenOpenAndDestroyable() throws Exception {
		ActivityController<PreviewPictureActivity> controller = preview("file:///no/such/picture.png");
		// Loading runs off the main thread; the sleep gives it time to fail before the looper
		// delivers the outcome.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView photo = controller.get().findViewById(R.id.iv_photo);
		// With no image, the attacher never switches the view to a matrix.
		assertNotEquals(ImageView.ScaleType.MATRIX, photo.getScaleType());
		assertFalse(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}
}
