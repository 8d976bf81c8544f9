package app.dorronex.xray;

import android.graphics.ImageDecoder;

import photo.PhotoPicker;

public final class ImageSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final PhotoPicker owner;

    public ImageSizeListener(PhotoPicker owner) {
        this.owner = owner;
    }

    @Override // android.graphics.ImageDecoder.OnHeaderDecodedListener
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        PhotoPicker photoPicker = this.owner;
        v1.g_2.e(decoder, "decoder");
        v1.g_2.e(info, "info");
        v1.g_2.e(source, "<unused var>");
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        photoPicker.getClass();
        k1.b_2 pairF = PhotoPicker.targetSize(width, height);
        int iIntValue = ((Number) pairF.g).intValue();
        int iIntValue2 = ((Number) pairF.h).intValue();
        com.dexterous.flutterlocalnotifications.b_2.k(decoder);
        decoder.setTargetSize(iIntValue, iIntValue2);
    }
}
