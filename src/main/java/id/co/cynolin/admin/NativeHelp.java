/*
 * Builds a "?" help button for a named screen and shows that screen's help in a scrollable dialog.
 * A screen key is lowercased and tested against an ordered chain of exact, prefix and substring
 * checks in info. The first match yields an Info record of six Indonesian text sections, and a
 * general entry catches everything else. button looks up the Info once, and a click goes through
 * show into showText, which renders Info.text() as the dialog body and hands focus back to the
 * button on dismiss. No state is kept between calls; each dialog and button is built fresh from
 * its arguments.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Holds only static helpers and the nested Info record, so it is used without an instance and
 * nothing is shared between screens.
 */
final class NativeHelp {
    /**
     * The Info is looked up once, when the button is built, so the help shown always matches the
     * screen key given here. A screen whose key changes needs a new button. info never returns
     * null because of its fallback, so info.title is always usable.
     */
    static Button button(Activity activity, String screen) {
        Info info = info(screen);
        Button button = new Button(activity);
        // The theme call runs first, so the text, text size, caps and minimum sizes set below are
        // applied after it and take effect on this button.
        NativeUiTheme.styleButton(button, false);
        // Converts 56dp to pixels from the display density. At density 2.0 that is 112 px, at 1.5
        // it is 84 px, and at 2.625 it is 147 px after rounding.
        int size = Math.round(56f * activity.getResources().getDisplayMetrics().density);
        button.setText("?");
        button.setTextSize(18);
        button.setAllCaps(false);
        // Minimum size is set on the view itself so the touch target stays at least 56dp.
        button.setMinWidth(size);
        // TextView's setMinWidth and View's setMinimumWidth are separate limits, so both are set
        // to keep the 56dp floor whichever one the measure pass honours. The height pair below
        // works the same way.
        button.setMinimumWidth(size);
        button.setMinHeight(size);
        button.setMinimumHeight(size);
        // The visible label is only "?", so screen readers announce "Bantuan" plus the screen
        // title instead.
        button.setContentDescription("Bantuan " + info.title);
        // The lambda captures the button itself as the trigger, so focus can return to it after
        // the dialog closes.
        button.setOnClickListener(v -> show(activity, info, button));
        return button;
    }

    /**
     * Prefixes the title the same way as the content description, and flattens the six Info
     * sections into one body through text().
     */
    private static void show(Activity activity, Info info, View trigger) {
        showText(activity, "Bantuan " + info.title, info.text(), trigger);
    }

    /** Shows the help text in a scrollable alert dialog; focus returns to the
     * invoking view when the dialog is dismissed, if it is still attached. */
    static void showText(Activity activity, String title, String body, View trigger) {
        // 20dp padding in pixels, applied on all four sides. At density 3.0 this gives 60 px.
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        // The ScrollView lets long entries, such as the report steps, scroll inside the dialog
        // instead of being clipped. It holds one child, the message view.
        ScrollView scroll = new ScrollView(activity);
        TextView msg = new TextView(activity);
        msg.setText(body);
        msg.setTextSize(16);
        // A fixed opaque near-white ARGB colour. It is not taken from the dialog theme.
        msg.setTextColor(0xFFF7FBFF);
        msg.setPadding(pad, pad, pad, pad);
        // Adds 4 extra pixels to each line and then multiplies the line height by 1.1.
        msg.setLineSpacing(4, 1.1f);
        scroll.addView(msg);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        // Runs on every dismissal, whether from Tutup, the back key or a tap outside. The
        // attachment check skips the focus request when the trigger has already left its window,
        // for example after the screen was closed.
        dialog.setOnDismissListener(dismissed -> {
            if (trigger.isAttachedToWindow()) trigger.requestFocus();
        });
        dialog.show();
        // getButton only returns the button after show() has built the dialog's views, so this
        // lookup must stay after show.
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Gives the close button the same 56dp minimum height as the help button.
        ok.setMinHeight(Math.round(56f * activity.getResources().getDisplayMetrics().density));
    }

