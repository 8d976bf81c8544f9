package picker;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;

import app.dorronex.lite.MainActivity;
import app.dorronex.xray.ImageSizeListener;
import app.dorronex.xray.PhotoTooLargeException;

import callbacks.ChannelHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import kotlin.Pair;

/**
 * The photo pick of one activity: the result waiting for request 607, and the decode of the
 * picked image into a JPEG whose longer side is at most 1600 px.
 */
public final class PhotoPicker {

    static final long MAX_INPUT_BYTES = 20L * 1024 * 1024;
    static final int MAX_SIDE = 1600;

    public final MainActivity activity;
    public ChannelHandler pendingResult;

    public PhotoPicker(MainActivity activity) {
        this.activity = activity;
    }

    /** Decodes and scales the picked image; inputs over 20 MiB are refused. */
    public byte[] decodePhoto(Uri uri) throws IOException, PhotoTooLargeException {
        ContentResolver resolver = activity.getContentResolver();
        long length;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            length = new File(uri.getPath()).length();
        } else {
            try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
                length = descriptor.getLength();
            }
        }
        if (length > MAX_INPUT_BYTES) {
            throw new PhotoTooLargeException();
        }
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri),
                new ImageSizeListener(this));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** The size to decode to: scaled down so the longer side is at most 1600, aspect kept. */
    public static Pair<Integer, Integer> targetSize(int width, int height) {
        int longer = Math.max(width, height);
        if (longer <= MAX_SIDE) {
            return new Pair<>(width, height);
        }
        double scale = (double) MAX_SIDE / longer;
        return new Pair<>(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
    }
}
