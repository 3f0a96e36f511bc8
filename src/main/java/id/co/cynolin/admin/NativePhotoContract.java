/*
 * Fixes the size contract for JPEG data URLs. boundedJpeg accepts only non-null strings that start
 * with the JPEG base64 prefix and are no longer than the prefix plus MAX_BASE64_CHARACTERS.
 */
package id.co.cynolin.admin;

final class NativePhotoContract {
    static final String JPEG_PREFIX = "data:image/jpeg;base64,";
    static final int MAX_BASE64_CHARACTERS = 682668;
    static final int MAX_JPEG_DATA_URL_CHARACTERS = JPEG_PREFIX.length()+MAX_BASE64_CHARACTERS;
    private NativePhotoContract(){}
    static boolean boundedJpeg(String value){return value!=null&&value.startsWith(JPEG_PREFIX)&&value.length()<=MAX_JPEG_DATA_URL_CHARACTERS;}
}
