/*
 * Editing summaries is allowed only for a host whose account id is not blank and whose
 * authorization job desk is exactly "admin" or "pic"; requireEdit turns a refusal into
 * IllegalStateException.
 */
package id.co.cynolin.admin;

import java.util.Set;

final class NativeSummaryAccess {
    private NativeSummaryAccess() {
    }

    static boolean canEditAccountRole(final String role) {
        return role != null && Set.of("admin", "pic").contains(role);
    }

    static boolean canEdit(final NativeFeatureHost host) {
        return host != null
                && host.accountId() != null
                && !host.accountId().isBlank()
                && canEditAccountRole(host.authorizationJobDesk());
    }

    static void requireEdit(final NativeFeatureHost host) {
        if (!canEdit(host)) {
            throw new IllegalStateException(
                    "Perubahan ringkasan hanya untuk akun Admin atau PIC yang sudah terdaftar."
            );
        }
    }
}
