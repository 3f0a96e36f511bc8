package id.co.cynolin.admin;

/**
 * Recognises the native QA package family: only debuggable packages whose
 * application id is the QA prefix followed by one letter {@code a}–{@code j},
 * built with the matching {@code qa<Letter>} build type, count as QA builds.
 */
final class NativeQaBuild {
    private static final String PREFIX = "example.admin.nativeapp.qa";

    private NativeQaBuild() {}

    static boolean current() {
        return isQa(BuildConfig.DEBUG, BuildConfig.APPLICATION_ID,
                BuildConfig.BUILD_TYPE);
    }

    static boolean isQa(boolean debuggable, String applicationId, String buildType) {
        if (!debuggable || applicationId == null || buildType == null
                || !applicationId.startsWith(PREFIX)
                || applicationId.length() != PREFIX.length() + 1) return false;
        char selector = applicationId.charAt(PREFIX.length());
        if (selector < 'a' || selector > 'j') return false;
        return buildType.equals("qa" + Character.toUpperCase(selector));
    }
}
