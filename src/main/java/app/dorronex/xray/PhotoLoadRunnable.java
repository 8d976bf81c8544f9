/*
 * Loads a picked photo off the UI thread and answers on it. Mode 0 decodes the URI, keeping any
 * failure as its Throwable, and posts a mode 1 copy carrying the bytes or the error to the
 * activity's UI thread. Mode 1 replies only while its callback is still the picker's
 * pendingResult.
 */
package app.dorronex.xray;

import android.net.Uri;

import app.dorronex.lite.MainActivity;

import callbacks.ChannelHandler;

import picker.PhotoPicker;

public final class PhotoLoadRunnable implements Runnable {

	public final PhotoPicker loader;
	public final ChannelHandler callback;
	public final Object payload;

	public final int mode;

	public PhotoLoadRunnable(PhotoPicker loader, ChannelHandler callback, Object payload) {
		this.mode = 1;
		this.loader = loader;
		this.callback = callback;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				PhotoPicker loader = this.loader;
				Uri uri = (Uri) payload;
				ChannelHandler callback = this.callback;

				Object rawResult;
				try {
					rawResult = loader.decodePhoto(uri);
				} catch (Throwable th) {
					// Every decode failure travels as its Throwable so mode 1 can report it.
					rawResult = th;
				}

				((MainActivity) loader.activity).runOnUiThread(new PhotoLoadRunnable(loader, callback, rawResult));
				return;
			default:
				// A callback replaced or cleared since loading began is dropped, and clearing
				// pendingResult makes each callback answered once.
				if (this.loader.pendingResult != this.callback) {
					return;
				}
				this.loader.pendingResult = null;

				Throwable error = payload instanceof Throwable ? (Throwable) payload : null;
				if (error == null) {
					this.callback.success((byte[]) payload);
					return;
				} else {
					// PhotoTooLargeException becomes photo_too_large; any other failure becomes
					// invalid_photo.
					this.callback.error(error instanceof PhotoTooLargeException ? "photo_too_large" : "invalid_photo", null, null);
					return;
				}
		}
	}

	public PhotoLoadRunnable(PhotoPicker loader, Uri uri, ChannelHandler callback) {
		this.mode = 0;
		this.loader = loader;
		this.payload = uri;
		this.callback = callback;
	}
}
