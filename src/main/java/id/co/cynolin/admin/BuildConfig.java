package id.co.cynolin.admin;

public final class BuildConfig {
    public static final String APPLICATION_ID = "id.co.cynolin.admin.nativeapp";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 103;
    public static final String VERSION_NAME = "0.16.2";
}
