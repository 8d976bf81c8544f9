package app.dorronex.xray;

/**
 * The picked photo is bigger than PhotoPicker accepts; answered as "photo_too_large".
 */
public final class PhotoTooLargeException extends Exception {
}
