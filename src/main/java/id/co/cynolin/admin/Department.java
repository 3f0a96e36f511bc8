/*
 * Holds a fixed, ordered catalogue of eight departments, each mapping to zero or more post
 * category codes. Callers look one up by id or list them all, then use matches to test whether a
 * post's category belongs to it.
 */
package id.co.cynolin.admin;

import java.util.List;

/** A department (work area) together with the category codes it covers. */
public record Department(
    String id,
    String title,
    String subtitle,
    String iconName,
    List<String> categories) {

    private static final List<Department> ALL = List.of(
        new Department("infrastructure", "Infrastruktur", "Jalan & pekerjaan site", "dept_infrastructure", List.of("infrastruktur")),
        new Department("geology", "Geologi", "Kajian tanah & quarry", "dept_geology", List.of("geoteknik-quarry")),
        new Department("civil", "Konstruksi Sipil", "Bangunan & kawasan", "dept_civil", List.of("konstruksi")),
        new Department("plantation", "Perkebunan", "Kebun & tata air", "dept_plantation", List.of("perkebunan-pertanian")),
        new Department("logistics", "Logistik", "Mekanik, sparepart & alat", "dept_logistics", List.of("sparepart-mekanik", "peralatan-alat-berat", "penyeberangan-lct")),
        new Department("hr", "HR", "Tim & administrasi", "dept_hr", List.of()),
        new Department("procurement", "Procurement", "Pengadaan & pembelian", "dept_procurement", List.of()),
        new Department("finance", "Finance", "Tagihan, kas & biaya", "dept_finance", List.of()));

    public Department {
        // Copies the list into an unmodifiable one, so later changes to the caller's list do not
        // leak in; a null list or null element throws here.
        categories = List.copyOf(categories);
    }

    public static List<Department> all() { return ALL; }

    public static Department find(String id) {
        // Returns the first department whose id equals the argument, or null when none does,
        // including for a null id.
        for (Department d : ALL) if (d.id().equals(id)) return d;
        return null;
    }

    /** True when the given category is one of this department's categories. */
    public boolean matches(String postCategory) {
        return postCategory != null && categories.contains(postCategory);
    }

    /** Whether this department has any categories to match against. */
    public boolean connected() {
        // False for hr, procurement and finance, whose category lists are empty, so matches always
        // fails for them.
        return !categories.isEmpty();
    }
}
