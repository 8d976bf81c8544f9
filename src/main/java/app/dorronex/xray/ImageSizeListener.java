/*
 * Sizes a photo decode before any pixels are read: when the image header is decoded, the picker's
 * static targetSize turns the real width and height into the dimensions to decode at, and the
 * decoder is set to them.
 */
package app.dorronex.xray;

import android.graphics.ImageDecoder;

import picker.PhotoPicker;

public final class ImageSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final PhotoPicker owner;

    public ImageSizeListener(PhotoPicker owner) {
        this.owner = owner;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        PhotoPicker photoPicker = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(decoder, "decoder");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "<unused var>");
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        photoPicker.getClass();
        kotlin.Pair pairF = PhotoPicker.targetSize(width, height);
        int iIntValue = ((Number) pairF.getFirst()).intValue();
        int iIntValue2 = ((Number) pairF.getSecond()).intValue();
        // A software allocator gives a bitmap whose pixels stay readable from ordinary memory,
        // unlike a hardware bitmap.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        decoder.setTargetSize(iIntValue, iIntValue2);
    }
}
