package com.vc.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vc.app.App;
import com.vc.videochat.R;

/**
 * A peer's picture as the engine has it, or a placeholder when it has none.
 */
public class AvatarView extends ImageView {
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * exact asks the engine for this id's own picture only.
	 */
	public void setPeerId(String peerId, boolean exact) {
		byte[] data = peerId == null ? null
				: App.getManagers().getAppLogic().getJniManager().StackGetPicture(peerId, exact);
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			setImageResource(R.drawable.tc_ic_avatar_placeholder);
		}
	}
}
