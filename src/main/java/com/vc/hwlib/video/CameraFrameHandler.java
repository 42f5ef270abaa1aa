package com.vc.hwlib.video;

import android.media.Image;

import com.vc.app.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Camera API 2 frames: each YUV_420_888 image goes to the engine on one of the handler's workers,
 * and is closed there.
 */
public class CameraFrameHandler {
	private ThreadPoolExecutor mExecutor;
	private Semaphore mFreePlaces;

	private static class SingletonHolder {
		static final CameraFrameHandler INSTANCE = new CameraFrameHandler();
	}

	public static CameraFrameHandler getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Starts the workers. The handler holds at most capacity images at once, so that the image
	 * reader keeps the rest of its images for the camera.
	 */
	public synchronized void execute(int workers, int capacity) {
		if (mExecutor == null) {
			mExecutor = new ThreadPoolExecutor(workers, workers, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		mFreePlaces = new Semaphore(capacity);
	}

	/**
	 * Takes the image for the engine; false when the handler is not started or full, and the
	 * caller then closes the image.
	 */
	public boolean writeFrame(Image image, int rotation, int cameraIndex) {
		ThreadPoolExecutor executor;
		Semaphore freePlaces;
		synchronized (this) {
			executor = mExecutor;
			freePlaces = mFreePlaces;
		}
		if (executor == null || !freePlaces.tryAcquire()) {
			return false;
		}
		executor.execute(new FrameTask(image, rotation, cameraIndex, freePlaces));
		return true;
	}

	/**
	 * Drops the images still waiting for a worker.
	 */
	public void clearQueue() {
		ThreadPoolExecutor executor;
		synchronized (this) {
			executor = mExecutor;
		}
		if (executor != null) {
			List<Runnable> dropped = new ArrayList<>();
			executor.getQueue().drainTo(dropped);
			for (Runnable task : dropped) {
				((FrameTask) task).release();
			}
		}
	}

	private static class FrameTask implements Runnable {
		private final Image mImage;
		private final int mRotation;
		private final int mCameraIndex;
		private final Semaphore mFreePlaces;

		FrameTask(Image image, int rotation, int cameraIndex, Semaphore freePlaces) {
			mImage = image;
			mRotation = rotation;
			mCameraIndex = cameraIndex;
			mFreePlaces = freePlaces;
		}

		@Override
		public void run() {
			try {
				Image.Plane[] planes = mImage.getPlanes();
				App.getManagers().getAppLogic().getJniManager().OnVideoRecordReady21_YUV_420_888(
						planes[0].getBuffer(), planes[0].getPixelStride(), planes[0].getRowStride(),
						planes[1].getBuffer(), planes[1].getPixelStride(), planes[1].getRowStride(),
						planes[2].getBuffer(), planes[2].getPixelStride(), planes[2].getRowStride(),
						mImage.getWidth(), mImage.getHeight(), mImage.getFormat(), mRotation, mCameraIndex);
			} catch (IllegalStateException e) {
				// The reader closed the image when its session ended.
			} finally {
				release();
			}
		}

		void release() {
			mImage.close();
			mFreePlaces.release();
		}
	}
}
