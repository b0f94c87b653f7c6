/*
 * Copies the GL framebuffer into a direct buffer, flips and repacks it as ARGB ints, and writes a
 * PNG to the file given at construction. takeGLScreenShot must run on the thread whose GL context
 * is current.
 */
package com.selvolix.gamejs.ui;

import android.graphics.Bitmap;

import com.selvolix.gamejs.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads one frame from GL and saves it as a PNG file.
 */
public class ScreenShotter {
	private static final String TAG = "ScreenShotter";
	private final int mWidth;
	private final int mHeight;
	private final File mFile;

	public ScreenShotter(int width, int height, File file) {
		mWidth = width;
		mHeight = height;
		mFile = file;
	}

	public void takeGLScreenShot(GL10 gl) {
		// Four bytes per pixel; e.g. 640 by 480 needs 1,228,800 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[mWidth * mHeight];
		// GL rows run bottom to top, RGBA bytes; the bitmap wants top to bottom ARGB.
		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				// Example: width 640, x 2 and y 1 give byte offset 2568, and GL row 1 lands on
				// bitmap row mHeight - 2.
				int i = (y * mWidth + x) * 4;
				// Masking undoes Java's signed bytes, so 0xff stays 255 rather than -1.
				int r = buffer.get(i) & 0xff, g = buffer.get(i + 1) & 0xff;
				int b = buffer.get(i + 2) & 0xff, a = buffer.get(i + 3) & 0xff;
				pixels[(mHeight - 1 - y) * mWidth + x] = (a << 24) | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream out = new FileOutputStream(mFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Covers a file that cannot be opened, too; the failure is only logged and the caller
			// is not told.
			Log.e(TAG, "Screenshot not saved: " + e.getMessage());
		}
	}
}
