package com.vc.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vc.app.App;

/**
 * Decodes the pictures the engine holds for peers.
 */
public class DecodeAvatarTask {
	/**
	 * The engine's picture for the peer scaled to width x height, or null when it holds none.
	 */
	public static Bitmap getAvatarByPeerId(String peerId, int width, int height, boolean exact) {
		byte[] data = App.getManagers().getAppLogic().getJniManager().StackGetPicture(peerId, exact);
		if (data == null || data.length == 0) {
			return null;
		}
		Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
		return picture == null ? null : Bitmap.createScaledBitmap(picture, width, height, true);
	}
}
