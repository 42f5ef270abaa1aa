package com.vc.gui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.vc.app.App;
import com.vc.hwlib.video.Camera1APIPreviewHolder;
import com.vc.hwlib.video.CameraPreviewParameters;
import com.vc.hwlib.video.VideoSize;

/**
 * The call's self-view: it owns the TextureView the camera's preview is drawn on, and gives the
 * selected camera manager its preview holder once the surface is ready.
 */
public class CameraView14 extends FrameLayout implements Camera1APIPreviewHolder<SurfaceTexture>, TextureView.SurfaceTextureListener {
	private final TextureView mTextureView;

	public CameraView14(Context context) {
		this(context, null);
	}

	public CameraView14(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextureView = new TextureView(context);
		mTextureView.setSurfaceTextureListener(this);
		addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public TextureView getTextureView() {
		return mTextureView;
	}

	/**
	 * Gives the selected camera manager this view as its preview holder when the surface is ready;
	 * otherwise that happens when the surface becomes available.
	 */
	public void initPreviewHolder() {
		if (mTextureView.isAvailable()) {
			App.getManagers().getHardware().getVideo().getCameraManager().commandPrepareCamera(this);
		}
	}

	@Override
	public SurfaceTexture getPreviewTexture() {
		return mTextureView.getSurfaceTexture();
	}

	@Override
	public boolean isUsable(VideoSize size) {
		return mTextureView.isAvailable() && size.width > 0 && size.height > 0;
	}

	/**
	 * Scales the texture, on the view's thread, so that the camera's image fills the view without
	 * being stretched.
	 */
	@Override
	public void updateAspectRatio() {
		post(() -> {
			Object parameters = App.getManagers().getHardware().getVideo().getCameraManager().getCameraPreviewParameters();
			int width = getWidth();
			int height = getHeight();
			if (!(parameters instanceof CameraPreviewParameters) || !((CameraPreviewParameters) parameters).isValid()
					|| width == 0 || height == 0) {
				return;
			}
			VideoSize size = ((CameraPreviewParameters) parameters).cameraImageSize;
			// The preview is turned upright on the screen, so its long side follows the view's.
			float imageRatio = height > width ? (float) size.height / size.width : (float) size.width / size.height;
			float viewRatio = (float) width / height;
			Matrix matrix = new Matrix();
			if (imageRatio > viewRatio) {
				matrix.setScale(imageRatio / viewRatio, 1f, width / 2f, height / 2f);
			} else {
				matrix.setScale(1f, viewRatio / imageRatio, width / 2f, height / 2f);
			}
			mTextureView.setTransform(matrix);
		});
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		initPreviewHolder();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
