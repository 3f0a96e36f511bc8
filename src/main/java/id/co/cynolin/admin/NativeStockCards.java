/*
 * Lays out stock rows as tappable cards in one or two columns and loads each card's photo and
 * balance from device storage only while the card is near the viewport. Filtered rows become a
 * Grid of Entry objects. Scroll and layout callbacks drive visible(), which calls activate() or
 * release() on each entry. Two shared single-thread workers decode thumbnails and compute ledger
 * balances, and their results are posted back to the main thread. A per-entry serial number drops
 * results that finish after the entry was released or reactivated. In list mode, tapping a
 * finished item opens a bottom-sheet preview dialog that mirrors the card's photo and balance.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Barang sebagai kartu sentuh yang stabil. Foto dan saldo dibaca lambat dari laci perangkat,
 * tidak pernah dari jaringan, dan hanya yang terlihat yang memegang resourc.
 */
final class NativeStockCards {
    /**
     * Maps each picker card view to its spoken label. Weak keys let the entry vanish once the card
     * view is collected, so the registry never keeps detached cards alive.
     */
    private static final WeakHashMap<View, String> PICKER_LABELS = new WeakHashMap<>();
    /** Worker berbagi untuk semua pemilih. */
    private static final ScheduledThreadPoolExecutor PHOTOS=worker("delta-stock-thumbnails");
    /**
     * Both workers are single-threaded, so photo decodes run one at a time in submission order,
     * and so do balance reads.
     */
    private static final ScheduledThreadPoolExecutor BALANCES=worker("delta-stock-balances");

    private NativeStockCards(){}

    /**
     * WeakHashMap is not synchronized, so any thread other than the main looper gets an empty
     * string without touching the map; an unregistered view also yields an empty string.
     */
    static String pickerLabel(View v){
        if(Looper.myLooper()!=Looper.getMainLooper())return"";
        String label=PICKER_LABELS.get(v);
        return label==null?"":label;
    }

    /** Menjalankan aksi setelah pembacaan saldo yang sudah antre. */
    static void afterReads(Runnable action){
        // BALANCES has a single thread, so the action runs after every balance read already in its
        // queue; reads that were cancelled have been removed from the queue and are not waited
        // for.
        BALANCES.execute(action);
    }

