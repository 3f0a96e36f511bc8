/*
 * Builds Android form rows in which each input carries a "?" button that opens help text for that
 * input. wrap() stacks a label (from label() and header()) over the input, and inside() or check()
 * places the button on the input's end edge. need() sorts a label into a Need level by testing its
 * cleaned text against keywords, checked in order. When the button is clicked, message() looks for
 * a fixed text for the label, or else combines the Guide chosen by guide() with a note for the
 * Need level. All matching goes through clean(), so the label's case and outer spaces do not
 * affect which branch is taken.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;


import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class NativeFieldHelp {
    /**
     * need() returns only REQUIRED, OPTIONAL or CONDITIONAL; FIXED reaches message() only when a
     * caller passes it in directly.
     */
    enum Need { REQUIRED, OPTIONAL, CONDITIONAL, FIXED }
    private NativeFieldHelp() {}

    /**
     * Converts density-independent pixels to physical pixels, rounded to the nearest pixel; for
     * example, 44 dp at density 2.75 gives Math.round(121.0) = 121 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(
                value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The first matching test decides the result, so the order of the checks is part of the rules.
     * For example, "Alasan (wajib bila ditolak)" matches the "wajib bila" test at the CONDITIONAL
     * step before the plain "wajib" test can make it REQUIRED. A null or empty label cleans to "",
     * matches nothing and falls through to CONDITIONAL.
     */
    static Need need(String field) {
        String key = clean(field);
        // This prefix is tested first, so no later keyword in the same label, such as "wajib", can
        // change its level.
        if (key.startsWith("dasar ukur / referensi tiket"))
            return Need.CONDITIONAL;
        // Must stay above the plain "wajib" test further down, which would otherwise mark these
        // qualified labels REQUIRED.
        if (key.contains("wajib bila") || key.contains("wajib jika"))
            return Need.CONDITIONAL;
        // Substring and prefix markers; for example, "Merek (opsional)" becomes OPTIONAL here
        // before any required test runs.
        if (key.contains("opsional") || key.contains("bila ada") ||
                key.contains("kosong bila") || key.startsWith("cari ") ||
                key.startsWith("saring ")) return Need.OPTIONAL;
        // The set compares the whole cleaned label, so "Material" matches but "Catatan material"
        // does not. The set is rebuilt on every call. The three prefixes also catch numbered
        // variants such as "target minggu 2".
        if (Set.of("nama barang", "site tujuan", "hasil pemeriksaan",
                "jenis pekerjaan", "nama quarry", "material",
                "jumlah rit (perjalanan utuh)", "jumlah diminta",
                "jumlah dikirim",
                "jumlah layak masuk stok (nol harus ditulis)",
                "nama shift", "jam mulai (hh:mm)", "jam selesai (hh:mm)",
                "istirahat (menit)").contains(key) ||
                key.startsWith("batas awal") || key.startsWith("batas akhir") ||
                key.startsWith("target minggu "))
            return Need.REQUIRED;
        // Broader required keywords; by this point any "wajib" left in the label has no "bila" or
        // "jika" qualifier.
        if (key.contains("wajib") || key.contains("kata sandi") ||
                key.contains("sandi cadangan") ||
                key.contains("sandi pemulihan") ||
                key.startsWith("email") ||
                key.equals("nama lengkap") ||
                key.startsWith("kode verifikasi") ||
                key.contains("nomor induk karyawan") ||
                key.equals("posisi / jabatan yang diajukan") ||
                key.startsWith("alasan perubahan") ||
                key.startsWith("alasan pembatalan") ||
                key.startsWith("alasan keputusan") ||
                key.startsWith("jumlah fisik") ||
                key.equals("keputusan untuk barang ini")) return Need.REQUIRED;
        // Exact optional names only; a label that merely contains "catatan" reaches the
        // CONDITIONAL default instead.
        if (key.equals("catatan") || key.equals("catatan tambahan") ||
                key.equals("catatan material") ||
                key.equals("dampak pada pekerjaan") ||
                key.equals("merek") ||
                key.equals("model / seri") ||
                key.equals("nama lain barang")) return Need.OPTIONAL;
        // Default for every label that no earlier rule recognised.
        return Need.CONDITIONAL;
    }

    /**
     * Null-tolerant normaliser shared by need(), message() and guide().
     */
    private static String clean(String field) {
        // Locale.ROOT keeps lowercasing the same on every device locale, for example under Turkish
        // dotted-i rules; trim() drops only outer whitespace, not spaces inside the label.
        return (field == null ? "" : field)
                .toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Creates and styles the label text and adds it to parent inside a header row. It returns the
     * TextView, not the row, so wrap() can point it at the input with setLabelFor.
     */
    static TextView label(Activity activity, LinearLayout parent,
                          String text, Need need) {
        TextView label = new TextView(activity);
        label.setText(text);
        // setTextSize without a unit is in sp, so the size follows the user's font scale.
        label.setTextSize(14);
        label.setTextColor(0xFFD0DEEB);
        NativeUiTheme.textFace(label, false);
        // Adds 2 dp of extra space between lines while keeping the spacing multiplier at 1.
        label.setLineSpacing(dp(activity, 2), 1f);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the parent's width and is
        // as tall as its content.
        parent.addView(header(activity, label, text, need),
                new LinearLayout.LayoutParams(-1, -2));
        return label;
    }

    /**
     * Puts the label in a horizontal row that is vertically centred and spans the full width.
     */
    static LinearLayout header(Activity activity, TextView label,
                               String text, Need need) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // With baseline alignment off, the row skips aligning its children's text baselines during
        // layout.
        header.setBaselineAligned(false);
        header.addView(label, new LinearLayout.LayoutParams(-1, -2));
        return header;
    }

    /**
     * Overlays the help button on the input's end edge and returns the FrameLayout that holds
     * both. The input gets 56 dp of extra end padding, which covers the 44 dp button plus its 6 dp
     * margin, so typed text stays clear of the button. Spinners use a 36 dp end margin instead,
     * and multi-line EditTexts pin the button to the top.
     */
    static FrameLayout inside(Activity activity, View input,
                              String text, Need need) {
        FrameLayout wrap = new FrameLayout(activity);
        // Pemilih memakai panah bawaan di ujung, jadi tombol digeser ke kiri.
        int spinnerArrow = input instanceof Spinner
                ? dp(activity, 36) : 0;
        // Relative padding puts the extra space on the right in left-to-right layouts and on the
        // left in right-to-left layouts, matching Gravity.END below.
        input.setPaddingRelative(input.getPaddingStart(),
                input.getPaddingTop(),
                input.getPaddingEnd() + dp(activity, 56),
                input.getPaddingBottom());
        // Keeps the larger of the existing minimum height and 44 dp, so the input is never shorter
        // than the button drawn over it.
        input.setMinimumHeight(Math.max(input.getMinimumHeight(),
                dp(activity, 44)));
        // The input is added first; the button added after it sits later in the child order, and
        // its raised elevation keeps it on top as well.
        wrap.addView(input, new FrameLayout.LayoutParams(-1, -2));
        // Untuk isian banyak baris, tombol dipasang di pojok kanan atas.
        boolean memo = input instanceof EditText
                && (((EditText) input).getInputType()
                & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        // The button is a 44 dp square at the end edge, vertically centred unless the input is
        // multi-line.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(activity, 44), dp(activity, 44),
                Gravity.END | (memo ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        // For example, a Spinner gets a 36 dp end margin to stay clear of its arrow, and any other
        // input gets 6 dp.
        params.setMarginEnd(spinnerArrow == 0 ? dp(activity, 6) : spinnerArrow);
        // Only multi-line inputs get the 6 dp top margin, because only they are top-aligned.
        if (memo) params.topMargin = dp(activity, 6);
        wrap.addView(buttonAbove(activity, input, text, need), params);
        return wrap;
    }

    /**
     * Builds a complete field block: a vertical layout with 16 dp side padding and 8 dp bottom
     * padding, holding the label and then the input with its button. The order matters: the label
     * is added first, and the input must have an id before setLabelFor can link the two for
     * accessibility services.
     */
    static LinearLayout wrap(Activity activity, String text,
                             Need need, View input) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int gap = dp(activity, 16);
        wrap.setPadding(gap, 0, gap, dp(activity, 8));
        TextView label = label(activity, wrap, text, need);
        // Only assigns an id when none is set, so an id the caller already gave the input is kept.
        if (input.getId() == View.NO_ID)
            input.setId(View.generateViewId());
        // Without the id assigned just above, this would link the label to NO_ID and so to no
        // view.
        label.setLabelFor(input.getId());

        wrap.addView(inside(activity, input, text, need),
                new LinearLayout.LayoutParams(-1, -2));
        return wrap;
    }

    /**
     * Builds a row for a checkbox: the checkbox gets width 0 with weight 1, so it takes all the
     * space the fixed 44 dp help button leaves. The label text feeds only the button's help and
     * accessibility text, since the checkbox keeps its own text.
     */
    static LinearLayout check(Activity activity, CheckBox check,
                              String text, Need need) {
        NativeUiTheme.styleCheck(check);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.setBackground(NativeUiTheme.glass(activity, 16, true));
        // setPadding uses absolute sides, so this 6 dp gap is on the right even in right-to-left
        // layouts.
        row.setPadding(0, 0, dp(activity, 6), 0);
        row.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(buttonAbove(activity, check, text, need),
                new LinearLayout.LayoutParams(dp(activity, 44),
                        dp(activity, 44)));
        return row;
    }

    /**
     * Creates the help button and raises it above the given input. The state-list animator is
     * removed and translationZ is set to 0 so that elevation alone decides the button's z.
     * Elevation is the input's z, floored at 0, plus 4 dp; for example, an input at z 0 on a
     * density-2 screen gives the button an elevation of 8 px.
     */
    private static Button buttonAbove(Activity activity, View input,
                                      String text, Need need) {
        Button button = button(activity, text, need);
        button.setStateListAnimator(null);
        // Clears any leftover translation so the z set by the elevation line that follows is the
        // button's whole z.
        button.setTranslationZ(0);
        // Tombol diangkat di atas isiannya.
        button.setElevation(Math.max(0f, input.getZ())
                + dp(activity, 4));
        return button;
    }

    /**
     * Creates the "?" button, with a focus ring and ripple, that opens help for one field.
     */
    private static Button button(Activity activity, String text, Need need) {
        Button button = new Button(activity);
        NativeUiTheme.styleButton(button, false);
        int size = dp(activity, 44);
        button.setText("?");
        button.setTextSize(18);
        // The TextView minimum width and the View minimum width are separate limits, and a button
        // style may set either one, so both are set, and likewise the two heights below.
        button.setMinWidth(size);
        button.setMinimumWidth(size);
        button.setMinHeight(size);
        button.setMinimumHeight(size);
        // Zero padding keeps the "?" centred inside the 44 dp square rather than clipped by
        // default button insets.
        button.setPadding(0, 0, 0, 0);
        // Screen readers read this description and the tooltip below; both include the field text,
        // so each button names its field.
        button.setContentDescription("Bantuan kolom " + text);
        button.setTooltipText("Bantuan " + text);
        // Latar transparan; bingkai hanya tampil saat tombol mendapat fokus.
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(Color.TRANSPARENT);
        ring.setCornerRadius(dp(activity, 10));
        // A 2 dp stroke with 10 dp corners, drawn only while the button has focus.
        ring.setStroke(dp(activity, 2), 0xFFC3E4FF);
        // StateListDrawable uses the first entry that matches, so the empty catch-all state must
        // be added after the focused state or the ring would never show.
        StateListDrawable stateful = new StateListDrawable();
        stateful.addState(new int[]{android.R.attr.state_focused}, ring);
        stateful.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        // A single colour with 0x22 alpha, so the touch ripple is mostly see-through.
        ColorStateList ripple = ColorStateList.valueOf(0x223DA3FF);
        button.setBackground(new RippleDrawable(ripple, stateful, null));
        // Starts at 0; buttonAbove() sets the final elevation afterwards.
        button.setElevation(0);
        // Lets keyboard and D-pad navigation reach the button, which is when the focused ring
        // appears.
        button.setFocusable(true);
        // The help text is built on each click from the captured text and need, and the button is
        // passed to NativeHelp.showText as its last argument.
        button.setOnClickListener(view -> NativeHelp.showText(activity,
                "Bantuan isian", text + "\n\n" + message(text, need), button));
        return button;
    }

    /**
     * Returns the help body for a label. A few exact labels get a complete fixed text. Any other
     * label gets the Guide's explanation, then a note for the Need level, then "Contoh" with the
     * example, then a closing reminder. need must not be null, because the switch expression
     * throws NullPointerException on a null enum.
     */
    static String message(String text, Need need) {
        // These exact labels return before guide() is called, so their texts have no Need note,
        // example section or closing line, whatever need is passed.
        if (clean(text).equals("cara mengedit jalur"))
            return "Geser peta: lihat peta tanpa mengubah titik.\n\n"
                    + "Tambah titik: ketuk peta untuk menambah titik di ujung jalur.\n\n"
                    + "Pindah / hapus titik: ketuk lingkaran titik untuk memilihnya, lalu ketuk posisi baru atau tekan Hapus titik terpilih. Perbesar peta bila titik berdekatan.\n\n"
                    + "Simpan perubahan setelah selesai. Rencana lama tetap memakai bentuk jalur asal.";
        if (clean(text).equals("nama jalur"))
            return "Beri nama singkat agar jalur mudah dikenali, misalnya Akses quarry ke area timbunan. Maksimal 160 karakter.\n\n"
                    + "Untuk mengubah atau menghapus jalur yang sudah disimpan, buka Pilih jalur tersimpan lalu tekan lama nama jalurnya. Perubahan jalur tidak mengganti jalur asal pada rencana atau laporan lama.";
        if (clean(text).equals("dasar jarak & zona"))
            return "Jarak dihitung lurus dari koordinat quarry ke titik pada area rencana, dalam meter. Jarak jalan angkut memerlukan jalur angkut tersendiri.\n\n"
                    + "Zona mengikuti interval 100 meter: zona 1 untuk 0 sampai 100 m; zona 2 untuk lebih dari 100 sampai 200 m; lalu berlanjut dengan cara yang sama. Batas atas termasuk zona tersebut.\n\n"
                    + "Zona ringkasan memakai titik tengah seluruh area. Tabel membagi jalur rencana per 100 m dan menampilkan jarak ke awal, tengah serta akhir tiap bagian; zona baris memakai titik tengah bagiannya.\n\n"
                    + "Terdekat dan terjauh dihitung dari bentuk garis area yang dipilih. Zona dihitung dari jarak asli sebelum angka tampilan dibulatkan.";
        if (clean(text).equals("peta sumber material"))
            return "Peta asli tempat titik quarry ditandai. Merah menunjukkan quarry; biru menunjukkan bagian rencana jika keduanya berada pada PDF sumber yang sama.\n\n"
                    + "Gunakan Buka / perbesar peta quarry untuk melihat detail tanpa mengubah titik. Gunakan Ubah titik / nama quarry jika lokasi sumber material perlu diperbaiki. Peta quarry dan rencana harus memakai sistem koordinat yang sama.";
        if (clean(text).equals("peta dan jalur pekerjaan"))
            return "Pilih kartu peta yang sudah diimpor pada lokasi kerja ini. Jika belum ada, gunakan Impor peta PDF langsung dari formulir rencana.\n\n"
                    + "Setelah peta dipilih, gunakan jalur tersimpan atau Gambar jalur baru. Jalur menentukan bagian pekerjaan dan panjang rencana; mengimpor peta saja belum membuat jalur.\n\n"
                    + "Tekan lama jalur tersimpan untuk membuka Edit atau Hapus. Rencana dan laporan lama tetap memakai jalur asalnya.";
        if (clean(text).equals("lokasi ringkasan"))
            return "Pilih lokasi yang ingin ditampilkan pada ringkasan. Pilihan ini hanya mengubah tayangan. Lokasi pencatatan Anda tetap sama.\n\nUntuk mulai mencatat, buka Beranda dan periksa kartu Lokasi & tugas.";
        if (clean(text).equals("proyek yang diringkas"))
            return "Pilih proyek yang ingin dilihat pada ringkasan. Pilihan ini menyaring tampilan dan tidak memindahkan catatan atau mengubah penempatan akun.";
        if (clean(text).equals("nama terdaftar"))
            return "Nama ini berasal dari pendaftaran akun. Nama pencatat diambil dari akun Anda dan tidak perlu diketik ulang pada setiap laporan.";
        if (clean(text).equals("lokasi kerja"))
            return "Pilih lokasi tempat pekerjaan sedang dilakukan. Pilihan ini menjadi lokasi untuk catatan berikutnya. Catatan yang sudah disimpan tetap berada di lokasi asalnya.\n\nMengganti lokasi kerja tidak mengganti nama akun Anda.";
        if (clean(text).equals("jobdesk hari ini"))
            return "Pilih tugas yang sedang Anda jalankan, misalnya Operator, Driver, Mekanik, atau Gudang. Menu pekerjaan akan menyesuaikan pilihan ini.\n\nNama pencatat tetap mengikuti akun. Hak pengelolaan akun dan persetujuan tetap mengikuti kewenangan akun Anda.";
        if (clean(text).equals("hapus rencana"))
            return "Menghapus rencana dari daftar pada perangkat ini. Tekan Hapus rencana, lalu periksa konfirmasinya. Pilih Batal jika ingin mempertahankannya.\n\nRiwayat, foto, dan laporan lama tetap tersimpan. Penghapusan ini belum mengubah data di server.";
        // Chosen from the label alone; the Need level changes only the note below, not the
        // explanation or example.
        Guide guide = guide(text);
        // The switch covers all four constants, so the compiler needs no default branch.
        String note = switch (need) {
            case REQUIRED -> "Wajib diisi sebelum menyimpan catatan selesai.";
            case OPTIONAL -> "Boleh dikosongkan jika tidak diperlukan.";
            case CONDITIONAL ->
                    "Isi jika diperlukan oleh pilihan pada formulir. "
                            + "Pesan saat menyimpan akan menunjukkan isian yang masih kurang.";
            case FIXED -> "Mengikuti akun atau sumber terpilih, sehingga tidak perlu diketik ulang.";
        };
        // For example, a label "Catatan" with OPTIONAL gives the general-notes explanation, a
        // blank line, "Boleh dikosongkan…", a blank line, "Contoh" on its own line, the rak A
        // example, a blank line and then the closing reminder.
        return guide.explanation() + "\n\n" + note + "\n\nContoh\n"
                + guide.example()
                + "\n\nContoh hanya petunjuk dan tidak mengisi kolom secara otomatis.";
    }

    /**
     * Picks an explanation and example for a label with an ordered chain of equals, startsWith and
     * contains tests on the cleaned label. The first test that matches wins, so narrow labels must
     * stay above broad substrings: "Jumlah rit (perjalanan utuh)" matches "rit" before the
     * "jumlah" branch, and "Satuan kuantitas" matches exactly before both "satuan" and
     * "kuantitas". Labels that match nothing get a generic text that quotes the label.
     */
    static Guide guide(String text) {
        String key = clean(text);
        if (key.equals("lokasi laporan"))
            return new Guide(
                    "Pilih lokasi yang catatannya akan dirangkum. Pilihan ini hanya mengatur laporan PDF, bukan mengganti lokasi tugas atau jabatan Anda.",
                    "Pilih Gudang Kantor (Karangan) untuk laporan gudang, atau site pekerjaan yang ingin diperiksa.");
        if (key.equals("tanggal laporan"))
            return new Guide(
                    "Pilih tanggal pekerjaan yang akan dirangkum. Catatan harian memakai tanggal kejadian, bukan tanggal terakhir diedit. Saldo memakai sumber yang tersedia sampai tanggal ini.",
                    "Pilih tanggal hari ini untuk laporan hari berjalan. Jika sumber belum lengkap, keterangan tersebut tetap dicetak pada PDF.");
        // An exact label; its example shows the even split, 700 m over 7 days giving 100 m per
        // day.
        if (key.equals("pembagian target otomatis"))
            return new Guide(
                    "Membagi panjang pekerjaan secara rata ke setiap tanggal mulai sampai selesai. Tabel bulanan, mingguan dan harian membaca target yang sama. Pembagian ulang mengganti target yang sedang diisi setelah Anda menyetujui; hari libur perlu diatur kembali.",
                    "Untuk pekerjaan 700 m selama 7 hari, pembagian awal 100 m per hari. Angka ini hanya contoh; sesuaikan dengan rencana kerja sebenarnya.");
        // Target fields in metres, including numbered weekly targets caught by the "target minggu
        // " prefix, which need() also marks REQUIRED.
        if (key.equals("target bulanan (m)") ||
                key.equals("target mingguan (m)") ||
                key.equals("target harian (m)") ||
                key.startsWith("target minggu "))
            return new Guide(
                    "Isi panjang pekerjaan yang direncanakan dalam meter, maksimal dua angka desimal. Target bulanan atau mingguan dibagi rata ke tanggal dalam periode tersebut. Target harian hanya mengubah tanggal itu; 0 berarti tidak ada pekerjaan. Jumlah seluruh target harus sama dengan panjang pekerjaan. Target bukan laporan hasil.",
                    "Target bulan 600 m, minggu 150 m, atau hari 30 m hanya contoh. Setelah mengubah target, periksa jumlah dan sisa yang tampil di atas tabel.");
        // Exact match only; longer labels that contain these words fall to the date branch further
        // down.
        if (key.equals("mulai rencana") || key.equals("selesai rencana"))
            return new Guide(
                    "Pilih tanggal pekerjaan mulai dan selesai. Rencana satu hari memakai tanggal yang sama. Mengubah tanggal mempertahankan target lama sementara; gunakan Bagi target otomatis bila ingin menyusun ulang untuk tanggal baru.",
                    "Mulai dan selesai pada tanggal yang sama untuk rencana harian, atau pilih rentang beberapa minggu/bulan sesuai jadwal nyata.");
        // The inner test chooses the backup-password text when "cadangan" or "pemulihan" appears;
        // every other label containing "sandi" gets the account-password text. Both share the same
        // example.
        if (key.contains("sandi"))
            return new Guide(
                    key.contains("cadangan") || key.contains("pemulihan") ?
                            "Gunakan sandi yang hanya Anda ketahui untuk melindungi atau membuka berkas cadangan. Simpan sandi dengan aman; jangan bagikan lewat catatan pekerjaan." :
                            "Isi sandi akun Sinar Karya Anda. Saat membuat sandi baru, ikuti panjang minimal yang tertulis. Jangan memakai kode verifikasi sebagai sandi.",
                    "Untuk sandi baru, gabungkan beberapa kata yang mudah Anda ingat hingga minimal 12 karakter. Jangan menyalin sandi contoh atau membagikan sandi Anda.");
        // A prefix test; the inner branch picks the wording for labels that also mention "nama
        // pengguna".
        if (key.startsWith("email"))
            return new Guide(
                    key.contains("nama pengguna") ?
                            "Isi email atau nama pengguna sesuai jenis akses server yang dipilih. Untuk akun perusahaan, gunakan email akun Sinar Karya Anda." :
                            "Gunakan alamat email akun Anda yang dapat dibuka. Kode pendaftaran dikirim ke alamat ini.",
                    "nama@contoh.id — ganti dengan email Anda sendiri.");
        if (key.contains("kode verifikasi"))
            return new Guide(
                    "Isi enam angka dari email verifikasi terbaru. Kode bersifat pribadi dan dapat kedaluwarsa.",
                    "123456 hanya contoh bentuk enam angka, bukan kode yang dapat dipakai.");
        // "nik" must equal the whole label because a substring test would also match labels such
        // as "mekanik".
        if (key.contains("nomor induk karyawan") || key.equals("nik"))
            return new Guide(
                    "Isi NIK karyawan yang diberikan perusahaan, bukan menebak nomor baru. Gunakan huruf, angka atau tanda yang diizinkan pada formulir.",
                    "DM-001 hanya contoh; gunakan NIK perusahaan Anda yang sebenarnya.");
        if (key.contains("jabatan") || key.equals("nama dan tugas"))
            return new Guide(
                    "Pilih jabatan atau pekerja sesuai tugas sebenarnya. Pengajuan jabatan belum memberi hak kerja; penempatan yang berlaku tetap ditetapkan pengelola.",
                    "Driver untuk pengemudi angkutan; Operator untuk petugas alat berat.");
        // Checked before the "foto" branch, so a selfie label that also mentions a photo gets the
        // selfie text and its 100 KB figure, not the 160 KB one.
        if (key.contains("selfie"))
            return new Guide(
                    "Ambil wajah Anda langsung dengan kamera depan di tempat terang. Untuk absensi, ambil selfie baru pada saat masuk atau pulang. Selfie dikecilkan otomatis hingga 100 KB.",
                    "Wajah terlihat jelas, lensa bersih, dan tidak tertutup. Gunakan Ambil ulang jika kabur.");
        if (key.contains("foto"))
            return new Guide(
                    "Tambahkan foto asli yang menunjukkan barang, kondisi atau hasil pekerjaan pada catatan ini. Kamera dan galeri mengikuti pilihan yang tersedia. Foto dokumentasi baru dikecilkan otomatis hingga 160 KB tanpa mengubah bentuk objek.",
                    "Foto label barang dan kondisi barang, atau foto hasil pekerjaan yang terlihat jelas. Batas jumlah foto mengikuti keterangan pada formulir.");
        if (key.contains("alamat https"))
            return new Guide(
                    "Gunakan alamat layanan resmi yang diberikan pengelola. Mengganti alamat tidak memindahkan catatan ke akun atau server lain secara otomatis.",
                    "https://workspace.sinarkarya.example untuk layanan perusahaan; alamat uji hanya dari petugas pengujian.");
        // Same prefix that need() treats as OPTIONAL.
        if (key.startsWith("cari "))
            return new Guide(
                    "Ketik sebagian nama, kode atau istilah yang dikenali untuk menyaring daftar. Periksa identitas dan foto sebelum memilih hasil.",
                    "filter, baut, atau Rak A. Mengosongkan pencarian menampilkan daftar kembali.");
        // Shares its text with any label mentioning "data simulasi".
        if (key.startsWith("saring ") || key.contains("data simulasi"))
            return new Guide(
                    "Pilihan ini mengatur data yang ditampilkan, bukan mengubah isi catatan. Data simulasi dipisahkan dari pekerjaan asli.",
                    "Pilih Semua catatan untuk melihat semua status dalam lokasi yang sedang dibuka.");
        // Comes before the date test, so a reason field whose label mentions a date still gets the
        // reason guidance.
        if (key.contains("alasan") || key.contains("penjelasan selisih"))
            return new Guide(
                    "Jelaskan kejadian atau dasar keputusan secara singkat dan nyata. Untuk koreksi, tulis apa yang berubah dan mengapa; riwayat lama tetap tersimpan.",
                    "Hasil hitung ulang 9 pcs; satu barang pada catatan sebelumnya terhitung dua kali. Gunakan alasan yang benar-benar terjadi.");
        // Catches date labels not matched exactly above, including longer ones that contain "mulai
        // rencana".
        if (key.contains("tanggal") || key.contains("mulai rencana") ||
                key.contains("selesai rencana") ||
                key.contains("target selesai"))
            return new Guide(
                    "Pilih tanggal kejadian, rencana atau pemeriksaan sesuai nama kolom. Jangan mengganti tanggal laporan lama untuk membuat catatan baru. Pilihan rentang tanggal hanya menyaring tampilan.",
                    "30 Oktober 2026 untuk kejadian pada tanggal tersebut. Tanggal akhir harus sesuai urutan tanggal awal.");
        // Comes before the "selesai besok" test, so a label such as "Jam selesai besok" would get
        // the time-format text here.
        if (key.contains("hh:mm") || key.contains("jam mulai") ||
                key.contains("jam selesai"))
            return new Guide(
                    "Tulis jam dengan format 24 jam, dua angka jam dan dua angka menit. Periksa tanggal dan apakah shift melewati tengah malam.",
                    "07:00 untuk pukul tujuh pagi; 19:30 untuk pukul setengah delapan malam.");
        // Checkbox text about a shift that ends on the next day.
        if (key.contains("selesai besok"))
            return new Guide(
                    "Centang hanya jika jam selesai shift jatuh pada hari berikutnya. Tidak perlu dicentang untuk shift yang selesai pada tanggal mulai.",
                    "Mulai 19:00 dan selesai 07:00 keesokan harinya.");
        // "Istirahat (menit)" lands here, after the time tests, because it contains none of their
        // keywords.
        if (key.contains("istirahat"))
            return new Guide(
                    "Isi lama istirahat dalam menit sesuai jadwal. Ini bukan jam mulai atau jam selesai.",
                    "60 berarti istirahat satu jam; 0 hanya bila memang tidak ada jeda pada jadwal.");
        // "pemeriksa" counts only without "pemeriksaan", so "Hasil pemeriksaan" skips this
        // person-name branch and reaches the status branch further down.
        if (key.contains("pencatat") || (key.contains("pemeriksa") &&
                !key.contains("pemeriksaan")) ||
                key.contains("pelapor") || key.equals("nama lengkap") ||
                key.contains("nama penerima") ||
                key.contains("penanggung jawab") ||
                key.contains("mekanik") || key.contains("pengemudi"))
            return new Guide(
                    "Gunakan nama orang yang benar-benar melakukan tugas pada kolom ini. Nama pencatat akun mengikuti pendaftaran dan tidak dapat diganti untuk mewakili orang lain.",
                    "Nama petugas sesuai akun atau dokumen penugasan, bukan nama contoh dan bukan nama jabatan saja.");
        // "unit" and "jenis unit" must match exactly, while "unit ditugaskan" may appear anywhere
        // in the label.
        if (key.contains("nomor lambung") || key.equals("unit") ||
                key.equals("jenis unit") || key.contains("unit ditugaskan"))
            return new Guide(
                    "Pilih atau isi identitas alat/kendaraan yang benar. Cocokkan nomor lambung, jenis dan meter dengan unit di lapangan; jangan memilih hanya karena namanya mirip.",
                    "Nomor lambung DT-01 atau EX-01 hanya contoh. Gunakan kode yang tertera pada alat.");
        // The word-boundary regex needs "hm" or "km" as separate words: "hm awal" matches, while a
        // word that only contains those letters does not.
        if (key.contains("meter") || key.matches(".*\\b(hm|km)\\b.*"))
            return new Guide(
                    "HM adalah bacaan meter jam alat; KM adalah jarak tempuh kendaraan. Isi angka meter asli, bukan lama kerja. Bacaan akhir tidak boleh mendahului bacaan awal.",
                    "HM awal 1250 dan HM akhir 1256 hanya contoh bacaan, bukan nilai yang harus dipakai.");
        // Duration in hours, tested after the meter branch so that labels containing "meter" or
        // HM/KM get the meter text instead.
        if (key.contains("jam kerja") || key.contains("standby") ||
                key.contains("waktu menunggu"))
            return new Guide(
                    "Isi lama waktu sebenarnya dalam jam sesuai catatan petugas. Jam kerja dan waktu menunggu dipisahkan dan tidak otomatis sama dengan selisih HM.",
                    "Isi 6,5 untuk enam jam tiga puluh menit. Tulis angkanya saja, tanpa kata jam.");
        // A plain substring test, so it matches any label containing these three letters that no
        // earlier branch caught.
        if (key.contains("rit"))
            return new Guide(
                    "Isi jumlah perjalanan angkutan utuh yang benar-benar terjadi. Rit tidak otomatis sama dengan volume atau progres pekerjaan.",
                    "3 berarti tiga perjalanan. Kuantitas material diisi terpisah bila ada hasil ukur.");
        // Must come before the generic "kuantitas" branch, because this field also requires a unit
        // and a measurement basis.
        if (key.startsWith("kuantitas terukur"))
            return new Guide(
                    "Isi hanya bila ada hasil ukur material yang dapat ditelusuri. "
                            + "Jika jumlah ini diisi, satuan kuantitas dan "
                            + "dasar ukur juga wajib dilengkapi. Rit tidak dikonversi otomatis "
                            + "menjadi volume atau berat.",
                    "Isi 12,5 bila hasil ukur memang 12,5, lalu pilih satuannya dan "
                            + "tulis dasar ukur sebenarnya. Jangan menyalin angka contoh.");
        // Exact label, checked before the broader "satuan" test.
        if (key.equals("satuan kuantitas"))
            return new Guide(
                    "Wajib dipilih bila Kuantitas terukur diisi. Pilih satuan yang sama dengan hasil ukur atau tiket; "
                            + "jika kuantitas tidak dicatat, satuan dapat dikosongkan.",
                    "Pilih ton bila tiket menimbang dalam ton, atau m³ bila volumenya memang diukur dalam meter kubik.");
        // Same prefix that need() tests first; it sits above the "referensi" and "dasar" branch so
        // it keeps its specific wording.
        if (key.startsWith("dasar ukur / referensi tiket"))
            return new Guide(
                    "Wajib diisi bila Kuantitas terukur diisi. Jelaskan pengukuran atau nomor tiket yang mendasari jumlah tersebut; "
                            + "jika kuantitas tidak dicatat, bagian ini dapat dikosongkan.",
                    "Nomor tiket timbang yang benar-benar diterima, atau catatan pengukuran volume yang tersedia. "
                            + "Jangan membuat nomor tiket sendiri.");
        if (key.contains("satuan"))
            return new Guide(
                    "Pilih satuan yang sama dengan barang, rencana atau hasil ukur sumber. Jangan mengubah satuan untuk mengira-ngira konversi.",
                    "pcs untuk jumlah barang; liter untuk BBM; m³ hanya bila volume memang diukur dalam meter kubik.");
        // The inner test gives labels containing "fisik" the counted-stock wording, where empty
        // and 0 mean different things; other labels get the general quantity wording.
        if (key.contains("jumlah") || key.contains("kuantitas") ||
                key.contains("target minggu") ||
                key.contains("batas servis"))
            return new Guide(
                    key.contains("fisik") ?
                            "Isi jumlah barang yang benar-benar dihitung langsung. Kosong berarti belum dihitung; 0 berarti sudah dihitung dan memang tidak ada." :
                            "Isi angka sesuai satuan dan kejadian sebenarnya. Jangan menyalin saldo buku sebagai hasil hitung atau mengubah rit menjadi volume tanpa pengukuran.",
                    "Isi 9 untuk sembilan barang bila satuannya pcs, atau 25 untuk dua puluh lima liter bila satuannya liter. Tulis angkanya saja, tanpa pcs atau liter.");
        // Positions and sizes along the planned route; any of these labels that contains "meter"
        // has already been taken by the meter branch.
        if (key.contains("batas awal") || key.contains("batas akhir") ||
                key.contains("panjang") || key.contains("lebar") ||
                key.contains("tebal"))
            return new Guide(
                    "Isi hasil ukur pada bagian pekerjaan yang dipilih, dengan satuan yang tertulis. Batas awal/akhir mengikuti jalur rencana; jangan mengisi panjang total jika kolom meminta posisi pada jalur.",
                    "Isi 0 pada awal dan 100 pada akhir jika rentangnya 100 meter; isi 20 untuk tebal 20 cm. Tulis angkanya saja, sesuai satuan kolom.");
        // Coordinate labels in Indonesian or English words.
        if (key.contains("lintang") || key.contains("bujur") ||
                key.contains("koordinat") || key.contains("latitude") ||
                key.contains("longitude"))
            return new Guide(
                    "Gunakan pasangan koordinat WGS84 yang diketahui sumbernya. Isi lintang, bujur dan asal koordinat bersama; jangan menebak posisi pada peta.",
                    "Lintang -0,5 dan bujur 117,0 hanya contoh format, bukan lokasi pekerjaan.");
        // A broad catch for maps, routes, plans and sources, placed after the specific plan-date
        // and target branches above.
        if (key.contains("peta") || key.contains("quarry") ||
                key.contains("jalur") || key.contains("rencana") ||
                key.contains("sumber") || key.contains("pekerjaan pendukung"))
            return new Guide(
                    "Pilih acuan asli untuk lokasi dan versi pekerjaan yang benar. Jika belum ada, simpan draf lalu perbarui Acuan pekerjaan atau minta pencatat sumber mengirimnya. Memilih acuan tidak mengambil alih catatan orang lain.",
                    "Pilih versi rencana yang dipakai hari itu dan cocokkan jalur, quarry, unit serta tanggalnya.");
        // "rak" is a substring test, so it also matches longer words containing those letters.
        if (key.contains("lokasi") || key.contains("site") ||
                key.contains("rak") || key.contains("penempatan"))
            return new Guide(
                    "Isi atau pilih tempat yang benar-benar dimaksud kolom. Lokasi penyimpanan adalah letak barang di gudang; site tujuan adalah tempat penerima pekerjaan atau DO.",
                    "Rak A, tingkat 2 untuk tempat barang, atau site tujuan sesuai dokumen pengiriman.");
        // Item identity fields; "Merek" and "Model / seri" are OPTIONAL in need() and get this
        // text.
        if (key.contains("kode barang") || key.contains("part number") ||
                key.contains("model") || key.contains("merek") ||
                key.contains("nama lain"))
            return new Guide(
                    "Salin identitas yang tertulis pada barang, kemasan atau katalog. Bila tidak diketahui dan kolom opsional, biarkan kosong; jangan membuat kode pabrikan sendiri.",
                    "Part number atau merek dibaca dari label barang; nama lain dapat berupa sebutan yang dipakai tim.");
        // Exact material names get material-specific text before the broader item-name branch.
        if (key.equals("material") || key.equals("nama material"))
            return new Guide(
                    "Isi jenis material yang benar-benar diangkut atau dipakai. "
                            + "Cocokkan dengan surat jalan, tiket timbang, atau hasil pemeriksaan lapangan. "
                            + "Bedakan jenis material yang berbeda; rit tidak otomatis menjadi volume atau berat.",
                    "Tanah pilihan, batu pecah, atau pasir sesuai muatan dan bukti yang tersedia. "
                            + "Gunakan nama material pada pekerjaan Anda, bukan menyalin contoh.");
        if (key.contains("nama barang") || key.equals("material") ||
                key.contains("kategori"))
            return new Guide(
                    "Pilih atau tulis jenis barang/material yang sebenarnya. Bedakan ukuran atau jenis yang berbeda dan periksa katalog agar tidak membuat barang yang sama dua kali.",
                    "Filter oli, baut M12, atau solar sesuai barang nyata; tambahkan ukuran pada nama bila perlu.");
        // A broad evidence and number catch, placed below the route-basis prefix and below the
        // "nomor lambung" and "nomor induk karyawan" branches, so those keep their own texts.
        if (key.contains("bukti") || key.contains("referensi") ||
                key.contains("dasar") || key.contains("nomor"))
            return new Guide(
                    "Isi nomor atau keterangan dokumen yang dapat ditelusuri dan sesuai kejadian. Jangan menulis nomor dokumen rekaan.",
                    "Nomor surat jalan atau keterangan hasil hitung awal yang memang tersedia.");
        // Confirmation checkboxes whose label starts with "saya " or contains one of these
        // phrases.
        if (key.startsWith("saya ") || key.contains("sudah saya periksa") ||
                key.contains("benar-benar diterima"))
            return new Guide(
                    "Centang hanya setelah Anda melakukan atau membaca pemeriksaan yang tertulis. Centang bukan pengganti foto, pengukuran atau persetujuan server.",
                    "Setelah jumlah dan kondisi barang diperiksa langsung, baru berikan konfirmasi yang sesuai.");
        // Comes before the notes branch, so "Hasil pemeriksaan" gets the status text even though
        // it also contains "hasil".
        if (key.contains("status") || key.contains("keputusan") ||
                key.contains("hasil pemeriksaan") ||
                key.contains("jenis catatan"))
            return new Guide(
                    "Pilih keadaan atau keputusan berdasarkan pekerjaan dan bukti sebenarnya. Pilihan dapat meminta isian tambahan sebelum dapat disimpan.",
                    "Pilih Hitung ulang bila hasil belum dapat dipastikan; gunakan Selesai hanya setelah tugas benar-benar selesai.");
        // The last keyword branch; its broad words such as "hasil" and "pekerjaan" catch whatever
        // the more specific branches left.
        if (key.contains("catatan") || key.contains("keterangan") ||
                key.contains("uraian") || key.contains("terjadi") ||
                key.contains("keluhan") || key.contains("tindakan") ||
                key.contains("hasil") || key.contains("pekerjaan"))
            return new Guide(
                    "Tulis keadaan, pekerjaan atau keterangan sesuai nama kolom dengan bahasa singkat dan jelas. Sebutkan lokasi, kejadian dan tindak lanjut bila berkaitan.",
                    "Pemeriksaan rak A selesai; ditemukan satu kemasan rusak dan dipisahkan untuk diperiksa. Sesuaikan dengan kejadian nyata.");
        // The fallback lowercases the original text, not the cleaned key, so any outer spaces
        // stay. A null label reaches this line and throws NullPointerException at
        // text.toLowerCase, even though clean() accepted it.
        return new Guide(
                "Isi atau pilih " + text.toLowerCase(Locale.ROOT) +
                        " sesuai keadaan nyata dan keterangan pada formulir. " +
                        "Jika belum diketahui, jangan menebak; simpan draf bila pilihan itu tersedia.",
                "Gunakan nilai dari pemeriksaan, dokumen atau penugasan Anda yang sebenarnya. Contoh hanya petunjuk cara mengisi, bukan data yang harus disalin.");
    }

    /**
     * Immutable pair of help texts with value-based equality.
     */
    static final class Guide {
        private final String explanation, example;

        Guide(String explanation, String example) {
            this.explanation = explanation;
            this.example = example;
        }

        /**
         * Accessors read by message() to assemble the help body.
         */
        public String explanation() { return explanation; }
        public String example() { return example; }

        /**
         * Two Guides are equal when both strings are equal; Objects.equals also treats two null
         * fields as equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof Guide) {
                Guide other = (Guide) o;
                return Objects.equals(explanation, other.explanation)
                        && Objects.equals(example, other.example);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Consistent with equals; Objects.hashCode maps a null field to 0, so equal Guides
            // always give the same hash.
            return 31 * Objects.hashCode(explanation) + Objects.hashCode(example);
        }

        @Override
        public final String toString() {
            // Prints both strings in full.
            return "Guide[explanation=" + explanation + ", example=" + example + "]";
        }
    }
}
