// Stand-in for WeChat's SDK (com.tencent.mm.sdk), which no registry serves; see README.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		imageData = out.toByteArray();
	}
}
