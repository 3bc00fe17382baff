/*
 * Runs a RendererThread with a RecordingRenderer on real threads and checks when it draws: only
 * while resumed and holding a surface with a size. It also checks that one context is kept across
 * surface changes, that a lost context is recreated, and that finish destroys the renderer. Frames
 * arrive asynchronously, so the tests poll with await.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static valrarix._engine30.RecordingRenderer.await;

import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.StandInEGL;

@RunWith(RobolectricTestRunner.class)
public class RendererThreadTest {

	/**
	 * Wraps the holder of a new SurfaceView and gives it the size the thread will report to the
	 * renderer.
	 */
	private static EGLUtil.EGLSurfaceHolder surface(int width, int height) {
		EGLUtil.EGLSurfaceHolder holder = new EGLUtil.EGLSurfaceHolder(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
		holder.setSize(width, height);
		return holder;
	}

	private static void assertStopped(final RecordingRenderer renderer) throws Exception {
		int frames = renderer.frames;
		// An unchanged frame count after 100 ms means the thread is not drawing. Callers first
		// wait for WAITING so that a frame already in progress cannot be counted.
		Thread.sleep(100);
		assertEquals(frames, renderer.frames);
	}

	@Test
	public void drawsWhileResumedOnTheCurrentSurfaceAndRecreatesALostContext() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		final RecordingRenderer renderer = new RecordingRenderer();
		final RendererThread thread = new RendererThread(renderer);
		thread.start();
		thread.onSurfaceCurrent(surface(640, 480));
		thread.onResume();
		await(() -> renderer.frames > 2);
		assertEquals(1, renderer.contexts);
		assertEquals(480, renderer.surfaceHeight());

		thread.onPause();
		await(() -> thread.getState() == Thread.State.WAITING);
		assertStopped(renderer);
		final int frames = renderer.frames, resumes = renderer.resumes;
		thread.onResume();
		await(() -> renderer.frames > frames && renderer.resumes == resumes + 1);

		// another surface keeps the context and gives its size
		EGLUtil.EGLSurfaceHolder other = surface(300, 200);
		thread.onSurfaceCurrent(other);
		await(() -> renderer.surfaceWidth() == 300);
		assertEquals(1, renderer.contexts);

		// without a surface nothing is drawn, though the destroyed one still has a size
		thread.onSurfaceDestroyed(other);
		assertStopped(renderer);
		thread.onSurfaceCurrent(surface(100, 100));
		await(() -> renderer.surfaceWidth() == 100 && renderer.frames > frames + 5);

		((StandInEGL) EGLContext.getEGL()).loseContextOnNextSwap();
		// The next swap drops the context, and the thread then builds a second one and calls
		// onContextChanged again.
		await(() -> renderer.contexts == 2);

		// finishing while paused destroys the renderer with its context
		thread.onPause();
		await(() -> thread.getState() == Thread.State.WAITING);
		thread.finish();
		// finish returns only once the thread has ended, so isAlive is already false here.
		assertFalse(thread.isAlive());
		assertEquals(1, renderer.destroys);
	}

	@Test
	public void aPendingSurfaceThatIsRejectedOrDestroyedLeavesTheCurrentOneShowing() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		final RecordingRenderer renderer = new RecordingRenderer();
		final RendererThread thread = new RendererThread(renderer);
		final StandInEGL egl = (StandInEGL) EGLContext.getEGL();
		thread.start();
		thread.onSurfaceCurrent(surface(640, 480));
		thread.onResume();
		await(() -> renderer.frames > 2);

		// a surface without a size is not taken, and frames still reach the current one
		thread.onSurfaceCurrent(surface(0, 0));
		// Counting swaps rather than frames shows that the frames still reach a surface.
		final int swaps = egl.swaps;
		await(() -> egl.swaps > swaps + 2);

		// one destroyed before the thread took it is never taken
		thread.onPause();
		EGLUtil.EGLSurfaceHolder gone = surface(300, 200);
		thread.onSurfaceCurrent(gone);
		thread.onSurfaceDestroyed(gone);
		final int frames = renderer.frames;
		thread.onResume();
		await(() -> renderer.frames > frames + 2);
		// Width 640 shows the first surface is still the current one after resume.
		assertEquals(640, renderer.surfaceWidth());

		thread.onPause();
		await(() -> thread.getState() == Thread.State.WAITING);
		thread.finish();
	}
}