    /**
     * The first test that matches decides the result, so the order of the checks is part of the
     * behaviour. For example, "Field:Camera" becomes "field:camera". It misses the camera: prefix,
     * then matches the photo/camera substring test before the field: prefix is reached, and so
     * gets photo help.
     */
    static Info info(String rawScreen) {
        // Null becomes the empty string, which matches none of the tests below and falls through
        // to the general entry. Locale.ROOT keeps the lowercasing the same on every device locale,
        // so a key's letters map the same way everywhere.
        String s = rawScreen == null ? "" : rawScreen.toLowerCase(Locale.ROOT);
        // The first three keys need an exact match, so a key that only starts with "project:home"
        // falls to later tests.
        if (s.equals("project:home")) return new Info(
                "kelola proyek",
                "Melihat dan membersihkan semua data lokasi aktif pada perangkat ini.",
                "Hanya Pengelola, Admin atau PIC terdaftar yang dapat membersihkan data.",
                "Periksa nama lokasi dan jumlah data. Tekan Bersihkan semua data lokasi, lalu Hapus semua bila sudah benar.",
                "Peta, rencana, progres, unit, BBM, suku cadang, catatan, draf dan foto terkait dibersihkan. Akun, lokasi lain dan server tetap tersimpan.",
                "Jika isi proyek berubah atau masih dipakai lintas lokasi, periksa ulang rinciannya sebelum melanjutkan.");
        if (s.equals("work:fields")) return new Info(
                "pilihan bidang pekerjaan",
                "Memilih bagian aplikasi yang akan dipakai.",
                "Infrastruktur sudah dapat dibuka. Konstruksi & Precast masih dalam pengembangan.",
                "Ketuk Infrastruktur. Masuk atau lengkapi profil bila diminta, kemudian pilih lokasi dan jobdesk.",
                "Menu pekerjaan mengikuti jobdesk yang dipilih. Nama pencatat tetap mengikuti akun.",
                "Pilihan yang masih dalam pengembangan belum dapat dibuka. Data dan laporan yang sudah disimpan tetap tersedia.");
        if (s.equals("work:roles")) return new Info(
                "pilihan jobdesk",
                "Membuka halaman pekerjaan sesuai tugas Anda.",
                "Pastikan lokasi kerja sudah benar. Daftar tugas mengikuti pilihan yang tersedia untuk akun.",
                "Pilih lokasi, lalu ketuk kartu jobdesk. Gunakan Ganti jobdesk untuk berpindah pekerjaan.",
                "Form pekerjaan mengikuti jobdesk. Pilihan tugas tidak mengubah jabatan atau hak akun perusahaan.",
                "Ringkasan dapat dilihat bersama. Perubahan dari ringkasan hanya tersedia untuk akun Admin/PIC melalui Kelola ringkasan.");
        // Any key starting with "reports:" stops here. A key such as "reports:qc" therefore never
        // reaches the qc check.
        if (s.startsWith("reports:")) return new Info("laporan harian PDF",
                "Menyusun dan memeriksa laporan dari catatan yang sudah disimpan menurut lokasi dan tanggal.",
                "Simpan pekerjaan dan foto dahulu. Data pada akun dan lokasi terpilih menjadi sumber laporan.",
                "Pilih lokasi dan tanggal, lalu Buat PDF otomatis. Pratinjau terbuka sebelum penyimpanan. Periksa setiap halaman dengan Sebelumnya/Berikutnya; cubit layar atau tekan + untuk memperbesar. Tekan Sudah diperiksa, simpan PDF lalu pilih tempat simpan.",
                "PDF yang disimpan sama dengan yang diperiksa. Berkas dapat dibuka atau dibagikan melalui tombol yang tersedia.",
                "Jika ada isian yang perlu dibetulkan, kembali ke catatan sumber, simpan perbaikannya, lalu buat PDF baru. Mengubah lokasi/tanggal memerlukan PDF untuk pilihan yang baru. Semua ini dapat dilakukan offline.");
        if (s.equals("site-summary")) return new Info(
                "ringkasan lokasi",
                "Melihat peta dan ringkasan pekerjaan tiap lokasi.",
                "Masuk dengan akunmu. Angka diambil dari laporan yang sudah diterima server.",
                "Tekan Jeda untuk berhenti pada satu lokasi. Gunakan Sebelumnya atau Berikutnya untuk berpindah. Tekan Mulai bekerja untuk mulai bekerja.",
                "Pergantian peta tidak mengganti lokasi tugas atau jabatanmu.",
                "Periksa waktu pembaruan. Data yang belum tersedia ditulis apa adanya; buka Beranda untuk melanjutkan catatan di perangkat.");
        // Every key starting with "camera:" is handled in this block and returns from it.
        if (s.startsWith("camera:")) {
            // Only the exact key "camera:selfie" gets the selfie texts and the 100 KB note. Any
            // other camera: key, such as "camera:doc", gets the documentation texts with 160 KB.
            boolean selfie = s.equals("camera:selfie");
            return new Info(
                    selfie ? "kamera selfie" : "kamera dokumentasi",
                    selfie ? "Mengambil selfie langsung untuk profil atau absensi." : "Mengambil foto pekerjaan dengan kamera perangkat.",
                    "Arahkan kamera ke tempat yang terang. Pastikan lensa bersih dan objek terlihat jelas.",
                    "Tekan Ambil selfie atau Ambil foto, lalu tahan perangkat sebentar. Periksa hasilnya. Pilih Ambil ulang jika belum jelas, atau Gunakan foto jika sudah sesuai.",
                    selfie ? "Selfie dikecilkan otomatis hingga 100 KB." : "Foto dokumentasi dikecilkan otomatis hingga 160 KB, dengan bentuk foto tetap proporsional.",
                    "Jika hasil gelap atau kabur, tambah cahaya dan ambil ulang. Batal kembali ke isian tanpa menyimpan foto baru.");
        }
        if (s.startsWith("attendance:")) return new Info("absensi",
                "Mencatat masuk dan pulang dengan selfie.",
                "Lengkapi profil, NIK karyawan, selfie profil dan penempatan yang disetujui pengelola. Periksa jadwal shift dan jam perangkat.",
                "Tekan Absen masuk, ambil selfie, lalu simpan. Saat pulang, buka catatan yang sama dan ambil selfie baru. Gunakan Sinkron absensi saat tersambung.",
                "Catatan tetap di perangkat saat offline. Diterima server dan disetujui PIC adalah dua status berbeda.",
                "Jangan buat absen masuk kedua. Jika lupa pulang atau jam salah, koreksi catatan yang sama dengan alasan. Rekap belum menghitung gaji.");
        if (s.startsWith("backup:")) {
            return new Info("cadangan",
                    "Membuat salinan pekerjaan dan memulihkannya.",
                    "Simpan isianmu dahulu. Pilih tempat simpan di luar aplikasi dan simpan sandi pemulihan dengan baik.",
                    "Pilih Buat cadangan, isi sandi minimal 12 karakter, lalu pilih tempat simpan. Untuk memulihkan, pilih berkas .deltacadangan, isi sandinya dan baca pratinjau.",
                    "Laporan, draf, foto, peta, riwayat dan antrean ikut dicadangkan. Data yang sama dilewati; login dan pengiriman tidak berjalan otomatis.",
                    "Jika berkas rusak atau ada data berbeda, baca pesan sebelum melanjutkan. Pertahankan berkas asli dan pekerjaan terbaru.");
        }
        if (s.startsWith("references:")) return new Info(
                "acuan pekerjaan site",
                "Mengambil rencana, unit dan katalog barang yang sudah dikirim tim.",
                "Gunakan akun dengan penempatan site yang benar. Sambungkan internet untuk memperbarui acuan.",
                "Perbarui acuan, lalu kembali ke formulir pekerjaan. Pilih rencana, unit atau barang yang diperlukan dari sana.",
                "Salinan yang sudah diambil dapat menjadi acuan saat offline. Catatan petugas lain tetap milik pencatatnya.",
                "Jika belum ada sumber, minta PIC atau petugas terkait mengirim laporannya. Jumlah persediaan dilihat di Persediaan tim, bukan dari banyaknya kartu barang.");
        if (s.startsWith("operational:")) return new Info(
                "pekerjaan dari tim",
                "Memakai pekerjaan yang sudah dikirim petugas lain sebagai sumber tindak lanjut.",
                "Pilih site dan jenis pekerjaan yang sesuai. Sambungkan internet untuk membaca sumber baru.",
                "Perbarui daftar, lalu ketuk pekerjaan yang diperlukan. Setelah sumber tersimpan, pilih sumber itu di formulirmu.",
                "Sumber dan foto yang diambil dapat dipakai saat offline. Laporanmu tetap terpisah dari laporan petugas sumber.",
                "Jika sumber belum muncul, minta pencatat memastikan laporannya sudah diterima server. Jangan membuat ulang hasil kerja orang lain sebagai laporanmu.");
        if (s.startsWith("resources:")) return new Info(
                "persediaan tim",
                "Melihat saldo barang, sparepart, BBM dan material yang sudah diterima server.",
                "Pastikan lokasi tugas benar dan sambungkan internet untuk memperbarui buku.",
                "Tekan Perbarui buku persediaan. Periksa tanggal buku dan barang yang akan dipakai.",
                "Catatan yang belum dikirim belum masuk saldo server. Saldo belum diketahui berbeda dari nol.",
                "Jika ada perubahan di perangkat, kirim dahulu lalu perbarui buku sebelum menyimpan hasil hitung atau penyesuaian. Isian hitung dan foto dapat disimpan sebagai draf.");
        // This check comes before the unit/operation/fuel check further down. A key such as
        // "unit:retase" therefore gets Driver retase help, not unit help.
        if (s.contains("retase")) return new Info(
                "retase Driver",
                "Mencatat rit angkutan dan jumlah material yang benar-benar diukur.",
                "Pilih unit, versi rencana dan quarry yang benar. Ambil acuan atau penugasan dari tim bila diperlukan.",
                "Pilih tanggal dan unit. Isi rit. Jika ada hasil ukur, isi jumlah, satuan dan dasar ukurnya. Periksa tujuan angkut lalu simpan.",
                "Rit tidak otomatis menjadi volume, progres jalan atau material diterima.",
                "Jika sumber belum tersedia, perbarui acuan site. Untuk memperbaiki laporan, buka catatan yang sama dan isi alasan perubahan.");
        if (s.startsWith("sites:")) return new Info(
                "lokasi kerja",
                "Melihat lokasi aktif dan mengelola daftarnya.",
                "Hanya akun pengelola yang berhak menambah, menghapus atau mengaktifkan lokasi.",
                "Perbarui daftar, pilih tindakan lalu periksa nama lokasi sebelum menyimpan.",
                "Perubahan berlaku setelah dikonfirmasi server. Catatan dan dokumen lama tetap tersimpan.",
                "Periksa koneksi dan akun pengelola. Daftar terakhir tetap tersedia saat offline; perubahan lokasi menunggu server.");
        if (s.startsWith("planning:")) return new Info(
                "rencana dan progres",
                "Menyiapkan rencana jalan, tugas unit dan hasil pekerjaan.",
                "PIC menyiapkan GeoPDF berkoordinat, jalur dan titik quarry. Petugas lain dapat mengambil acuan yang sudah dikirim.",
                "Pilih jalur dan tanggal, lalu atur target melalui tabel Bulanan, Mingguan, atau Harian. Gunakan Bagi target otomatis untuk mulai, ketuk angka untuk menyesuaikan dan isi 0 pada hari tanpa pekerjaan. Pastikan jumlah target sesuai panjang pekerjaan, lalu simpan. Catat hasil setiap hari melalui Progres fisik jalan; gunakan Tugas harian untuk penugasan unit.",
                "Koreksi rencana membuat versi baru. Bagian progres yang bertumpuk dihitung satu kali pada versi yang sama. Penugasan belum berarti pekerjaan selesai.",
                "Tanpa laporan, progres belum diketahui. Gunakan peta asli; lokasi perangkat tidak menggantikan quarry atau batas jalur.");
        // Keys starting with "supply:" stop here, so "supply:stock" never reaches the later
        // stock/movement check.
        if (s.startsWith("supply:")) return new Info(
                "persediaan dan DO",
                "Mencatat permintaan, pengiriman, penerimaan dan hitung fisik gudang.",
                "Pilih barang, satuan dan lokasi yang tepat. Pengiriman DO berasal dari Gudang Kantor (Karangan).",
                "Catat barang dan jumlahnya. Untuk DO, catat penyerahan yang nyata. Di tujuan, periksa jumlah, kondisi dan foto sebelum menyimpan penerimaan.",
                "Penyerahan mengurangi stok sumber. DO tiba belum berarti barang diterima. Hasil hitung fisik tidak langsung mengubah saldo.",
                "Jangan mengulang penerimaan untuk memperbaiki selisih. Koreksi catatan yang sama dengan alasan. Sebelum penyesuaian, kirim perubahan dan perbarui buku persediaan.");
        // A plain substring test, so any key containing "qc" or "opname" that got past the earlier
        // checks lands here. For example, "field:qc" gets this entry because the field: prefix is
        // tested later.
        if (s.contains("qc") || s.contains("opname")) return new Info(
                "pemeriksaan pekerjaan",
                "Mencatat temuan mutu, ukuran dan pemeriksaan hasil pekerjaan.",
                "Pilih versi rencana. Opname memerlukan laporan realisasi sumber yang sudah dibaca dan hasil ukur lapangan.",
                "Pilih sumber dan ruas. Isi hasil pengamatan atau ukuran, nama pemeriksa serta acuan yang tersedia. Simpan foto bila diperlukan.",
                "QC belum menetapkan lulus atau gagal mutu. Opname terpisah dari progres realisasi dan belum menjadi berita acara bertanda tangan.",
                "Jika sumber berubah, periksa lagi sebelum mengoreksi. Rentang penerimaan yang bertumpuk tidak dihitung ganda.");
        // Substring matches on "daily" or "packet" for any key left over from the earlier checks.
        if (s.contains("daily") || s.contains("packet")) return new Info(
                "pemeriksaan laporan",
                "Membaca catatan yang akan dikirim untuk satu lokasi dan tanggal.",
                "Simpan laporan yang selesai. Periksa draf dan pesan yang perlu diperbaiki.",
                "Baca ringkasan, centang konfirmasi yang tampil, lalu tekan Siapkan pengiriman. Setelah itu pilih Kirim laporan ke server.",
                "Draf tetap di perangkat. Laporan baru dinyatakan diterima setelah ada konfirmasi server.",
                "Jika sumber berubah, baca ringkasan dan siapkan kembali. Saat offline, catatan dan antrean tetap tersimpan.");
        if (s.startsWith("office:")) return new Info(
                "pengiriman laporan",
                "Mengirim catatan dan foto yang sudah diperiksa.",
                "Gunakan akunmu dan laporan yang sudah disiapkan. Proyek tujuan mengikuti penempatan akun.",
                "Pilih tanggal lalu tekan Kirim laporan. Jika terputus, buka laporan yang sama dan lanjutkan; tidak perlu membuat catatan baru.",
                "Laporan dinyatakan diterima setelah isi dan foto dikonfirmasi server. Jika dibagi beberapa bagian, semuanya tetap satu kelompok pengiriman.",
                "Saat offline antrean tetap tersimpan. Jika ada perbedaan versi, minta pengelola memilih hasilnya, lalu gunakan Samakan catatan di perangkat sebelum menyiapkan pengiriman baru.");
        if (s.startsWith("search:")) return new Info(
                "pencarian barang",
                "Mencari barang berdasarkan nama, kode atau istilah lain.",
                "Pilih lokasi dan pastikan barang sudah ada di katalog.",
                "Ketik minimal dua huruf. Periksa nama, kode, ukuran dan foto sebelum memilih barang.",
                "Hasil pencarian membantu menemukan calon barang. Kemiripan nama belum berarti barangnya cocok.",
                "Pencarian nama dan kode tetap dapat digunakan. Jika memakai AI offline, tunggu sampai selesai dimuat dan tetap periksa kecocokannya.");
        if (s.contains("map") || s.equals("maps")) return new Info(
                "peta dan GeoPDF",
                "Membuka peta berkoordinat dan menggambar jalur pekerjaan.",
                "Siapkan GeoPDF asli. PDF gambar biasa dapat dibuka melalui Dokumen.",
                "Impor GeoPDF, buka peta lalu pilih Gambar jalur. Ketuk titik dalam bingkai peta utama, beri nama dan simpan.",
                "Peta dan jalur tersimpan di perangkat. Pilih Tampilkan peta ini di Beranda untuk ringkasan lokasi.",
                "Jika sumber hilang atau rusak, impor PDF asli dengan isi yang sama. Titik pada legenda atau inset tidak digunakan sebagai jalur.");
        // Catches photo or camera keys that do not start with "camera:". Those that do were
        // already answered by the camera block above.
        if (s.contains("photo") || s.contains("camera")) return new Info(
                "foto dokumentasi",
                "Menambahkan foto kamera atau galeri pada catatan.",
                "Pilih catatan tujuan. Izinkan kamera saat diminta untuk mengambil foto.",
                "Pilih Ambil foto kamera atau galeri. Periksa hasilnya sebelum menggunakan foto.",
                "Foto dikecilkan otomatis dan disimpan di perangkat. Foto kamera memuat lokasi tugas dan waktu WITA. Foto galeri tidak diberi waktu pengambilan buatan.",
                "Jika kamera belum dapat digunakan, kembali lalu pilih galeri. Ganti foto yang hilang atau rusak dengan sumber yang benar.");
        // Comes after the photo/camera and map checks, so "field:photo" gets photo help, while a
        // plain field: key gets this entry.
        if (s.startsWith("field:")) return new Info(
                "pekerjaan lapangan",
                "Mencatat kendala, pekerjaan pendukung, material dan kondisi unit.",
                "Pilih lokasi, unit atau pekerjaan yang benar. Ambil sumber dari tim bila diperlukan.",
                "Isi keadaan atau jumlah sebenarnya lalu simpan. Untuk memperbaiki, buka catatan tersimpan dan isi alasan perubahan.",
                "Laporan tetap di perangkat saat offline. Penerimaan material perlu diperiksa dan dikonfirmasi. Pengingat servis memakai batas dan meter yang dicatat.",
                "Kendala yang selesai memerlukan tindak lanjut dan bukti. Isian yang belum lengkap dapat disimpan sebagai draf.");
        // Checked before the unit test, so a key like "unit-maintenance" gets maintenance help. A
        // key like "field:maintenance" has already matched the field: prefix and stops there.
        if (s.contains("maintenance")) return new Info(
                "perawatan unit",
                "Mencatat keluhan, penugasan mekanik dan hasil perbaikan.",
                "Pilih unit dan siapkan keluhan. Ambil tiket dari tim jika melanjutkan pekerjaan orang lain.",
                "Pilih keluhan sumber bila ada, lalu isi tindakan sesuai kejadian. Untuk selesai, lengkapi hasil, tanggal, pemeriksa dan acuan bukti.",
                "Tindak lanjut dan koreksi menyimpan riwayat. Pengingat servis mengikuti profil dan meter unit.",
                "Jika keluhan muncul kembali, lanjutkan dari tiket yang sama dengan alasan. Pertahankan riwayat perbaikan.");
        // Any remaining key containing "fuel", "operation" or "unit" as a substring ends up here,
        // including keys where that text is only part of a longer word.
        if (s.contains("fuel") || s.contains("operation") || s.contains("unit")) return new Info(
                "unit, operasional dan BBM",
                "Operator mencatat pekerjaan alat, HM, jam kerja dan waktu menunggu. Driver mencatat retase angkutan.",
                "Pilih nomor lambung dan jenis meter yang benar. Ambil acuan unit atau penugasan tim jika diperlukan.",
                "Isi tanggal, kegiatan dan meter awal/akhir. Isi jam kerja dan waktu menunggu sesuai catatan. Untuk BBM, pilih pengisian atau pemakaian terukur lalu isi liter sebenarnya.",
                "Pengisian dan pemakaian terukur ditampilkan terpisah. Angkanya tidak ditebak otomatis.",
                "Periksa jenis meter dan urutan bacaan. Untuk koreksi, buka laporan yang sama dan isi alasan perubahan.");
        // Keys starting with "supply:" or containing "retase" never reach this stock check,
        // because both are tested earlier.
        if (s.contains("stock") || s.contains("movement")) return new Info(
                "persediaan",
                "Mencatat barang serta jumlah masuk dan keluar.",
                "Siapkan identitas barang, satuan dan tempat penyimpanan. Periksa katalog agar tidak mendaftarkan barang yang sama dua kali.",
                "Pilih barang, lalu catat stok awal, penerimaan atau pengeluaran yang nyata. Gunakan DO untuk pengiriman antarlokasi.",
                "Stok awal yang belum diketahui tidak dianggap nol. Saldo negatif tetap terlihat agar dapat diperiksa.",
                "Jangan membuat stok awal kedua. Periksa sumber transaksi dan gunakan koreksi dengan alasan. Perbarui Persediaan tim untuk melihat saldo yang diterima server.");
        // Mixes a prefix test with two exact keys. "profile" matches only on its own, and
        // something like "profile:edit" falls through to the general entry.
        if (s.startsWith("account:") || s.equals("workspace") || s.equals("profile")) return new Info(
                "akun dan profil kerja",
                "Melihat identitas akun dan tugas kerja.",
                "Gunakan nama, NIK karyawan, selfie profil dan posisi yang benar saat mendaftar.",
                "Lengkapi data yang diminta lalu ajukan kepada pengelola. Setelah disetujui, buka Beranda untuk memilih lokasi dan tugas lapangan.",
                "Nama mengikuti akun. Lokasi dan tugas lapangan dapat dipilih melalui kartu Lokasi & tugas. Hak pengelola dan persetujuan tetap mengikuti akun yang disahkan.",
                "Jika masih menunggu atau penempatan salah, hubungi pengelola. Catatan di akun asal tetap tersimpan; gunakan akun yang tepat untuk melanjutkannya.");
        // The general entry for null, empty and every unrecognised key, so callers can pass any
        // string.
        return new Info(
                "aplikasi Contoh Karya",
                "Membuka tugas dan catatan pada lokasi pilihan Anda.",
                "Masuk dengan akun terdaftar. Pastikan profil dan penempatan sudah disetujui.",
                "Buka tugas dari Beranda, isi yang wajib lalu simpan. Ketuk catatan tersimpan untuk memperbaiki atau melihat riwayat. Tombol kembali mengembalikanmu ke halaman sebelumnya.",
                "Catatan tersimpan di ruang akunmu di perangkat. Tersimpan di perangkat berbeda dari diterima server.",
                "Simpan isian yang belum selesai sebagai draf. Baca pesan pada formulir dan gunakan tombol ? untuk bantuan halaman yang sedang dibuka.");
    }

    /**
     * Each entry carries a title and five body sections. The title is not part of text(); it is
     * used for the dialog title and the button's content description.
     */
    record Info(String title, String use, String prerequisite, String steps, String result, String troubleshooting) {
        String text() {
            // Joins the five sections in a fixed order, each under an Indonesian heading, with a
            // blank line between them. A null component would show up as the word null, since Java
            // string concatenation prints it that way.
            return "Di halaman ini\n" + use + "\n\nSiapkan\n" + prerequisite + "\n\nCaranya\n" + steps + "\n\nSetelah itu\n" + result + "\n\nKalau belum bisa\n" + troubleshooting;
        }
    }
}
