/*
 * Encodes a Bitmap as PNG bytes, recycling it after encoding when needRecycle is true.
 */
package org.cocos2dx.lua;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;

public class Util {

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, output);
		// Recycling happens only after compress has finished; the caller must not use the bitmap
		// again.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