    /**
     * Builds a one-thread pool with daemon threads, so an idle worker never keeps the process
     * alive.
     */
    private static ScheduledThreadPoolExecutor worker(String name){
        ScheduledThreadPoolExecutor executor=new ScheduledThreadPoolExecutor(1, runnable->{
            Thread thread=new Thread(runnable,name);
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled futures are dropped from the queue at once rather than waiting there until
        // their turn.
        executor.setRemoveOnCancelPolicy(true);
        // With core timeout allowed, the lone thread exits after 20 idle seconds and is recreated
        // on the next submit.
        executor.setKeepAliveTime(20,TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * List mode with no extra note per card and with previews enabled.
     */
    static void render(Activity activity,NativeStore store,JSONArray rows,LinearLayout mount,
                       Consumer<JSONObject> onSelect){
        render(activity,store,rows,mount,onSelect,row->"");
    }

    static void render(Activity activity,NativeStore store,JSONArray rows,LinearLayout mount,
                       Consumer<JSONObject> onSelect,Function<JSONObject,String> note){
        render(activity,store,rows,mount,onSelect,note,true);
    }

    /** Pemilih langsung memanggil onSelect; pratinjau hanya muncul pada daftar barang. */
    static void renderPicker(Activity activity,NativeStore store,JSONArray rows,LinearLayout mount,
                             Consumer<JSONObject> onSelect){
        // The preview flag is false, so a tap goes straight to onSelect and the card is registered
        // in PICKER_LABELS.
        render(activity,store,rows,mount,onSelect,row->"",false);
    }

    private static void render(Activity activity,NativeStore store,JSONArray rows,LinearLayout mount,
                               Consumer<JSONObject> onSelect,Function<JSONObject,String> note,
                               boolean preview){
        // Keeps only rows whose kind is "stock" and which carry a body object, so card() and the
        // workers can read body without null checks; kept rows pass through NativeJson.copy before
        // use.
        JSONArray cleanRows=new JSONArray();
        for(int i=0;i<rows.length();i++){
            JSONObject row=rows.optJSONObject(i);
            if(row!=null&&row.optString("kind").equals("stock")&&row.optJSONObject("body")!=null)
                cleanRows.put(NativeJson.copy(row));
        }
        // When no row qualifies, nothing is mounted, not even an empty grid.
        if(cleanRows.length()==0)return;
        Grid grid=new Grid(activity,store,cleanRows,onSelect,note,preview);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.topMargin=NativeUiTheme.dp(activity,12);
        mount.addView(grid,params);
    }

    /**
     * Owns the cards and their background jobs; once detached it is closed for good, and every
     * later callback or worker result is ignored.
     */
    private static final class Grid extends LinearLayout{
        private final Activity activity;
        private final Handler main=new Handler(Looper.getMainLooper());
        /** Urutan setata dan logis; sumber tunggal untuk pemasangan pada daerah lihat. */
        private final List<Entry> entries=new ArrayList<>();
        private final NativeStore store;private final boolean preview;
        /**
         * Account, origin and day are captured once. bound() compares account and origin with the
         * live values, so a switch of account or service stops taps and drops results. Every
         * ledger read uses the day captured here.
         */
        private final Context scope;private final String account,origin,day;
        /**
         * closed is set on detach and never cleared. observer is kept so the listeners can be
         * removed from the same observer they were added to.
         */
        private ViewTreeObserver observer;private boolean closed;
        private final ViewTreeObserver.OnScrollChangedListener scrollListener=this::visible;
        private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener=this::visible;
        /** Pratinjau tunggal yang aktif; tidak pernah bertahan saat latar belakang terlepas. */
        private Dialog previewDialog;private Entry previewEntry;private ImageView previewPhoto;
        private TextView previewBalance;

        /**
         * Example with three rows, a 400dp-wide screen and font scale 1.0: two columns, rows 0 and
         * 1 share the first line, and row 2 sits in the second line next to a blank spacer.
         */
        Grid(Activity activity,NativeStore store,JSONArray rows,Consumer<JSONObject> onSelect,
             Function<JSONObject,String> note,boolean preview){
            super(activity);this.activity=activity;
            this.store=store;this.preview=preview;scope=store.context();
            account=NativeAccountStorage.activeAccountId(scope);
            origin=NativeAccountStorage.serviceOrigin(scope);day=NativeRules.today();
            setOrientation(VERTICAL);
            // Dua kolom bila layar cukup lebar dan skala huruf tidak besar.
            int columns=rows.length()>1&&getResources().getConfiguration().screenWidthDp>=360
                    &&getResources().getConfiguration().fontScale<=1.15f?2:1;
            // A new horizontal line starts whenever i is a multiple of the column count; every
            // line after the first is 12dp below the one before it.
            LinearLayout line=null;
            for(int i=0;i<rows.length();i++){
                if(i%columns==0){
                    line=new LinearLayout(activity);line.setOrientation(HORIZONTAL);line.setBaselineAligned(false);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
                    params.topMargin=i==0?0:dp(12);
                    addView(line,params);
                }
                Entry entry=card(rows.optJSONObject(i),columns,onSelect,note);
                entries.add(entry);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-1,1);
                // A left card gets 6dp on its right and a right card gets 6dp on its left, so the
                // two are 12dp apart and their outer edges stay flush.
                if(columns==2){params.leftMargin=i%2==0?0:dp(6);params.rightMargin=i%2==0?dp(6):0;}
                line.addView(entry.card,params);
            }
            // An odd count in two columns leaves the last card alone; the weighted empty view
            // keeps it at half width instead of stretching across the line.
            if(columns==2&&rows.length()%2!=0)
                line.addView(new View(activity),new LinearLayout.LayoutParams(0,-1,1));
        }

        private int dp(int value){return NativeUiTheme.dp(activity,value);}

        private TextView text(String value,int sp,boolean bold,int color,int maxLines){
            TextView textView=new TextView(activity);
            textView.setText(value);textView.setTextSize(sp);textView.setTextColor(color);
            textView.setLineSpacing(dp(2),1);NativeUiTheme.textFace(textView,bold);
            textView.setMaxLines(maxLines);textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return textView;
        }

        private void addText(LinearLayout parent,TextView textView,int topDp){
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
            params.topMargin=dp(topDp);parent.addView(textView,params);
        }

        /**
         * Builds one card: a media frame whose placeholder sits over the photo, then name,
         * balance, location, status and an optional hint. It returns the Entry that activate and
         * release will drive.
         */
        private Entry card(JSONObject row,int columns,Consumer<JSONObject> onSelect,
                           Function<JSONObject,String> note){
            JSONObject body=row.optJSONObject("body");
            String name=row.optString("title").isBlank()?body.optString("name"):row.optString("title");
            String location=body.optString("location").isBlank()?"Lokasi rak belum diisi"
                    :body.optString("location");
            boolean draft=row.optString("status").equals("draft");
            // An item counts as pending when the store holds a working copy for its id, even if
            // its saved status is not draft.
            boolean pending=store.workingCopy(row.optString("id"))!=null;
            String status=draft?"Belum selesai":(pending?"Perubahan belum selesai":"Tersimpan di perangkat");
            String hint=note.apply(row);if(hint==null)hint="";
            LinearLayout card=new LinearLayout(activity);card.setOrientation(VERTICAL);
            NativeUiTheme.styleCard(card);card.setMinimumHeight(dp(56));
            card.setFocusable(true);card.setClickable(true);
            FrameLayout mediaFrame=new FrameLayout(activity);
            mediaFrame.setBackground(NativeUiTheme.surface(activity,0xa83d5c7c,20,false));
            // The media area is shorter in two-column mode (132dp against 166dp), so paired cards
            // keep a sensible aspect.
            card.addView(mediaFrame,new LinearLayout.LayoutParams(-1,dp(columns==2?132:166)));
            ImageView photo=new ImageView(activity);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setPadding(dp(3), dp(3), dp(3), dp(3));
            mediaFrame.addView(photo,new FrameLayout.LayoutParams(-1,-1));
            LinearLayout placeholder=new LinearLayout(activity);placeholder.setOrientation(VERTICAL);
            placeholder.setGravity(Gravity.CENTER);
            ImageView icon=new ImageView(activity);icon.setImageResource(R.drawable.dash_package);
            icon.setColorFilter(0xffd0deeb);placeholder.addView(icon,new LinearLayout.LayoutParams(dp(32),dp(32)));
            TextView placeholderText=text("Belum ada foto",14,false,0xffd0deeb,2);
            placeholderText.setGravity(Gravity.CENTER);addText(placeholder,placeholderText,6);
            mediaFrame.addView(placeholder,new FrameLayout.LayoutParams(-1,-1));
            LinearLayout details=new LinearLayout(activity);details.setOrientation(VERTICAL);
            details.setPadding(dp(12),dp(12),dp(12),dp(12));
            card.addView(details,new LinearLayout.LayoutParams(-1,-2));
            addText(details,text(name,16,true,0xfff7fbff,3),0);
            // Draft cards show a fixed message. Every other card shows a checking message until a
            // balance result replaces it.
            TextView balance=text(draft?"Jumlah belum dikonfirmasi":"Memeriksa saldo…",16,true,0xffb8ddff,3);
            addText(details,balance,7);
            addText(details,text(location,14,false,0xffd0deeb,2),5);
            addText(details,text(status,14,false,draft||pending?0xffffa6af:0xffd0deeb,2),7);
            if(!hint.isBlank())addText(details,text(hint,14,false,0xffd0deeb,3),7);
            Entry entry=new Entry(row,card,photo,placeholder,placeholderText,balance,name,
                    location,status,hint);
            // Draf tidak dihitung saldonya, sehingga teks awal tetap dipertahankan.
            entry.balanceLoaded=draft;
            entry.actionLabel=draft?"Ketuk untuk melanjutkan draf."
                    :(preview?"Ketuk untuk membuka ringkasan barang.":"Ketuk untuk memilih barang.");
            entry.describe();
            // Registri global menyimpan hanya pemilih jadi; daftar barang biasa tetap tanpa tanda.
            if(!preview&&!draft)PICKER_LABELS.put(card,"Pilih barang: "+name+" · "+body.optString("unit")
                    +" · "+location);
            // Taps are ignored once the grid is no longer bound. In list mode a finished item
            // opens the preview; drafts, and every card in picker mode, go straight to onSelect
            // with a copy of the row.
            card.setOnClickListener(v->{
                if(!bound())return;
                if(preview&&!draft)showPreview(entry,onSelect);
                else onSelect.accept(NativeJson.copy(row));
            });
            // Screen readers announce each card as a button, matching its click behaviour.
            card.setAccessibilityDelegate(new AccessibilityDelegate(){
                @Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){
                    super.onInitializeAccessibilityNodeInfo(host,info);
                    info.setClassName(android.widget.Button.class.getName());
                }
            });
            // Kartu dibaca sebagai satu kontrol; bagian di dalamnya disembunyikan dari aksesibilitas.
            for(int i=0;i<card.getChildCount();i++)card.getChildAt(i).setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            return entry;
        }

        /**
         * True only while the grid is attached, the activity is alive, and the active account and
         * service origin still match the ones captured at construction.
         */
        private boolean bound(){
            return!closed&&!activity.isFinishing()&&!activity.isDestroyed()
                    &&account.equals(NativeAccountStorage.activeAccountId(scope))
                    &&origin.equals(NativeAccountStorage.serviceOrigin(scope));
        }

        /**
         * A closed grid does not re-register listeners. The posted visible() runs after the first
         * layout, when card positions and heights are known.
         */
        @Override protected void onAttachedToWindow(){
            super.onAttachedToWindow();if(closed)return;
            observer=getViewTreeObserver();
            observer.addOnScrollChangedListener(scrollListener);
            observer.addOnGlobalLayoutListener(globalLayoutListener);
            post(this::visible);
        }

        /**
         * Closing first makes any pending worker post or tap a no-op. Then listeners are removed,
         * if their observer is still alive, and every card's bitmap and jobs are released.
         */
        @Override protected void onDetachedFromWindow(){
            closed=true;dismissPreview();
            if(observer!=null&&observer.isAlive()){
                observer.removeOnScrollChangedListener(scrollListener);
                observer.removeOnGlobalLayoutListener(globalLayoutListener);
            }
            observer=null;
            for(Entry entry:entries)release(entry);
            super.onDetachedFromWindow();
        }

        /**
         * Clearing the preview image drops its reference to the entry's bitmap, which release()
         * may recycle next.
         */
        private void dismissPreview(){
            if(previewDialog!=null)previewDialog.dismiss();
            previewDialog=null;previewEntry=null;
            if(previewPhoto!=null)previewPhoto.setImageDrawable(null);
            previewPhoto=null;previewBalance=null;
        }

        /**
         * Copies fresh balance text and colour, and the photo once it is decoded, into the open
         * preview, but only when that preview belongs to this entry and the grid is still bound.
         */
        private void updatePreview(Entry entry){
            if(previewEntry!=entry||previewDialog==null||!bound())return;
            if(previewBalance!=null){
                previewBalance.setText(entry.balance.getText());
                previewBalance.setTextColor(entry.balance.getCurrentTextColor());
            }
            if(previewPhoto!=null){
                previewPhoto.setContentDescription(entry.photoLabel);
                if(entry.bitmap!=null&&!entry.bitmap.isRecycled()){
                    // The placeholder icon was padded 24dp; padding is removed so the real photo
                    // fills the frame.
                    previewPhoto.setPadding(0,0,0,0);
                    previewPhoto.setImageBitmap(entry.bitmap);
                }
            }
        }

        /**
         * Sheet text wraps without limit or ellipsis and stays readable by accessibility services,
         * unlike card text, which is hidden behind the card's description.
         */
        private TextView sheetText(String value,int sp,boolean bold,int color){
            TextView view=text(value,sp,bold,color,Integer.MAX_VALUE);view.setEllipsize(null);
            view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            return view;
        }

        /**
         * Any earlier preview is closed first, so there is at most one dialog. previewDialog,
         * previewEntry, previewPhoto and previewBalance track that dialog so updatePreview and
         * release can reach it.
         */
        private void showPreview(Entry entry,Consumer<JSONObject> onSelect){
            dismissPreview();if(!bound())return;
            Dialog dialog=new Dialog(activity);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setTitle("Ringkasan barang");
            // Stored before the dialog is shown, so a worker result that lands during construction
            // already matches previewEntry.
            previewDialog=dialog;previewEntry=entry;
            LinearLayout sheet=new LinearLayout(activity);sheet.setOrientation(VERTICAL);
            sheet.setPadding(dp(20),dp(10),dp(20),dp(20));
            NativeUiTheme.styleChrome(sheet,28);sheet.setBackground(NativeUiTheme.elevatedSheet(activity,28));
            View handle=new View(activity);
            handle.setBackground(NativeUiTheme.surface(activity,0xffc3d5e9,4,false));
            LinearLayout.LayoutParams handleParams=new LinearLayout.LayoutParams(dp(48),dp(4));
            handleParams.gravity=Gravity.CENTER_HORIZONTAL;handleParams.bottomMargin=dp(4);
            sheet.addView(handle,handleParams);
            handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(sheetText("Ringkasan barang",16,true,0xfff7fbff),
                    new LinearLayout.LayoutParams(0,-2,1));
            Button help=NativeHelp.button(activity,"list:stock");help.setPadding(0,0,0,0);
            LinearLayout.LayoutParams helpParams=new LinearLayout.LayoutParams(dp(56),dp(56));
            helpParams.rightMargin=dp(6);head.addView(help,helpParams);
            ImageButton close=new ImageButton(activity);
            close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            close.setColorFilter(0xffb8ddff);close.setContentDescription("Tutup ringkasan barang");
            close.setBackground(NativeUiTheme.ripple(activity,0xffffffff,24,true));
            close.setOnClickListener(v->dialog.dismiss());
            head.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));sheet.addView(head);
            // Setiap bagian memiliki batas tinggi adaptif; ScrollView hanya aktif bila layar pendek.
            ScrollView content=new ScrollView(activity);content.setFillViewport(false);
            LinearLayout body=new LinearLayout(activity);body.setOrientation(VERTICAL);
            content.addView(body);sheet.addView(content,new LinearLayout.LayoutParams(-1,-2));
            // Skala 1,3 memilih kolom tunggal sebelum badan menjadi terlalu sempit.
            int mode=getResources().getConfiguration().fontScale>1.3f?VERTICAL:HORIZONTAL;
            LinearLayout media=new LinearLayout(activity);media.setOrientation(mode);
            media.setGravity(Gravity.CENTER_VERTICAL);media.setPadding(0,dp(12),0,dp(12));
            ImageView photo=new ImageView(activity);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setBackground(NativeUiTheme.surface(activity,0xa83d5c7c,20,false));
            photo.setClipToOutline(true);photo.setContentDescription(entry.photoLabel);
            if(entry.bitmap!=null&&!entry.bitmap.isRecycled())photo.setImageBitmap(entry.bitmap);
            else{photo.setImageResource(R.drawable.dash_package);photo.setPadding(dp(24),dp(24),dp(24),dp(24));}
            previewPhoto=photo;
            media.addView(photo,new LinearLayout.LayoutParams(mode==VERTICAL?-1:dp(180),dp(132)));
            LinearLayout info=new LinearLayout(activity);info.setOrientation(VERTICAL);
            info.setPadding(mode==VERTICAL?0:dp(16),mode==VERTICAL?dp(12):0,0,0);
            info.addView(sheetText(entry.name,18,true,0xfff7fbff));
            TextView category=sheetText(entry.row.optJSONObject("body").optString("category","Barang"),
                    14,false,0xffd0deeb);
            LinearLayout.LayoutParams categoryParams=new LinearLayout.LayoutParams(-1,-2);
            categoryParams.topMargin=dp(6);info.addView(category,categoryParams);
            media.addView(info,new LinearLayout.LayoutParams(mode==VERTICAL?-1:0,-2,
                    mode==VERTICAL?0:1));
            body.addView(media);
            LinearLayout facts=new LinearLayout(activity);facts.setOrientation(mode);
            facts.setBaselineAligned(false);
            LinearLayout balanceCard=new LinearLayout(activity);balanceCard.setOrientation(VERTICAL);
            balanceCard.setPadding(dp(12),dp(12),dp(12),dp(12));
            balanceCard.setBackground(NativeUiTheme.surface(activity,0xffffffff,18,true));
            previewBalance=sheetText(entry.balance.getText().toString(),20,true,entry.balance.getCurrentTextColor());
            balanceCard.addView(previewBalance);
            addText(balanceCard,sheetText("Saldo di perangkat",14,false,0xffd0deeb),4);
            LinearLayout locationCard=new LinearLayout(activity);locationCard.setOrientation(VERTICAL);
            locationCard.setPadding(dp(12),dp(12),dp(12),dp(12));
            locationCard.setBackground(NativeUiTheme.surface(activity,0xffffffff,18,true));
            locationCard.addView(sheetText(entry.location,16,true,0xfff7fbff));
            addText(locationCard,sheetText("Tempat penyimpanan",14,false,0xffd0deeb),4);
            facts.addView(balanceCard,new LinearLayout.LayoutParams(mode==VERTICAL?-1:0,
                    mode==VERTICAL?-2:-1,mode==VERTICAL?0:1));
            LinearLayout.LayoutParams locParams=new LinearLayout.LayoutParams(mode==VERTICAL?-1:0,
                    mode==VERTICAL?-2:-1,mode==VERTICAL?0:1);
            if(mode==VERTICAL)locParams.topMargin=dp(8);else locParams.leftMargin=dp(8);
            facts.addView(locationCard,locParams);body.addView(facts);
            TextView status=sheetText(entry.status,14,false,0xffd0deeb);
            status.setPadding(dp(12),dp(12),dp(12),dp(12));
            status.setBackground(NativeUiTheme.surface(activity,0xffffffff,18,true));
            addText(body,status,8);
            if(!entry.hint.isBlank())addText(body,sheetText(entry.hint,14,false,0xffd0deeb),8);
            // bound() is read before dismissing, and onSelect receives a copy of the row only if
            // the grid was still bound at that moment.
            Button open=NativeArt.button(activity,"Buka rincian",true,R.drawable.dash_clipboard_list,()->{
                boolean safe=bound();
                dialog.dismiss();if(safe)onSelect.accept(NativeJson.copy(entry.row));
            });
            LinearLayout.LayoutParams openParams=new LinearLayout.LayoutParams(-1,-2);
            openParams.topMargin=dp(20);sheet.addView(open,openParams);
            Button cancel=NativeArt.button(activity,"Tutup",false,0,dialog::dismiss);
            LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(-1,-2);
            cancelParams.topMargin=dp(8);sheet.addView(cancel,cancelParams);
            dialog.setContentView(sheet);dialog.setCanceledOnTouchOutside(true);
            // Pengguna menutup kartu melalui aksi normal/Back; kedua jalur bersimpul pada callback ini.
            dialog.setOnDismissListener(done->{
                // dismissPreview() nulls previewDialog before a new dialog is built. If this
                // listener fires late for an older dialog, the check keeps it from clearing the
                // newer preview's state.
                if(previewDialog!=dialog)return;
                previewDialog=null;previewEntry=null;
                if(previewPhoto!=null)previewPhoto.setImageDrawable(null);
                previewPhoto=null;previewBalance=null;
            });
            dialog.show();
            Window window=dialog.getWindow();
            if(window!=null){
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.18f);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(0xff0d1c2a);
                WindowInsetsController controller=window.getInsetsController();
                if(controller!=null)controller.setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                |WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                window.setGravity(Gravity.BOTTOM);
                // The sheet spans the screen width minus 16dp, leaving 8dp on each side. It is
                // never narrower than 240dp, so on very narrow screens it can be as wide as the
                // display.
                window.setLayout(Math.max(
                        dp(240),activity.getResources().getDisplayMetrics().widthPixels-dp(16)),-2);
                // Lifts the bottom-aligned sheet 8dp above the bottom edge.
                WindowManager.LayoutParams attributes=window.getAttributes();attributes.y=dp(8);
                window.setAttributes(attributes);
            }
            // Bagian selain ScrollView tidak pernah ikut tergulir; hanya tinggi ScrollView yang dibatasi.
            sheet.post(()->{
                // Posting waits for the first measure, so measured heights are real; the check
                // skips a dialog that has already been replaced.
                if(previewDialog!=dialog)return;
                android.graphics.Rect visible=new android.graphics.Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
                int display=activity.getResources().getDisplayMetrics().heightPixels;
                if(visible.height()>0)display=Math.min(display,visible.height());
                // Usable height is the smaller of the screen height and the visible window frame,
                // minus 16dp. It is never below 1px.
                int limit=Math.max(1,display-dp(16));
                int fixed=sheet.getPaddingTop()+sheet.getPaddingBottom();
                for(int i=0;i<sheet.getChildCount();i++){
                    android.view.View child=sheet.getChildAt(i);
                    if(child==content||child.getVisibility()==GONE)continue;
                    LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)child.getLayoutParams();
                    fixed+=Math.max(child.getMeasuredHeight(),child.getMinimumHeight())
                            +params.topMargin+params.bottomMargin;
                }
                // contentHeight is the height of everything outside the ScrollView, taking the
                // larger of the summed children and the sheet minus the content.
                int contentHeight=Math.max(fixed,
                        sheet.getMeasuredHeight()-content.getMeasuredHeight());
                // Cadangan tinggi untuk isi yang tergulir; lebih kecil pada tampilan lebar.
                int actionReserve=dp(getResources().getDisplayMetrics().widthPixels>display?80:120);
                // Example at one pixel per dp: display 800 gives limit 784. With a fixed height of
                // 300, portrait (reserve 120) and a measured sheet of 900, the target is min(784,
                // max(596, 420)) = 596. The sheet exceeds it, so the ScrollView is capped at 296.
                int target=Math.min(limit,Math.max(Math.round(limit*0.76f),contentHeight+actionReserve));
                // The ScrollView is capped only when the sheet is taller than the target; a short
                // sheet keeps its natural height.
                if(sheet.getMeasuredHeight()>target){
                    content.getLayoutParams().height=Math.max(1,target-contentHeight);
                    content.requestLayout();
                }
            });
        }

        /**
         * Runs on every scroll and global layout. It decides for each card whether it may hold a
         * photo and jobs.
         */
        private void visible(){
            Rect area=new Rect();
            // An unbound or fully hidden grid releases everything.
            if(!bound()||!getGlobalVisibleRect(area)){
                for(Entry entry:entries)release(entry);
                return;
            }
            // A negative inset grows the area 80dp above and below, so cards just off screen start
            // loading before they scroll in.
            area.inset(0,-dp(80));
            int[] screen=new int[2];
            for(Entry entry:entries){
                // Kartu tanpa tinggi atau di luar daerah lihat melepas resourc-nya.
                entry.card.getLocationOnScreen(screen);
                Rect current=new Rect(
                        screen[0],screen[1],screen[0]+entry.card.getWidth(),
                        screen[1]+entry.card.getHeight());
                // A card with zero height counts as not visible even if its position overlaps the
                // area.
                if(entry.card.getHeight()>0&&Rect.intersects(area,current))activate(entry);
                else release(entry);
            }
        }

        /**
         * Does nothing for an already active entry, so repeated scroll events do not resubmit
         * jobs. The serial bump gives this activation its own generation number.
         */
        private void activate(Entry entry){
            if(entry.active)return;entry.active=true;entry.serial++;
            int serial=entry.serial;JSONArray photos=entry.row.optJSONObject("body").optJSONArray("photos");
            entry.placeholderText.setText(photos!=null&&photos.length()>0?"Memuat foto…":"Belum ada foto");
            entry.photoJob=PHOTOS.submit(()->{
                PhotoResult result=thumbnail(entry.row);
                // post() returns false when the main looper is quitting; the decoded bitmap is
                // then recycled here because no one else will see it.
                if(!main.post(()->{
                    // A result from an older generation, or one that arrives after release or
                    // unbinding, is recycled instead of shown.
                    if(!bound()||!entry.active||entry.serial!=serial){recycle(result.bitmap());return;}
                    entry.photoLabel=result.label();entry.placeholderText.setText(result.label());
                    if(result.bitmap()!=null){
                        entry.bitmap=result.bitmap();entry.photo.setImageBitmap(result.bitmap());
                        entry.placeholder.setVisibility(GONE);
                    }
                    entry.describe();
                    updatePreview(entry);
                }))recycle(result.bitmap());
            });
            // balanceLoaded is never reset by release(), so a balance is read at most once per
            // card, and drafts are never read at all.
            if(!entry.balanceLoaded)entry.balanceJob=BALANCES.submit(()->{
                BalanceResult result=balance(entry.row);
                main.post(()->{
                    if(bound()&&entry.active&&entry.serial==serial){
                        entry.balanceLoaded=true;entry.balance.setText(result.text());
                        entry.balance.setTextColor(result.color());entry.describe();
                        updatePreview(entry);
                    }
                });
            });
        }

        /**
         * Returns early for an entry that is inactive and holds no bitmap, so visible() can call
         * this for every card cheaply.
         */
        private void release(Entry entry){
            if(!entry.active&&entry.bitmap==null)return;
            // Serial yang dinaikkan membuat hasil worker lama diabaikan.
            if(previewEntry==entry)dismissPreview();
            // cancel(true) interrupts a running job, and thumbnail() and balance() stop early when
            // interrupted. The serial bump covers jobs that have already finished and posted.
            entry.active=false;entry.serial++;
            if(entry.photoJob!=null)entry.photoJob.cancel(true);
            if(entry.balanceJob!=null)entry.balanceJob.cancel(true);
            entry.photoJob=null;entry.balanceJob=null;entry.photo.setImageDrawable(null);
            // The image view is cleared before recycling, so it never draws a recycled bitmap.
            recycle(entry.bitmap);entry.bitmap=null;entry.placeholder.setVisibility(VISIBLE);
        }

        /**
         * Maps the ledger state to a label and colour: an issue, a missing opening stock, or a
         * quantity. Any exception or OutOfMemoryError becomes the generic unreadable label.
         * Example: balance 12.500 with unit "kg" gives "12.5 kg" in blue; a negative balance gets
         * the pinkish colour.
         */
        private BalanceResult balance(JSONObject row){
            try{
                // Skips the ledger work when the job was cancelled or the grid stopped being bound
                // while it waited in the queue.
                if(Thread.currentThread().isInterrupted()||!bound())
                    return new BalanceResult("Saldo belum dapat dibaca",0xffd0deeb);
                NativeStock.Ledger ledger=NativeStock.ledger(store,row,day);
                if(!ledger.issue.isBlank())return new BalanceResult("Saldo perlu diperiksa",0xffffa6af);
                BigDecimal balance=ledger.balance();
                if(balance==null)return new BalanceResult("Stok awal belum dicatat",0xffd0deeb);
                String unit=row.optJSONObject("body").optString("unit");
                String quantity=balance.stripTrailingZeros().toPlainString()
                        +(unit.isBlank()?" · satuan belum diisi":" "+unit);
                return new BalanceResult(quantity,balance.signum()>=0?0xffb8ddff:0xffffa6af);
            }catch(Exception|OutOfMemoryError ignored){
                return new BalanceResult("Saldo belum dapat dibaca",0xffd0deeb);
            }
        }

        /**
         * Tries at most the first two photo records. It skips a record that is missing, from a
         * different site than the row, rejected by NativeEvidence.valid, or stored behind a
         * symbolic link, and returns the first decode that fits 512px.
         */
        private PhotoResult thumbnail(JSONObject row){
            JSONArray photos=row.optJSONObject("body").optJSONArray("photos");
            boolean any=photos!=null&&photos.length()>0;
            // The loop also stops as soon as the thread is interrupted or the grid is no longer
            // bound.
            if(photos!=null)for(int i=0;i<Math.min(2,photos.length())&&!Thread.currentThread().isInterrupted()&&bound();i++){
                JSONObject photo=photos.optJSONObject(i);if(photo==null)continue;
                try{
                    if(!row.optString("site").equals(photo.optString("site"))
                            ||!NativeEvidence.valid(scope,photo))continue;
                    File file=NativeEvidence.file(scope,photo);
                    if(Files.isSymbolicLink(file.toPath()))continue;
                    BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inSampleSize=1;
                    // Faktor sampel dihitung dari sisi terpanjang yang tercatat, sebelum dekode.
                    int longEdge=Math.max(photo.optInt("width"),photo.optInt("height"));
                    while(((long)longEdge+bounds.inSampleSize-1)/bounds.inSampleSize>512L)bounds.inSampleSize*=2;
                    // Worked sample size for a recorded long edge of 3000: ceil(3000/1)=3000,
                    // /2=1500, /4=750, /8=375, stopping at 8. Since the factor is always a power
                    // of two, the decoder applies it as given. Missing dimensions leave it at 1.
                    bounds.inPreferredConfig=Bitmap.Config.RGB_565;bounds.inScaled=false;
                    Bitmap bitmap=BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);
                    if(bitmap!=null){
                        // Recorded dimensions may not match the file, so the decoded size is
                        // checked again. An oversized result is recycled, and the next photo
                        // record is tried.
                        if(bitmap.getWidth()<=512&&bitmap.getHeight()<=512)
                            return new PhotoResult(bitmap,"Foto barang tersedia");
                        recycle(bitmap);
                    }
                }catch(Exception|OutOfMemoryError ignored){ }
            }
            // The label tells "photos listed but none usable" apart from "no photos listed".
            return new PhotoResult(null,any?"Foto belum tersedia":"Belum ada foto");
        }
    }

    /**
     * Mutable state per card, touched on the main thread. active, serial, the two futures and
     * bitmap together track whether the card currently holds resources.
     */
    private static final class Entry{
        final JSONObject row;final LinearLayout card;final ImageView photo;
        final LinearLayout placeholder;final TextView placeholderText;final TextView balance;
        /**
         * serial counts activations and releases; a worker result is applied only if the serial it
         * captured still matches.
         */
        final String name,location,status,hint;boolean active,balanceLoaded;int serial;
        Bitmap bitmap;Future<?> photoJob,balanceJob;String photoLabel="Belum ada foto";
        String actionLabel="Ketuk untuk membuka catatan.";

        Entry(JSONObject row,LinearLayout card,ImageView photo,LinearLayout placeholder,
              TextView placeholderText,TextView balance,String name,String location,String status,
              String hint){
            this.row=row;this.card=card;this.photo=photo;this.placeholder=placeholder;
            this.placeholderText=placeholderText;this.balance=balance;this.name=name;
            this.location=location;this.status=status;this.hint=hint;
        }

        /**
         * The spoken description joins every visible field with the photo state and tap hint. It
         * is called again whenever the balance or photo label changes, so screen readers hear
         * current values.
         */
        void describe(){
            card.setContentDescription(name+". "+balance.getText()+". "+location+". "+status
                    +". "+(hint.isBlank()?"":hint+". ")+photoLabel+". "+actionLabel);
        }
    }

    private record PhotoResult(Bitmap bitmap,String label){}
    private record BalanceResult(String text,int color){}

    /** Melepas bitmap yang belum didaur ulang. */
    private static void recycle(Bitmap bitmap){
        // Null and already-recycled bitmaps are skipped, so callers may pass either.
        if(bitmap!=null&&!bitmap.isRecycled())bitmap.recycle();
    }
}
