/*
 * Tests pick on the photo channel. It opens the system image picker for a result and answers the
 * picked image as JPEG bytes in a list of ints, scaled so the longer side is at most 1600 with the
 * aspect kept. A cancel answers null, and a pick while another is open fails as picker_busy. A
 * file over 20 MiB fails as photo_too_large, and one that does not decode fails as invalid_photo.
 */
package picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.flutter.plugin.common.FlutterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import kotlin.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;

/** "pick" on the photo channel: picker screen 607, decode, scale and JPEG bytes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void pickGivesScaledJpegOfThePickedPng() throws Exception {
        Host host = new Host();
        File png = dir.newFile("wide.png");
        // 3200×1200 is exactly twice 1600×600, so the expected output size involves no rounding.
        Bitmap bitmap = Bitmap.createBitmap(3200, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick stays pending until the picker returns a result.
        Host.Reply reply = host.await(host.send("photo", "pick", null), 2000);
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).peekNextStartedActivityForResult();
        assertEquals(607, screen.requestCode);
        assertEquals("android.provider.action.PICK_IMAGES", screen.intent.getAction());
        assertEquals("image/*", screen.intent.getType());

        host.pickPhoto(png);
        // The bytes arrive as a list of numbers; each one is narrowed back to a byte.
        List<?> ints = (List<?>) host.await(reply, 10_000).value;
        byte[] jpeg = new byte[ints.size()];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) ((Number) ints.get(i)).intValue();
        }
        // The first two bytes must form 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1600, decoded.getWidth());
        assertEquals(600, decoded.getHeight());
    }

    @Test
    public void cancelBusyInvalidAndTooLarge() throws Exception {
        Host host = new Host();
        Host.Reply cancelled = host.await(host.send("photo", "pick", null), 2000);
        assertEquals("picker_busy", ((FlutterException) host.call("photo", "pick", null)).code);
        // A null pick counts as a cancel, so the first pick's reply is null.
        host.pickPhoto(null);
        assertNull(host.await(cancelled, 2000).value);

        // Exactly the 20 MiB accepted, but no image; one byte more is refused before decoding.
        File zeros = dir.newFile("zeros.bin");
        try (RandomAccessFile f = new RandomAccessFile(zeros, "rw")) {
            f.setLength(20L * 1024 * 1024);
        }
        assertEquals("invalid_photo", pickError(host, zeros));
        try (RandomAccessFile f = new RandomAccessFile(zeros, "rw")) {
            f.setLength(20L * 1024 * 1024 + 1);
        }
        assertEquals("photo_too_large", pickError(host, zeros));
    }

    @Test
    public void targetSizeBoundsTheLongerSideTo1600KeepingAspect() {
        // 1601×800 gives 800×1600/1601 = 799.5, which comes out as 800. 100×5000 gives
        // 100×1600/5000 = 32. For 10000×1 the short side, 0.16 by the ratio, is kept at 1.
        assertEquals(new Pair<>(1600, 1600), PhotoPicker.targetSize(1600, 1600));
        assertEquals(new Pair<>(1600, 800), PhotoPicker.targetSize(1601, 800));
        assertEquals(new Pair<>(32, 1600), PhotoPicker.targetSize(100, 5000));
        assertEquals(new Pair<>(1600, 1), PhotoPicker.targetSize(10000, 1));
    }

    /**
     * Starts a pick, returns the given file from the picker, and gives the error code the reply
     * ends with.
     */
    private static String pickError(Host host, File file) {
        Host.Reply reply = host.await(host.send("photo", "pick", null), 2000);
        host.pickPhoto(file);
        return ((FlutterException) host.await(reply, 10_000).value).code;
    }
}
