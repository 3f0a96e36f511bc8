/*
 * Runs the evidence-photo flow from launch to delivery. request, camera or library records the
 * target (feature, slot, site), the active account and the trigger time. It then starts either
 * NativeCameraActivity, which writes to a provider URI, or the system document picker. The
 * Activity must forward its result to result(). That method checks the account and selfie rules,
 * then validates camera-prepared metadata or builds evidence through NativeEvidence before handing
 * it to the Receiver. The pending state lives in fields that clear() wipes and that save/restore
 * carry across Activity recreation.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

final class NativePhotoCapture {
    /**
     * Request codes that result() uses to recognise its own callbacks. Any other code makes
     * result() return false, so the caller can route that result elsewhere.
     */
    static final int CAMERA = 4201;
    static final int LIBRARY = 4202;
    /**
     * receive gets the finished photo JSON, and message gets a user-facing error. cancelled runs
     * only when the picker or camera returns a result other than RESULT_OK, and it does nothing
     * unless overridden.
     */
    interface Receiver { void receive(String feature,String slot,JSONObject photo); void message(String text); default void cancelled(String feature,String slot) {} }
    /**
     * launch sets these fields, clear() blanks them, and save/restore persist them. clear() does
     * not reset consumedCapture, so result() can still drop a repeated camera result for a capture
     * it has already delivered.
     */
    private final Activity activity; private final Receiver receiver; private String feature="", slot="", site="", pendingFile="",consumedCapture="",accountId=""; private long triggeredAt=0;
    NativePhotoCapture(Activity a, Receiver r){activity=a;receiver=r;}
    /**
     * Uses the accountId recorded at launch, so capture files stay in the storage of the account
     * that started the capture, even if the active account changes afterwards.
     */
    private Context captureContext(){return NativeAccountStorage.contextFor(activity.getApplicationContext(),accountId);}
    private boolean sameAccount(){return accountId.equals(NativeAccountStorage.activeAccountId(activity.getApplicationContext()));}
    static String cameraTarget(Uri output,String appId)throws IOException{
        if(output==null||!"content".equals(output.getScheme())||!(appId+".photos").equals(output.getAuthority())||output.getQuery()!=null||output.getFragment()!=null||output.getPathSegments().size()!=2||!output.getPathSegments().get(0).equals("capture")||!output.getPathSegments().get(1).matches("[a-f0-9-]{36}\\.jpg"))throw new IOException("Tujuan kamera tidak sah.");
        return output.getPathSegments().get(1);
    }
    /**
     * Returns false on any mismatch: wrong site, acquisition other than camera, capturedAt below
     * 1, before triggeredAt or after now, or an original file missing, empty or over 31457280
     * bytes (30 × 1024 × 1024). The timemark must repeat the site, the basis and the Asia/Makassar
     * zone. Its capturedAt must equal the ISO Instant string of capturedAt, and takenAt must equal
     * that too. Byte count and NativeGeoPdf.sha of the file must match, and NativeEvidence.valid
     * must pass. Errors from hashing propagate as exceptions.
     */
    static boolean prepared(Context photoContext,JSONObject photo,String site,long capturedAt,long triggeredAt,File original)throws Exception{
        NativeEvidence.init(photoContext);
        if(photo==null||!site.equals(photo.optString("site"))||!photo.optString("acquisition").equals("camera")||capturedAt<1||capturedAt<triggeredAt||capturedAt>System.currentTimeMillis()||original==null||!original.isFile()||original.length()<1||original.length()>31457280L)return false;
        JSONObject mark=photo.optJSONObject("timemark");
        return mark!=null&&site.equals(mark.optString("site"))&&mark.optString("timeBasis").equals("camera-trigger")&&mark.optString("timeZone").equals("Asia/Makassar")&&mark.optString("capturedAt").equals(Instant.ofEpochMilli(capturedAt).toString())&&photo.optString("takenAt").equals(mark.optString("capturedAt"))&&photo.optLong("originalBytes")==original.length()&&photo.optString("originalSha256").equals(NativeGeoPdf.sha(original))&&NativeEvidence.valid(photo);
    }
    /**
     * Selfie slots skip the chooser and go straight to the camera. In the dialog, item index 0
     * (camera) or 1 (gallery) becomes launch's source argument.
     */
    void request(String feature,String slot,String site){if(NativePhotoPolicy.selfieSlot(slot)){camera(feature,slot,site);return;}new AlertDialog.Builder(activity).setTitle("Tambahkan foto bukti").setItems(new String[]{"Ambil foto kamera","Pilih dari galeri"},(dialog,choice)->launch(feature,slot,site,choice)).setNeutralButton("? Bantuan",(dialog,choice)->new AlertDialog.Builder(activity).setTitle("Bantuan foto").setMessage("Pilih Ambil foto kamera untuk memotret sekarang, atau Pilih dari galeri untuk memakai foto yang sudah ada. Periksa hasil sebelum menyimpan. Foto baru diperkecil agar hemat penyimpanan dan lebih cepat dikirim.").setPositiveButton("Tutup",null).show()).setNegativeButton("Kembali",null).show();}
    void camera(String feature,String slot,String site){launch(feature,slot,site,0);}
    /**
     * library rejects selfie slots before any state is touched. launch records the state and
     * triggeredAt before starting the intent, so result() can reject capture times earlier than
     * the trigger. The camera path creates the account's cache "captures" folder and a UUID file
     * name, then passes the matching provider URI as EXTRA_OUTPUT and as clip data. Any failure
     * shows a message and clears the state.
     */
    void library(String feature,String slot,String site){if(NativePhotoPolicy.selfieSlot(slot)){receiver.message("Selfie harus diambil langsung dengan kamera depan.");return;}launch(feature,slot,site,1);}    private void launch(String f,String s,String t,int source){feature=f;slot=s;site=t;accountId=NativeAccountStorage.activeAccountId(activity.getApplicationContext());triggeredAt=System.currentTimeMillis();try{if(NativePhotoPolicy.selfieSlot(s)&&source!=0)throw new IOException("Selfie harus diambil langsung dengan kamera depan.");if(source==0){File dir=new File(captureContext().getCacheDir(),"captures");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Folder kamera belum tersedia.");pendingFile=UUID.randomUUID()+".jpg";Uri output=Uri.parse("content://"+activity.getPackageName()+".photos/capture/"+pendingFile);Intent camera=new Intent(activity,NativeCameraActivity.class).putExtra(MediaStore.EXTRA_OUTPUT,output).putExtra("site",t).putExtra("deltaCaptureAccount",accountId).putExtra("deltaSelfie",NativePhotoPolicy.selfieSlot(s));camera.setClipData(ClipData.newRawUri("Foto",output));activity.startActivityForResult(camera,CAMERA);return;}Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);activity.startActivityForResult(picker,LIBRARY);}catch(Exception failure){receiver.message(failure.getMessage()==null?"Kamera atau galeri belum tersedia.":failure.getMessage());clear();}}
    /**
     * A camera result whose captureFile equals consumedCapture returns true with no side effects,
     * so a repeat is swallowed without clearing state. The cancel branch copies feature and slot
     * first, because clear() blanks them. A gallery import is streamed into a temporary .bin file
     * and aborts as soon as the running total passes 31457280 bytes. For example, a 40 MB source
     * fails partway through the copy.
     */
    boolean result(int request,int result,Intent data){if(request!=CAMERA&&request!=LIBRARY)return false;if(request==CAMERA&&data!=null&&data.getBooleanExtra("nativePrepared",false)&&!consumedCapture.isBlank()&&consumedCapture.equals(data.getStringExtra("captureFile")))return true;if(result!=Activity.RESULT_OK){String failedFeature=feature,failedSlot=slot;clear();receiver.cancelled(failedFeature,failedSlot);return true;}File temporary=null;try{if(!sameAccount())throw new IOException("Akun berubah. Ambil foto kembali pada akun yang benar.");if(NativePhotoPolicy.selfieSlot(slot)&&request!=CAMERA)throw new IOException("Selfie harus diambil langsung dengan kamera depan.");if(feature.isBlank()||site.isBlank())throw new IOException("Tujuan foto belum tersedia. Tambahkan foto kembali.");                if(request==CAMERA){if(!pendingFile.matches("[a-f0-9-]{36}\\.jpg"))throw new IOException("Acuan kamera tidak sah.");temporary=new File(new File(captureContext().getCacheDir(),"captures"),pendingFile);}else{Uri uri=data==null?null:data.getData();if(uri==null||!"content".equals(uri.getScheme()))throw new IOException("Pilih foto melalui galeri Android.");temporary=File.createTempFile("image-import-",".bin",captureContext().getCacheDir());try(InputStream input=activity.getContentResolver().openInputStream(uri);OutputStream output=new java.io.FileOutputStream(temporary)){if(input==null)throw new IOException("Foto tidak dapat dibaca.");byte[] buffer=new byte[32768];long total=0;for(int count;(count=input.read(buffer))!=-1;){total+=count;if(total>31457280L)throw new IOException("Batas foto 30 MB.");output.write(buffer,0,count);}}}
                // This path requires the returned file name to equal pendingFile and the metadata
                // to be at most 16000 characters, and prepared() must pass. consumedCapture is set
                // before delivery so that a duplicate of this result is ignored.
                if(request==CAMERA&&data!=null&&data.getBooleanExtra("nativePrepared",false)){String fileName=data.getStringExtra("captureFile");String metadataJson=data.getStringExtra("photoMetadata");long capturedAt=data.getLongExtra("capturedAt",0);if(!pendingFile.equals(fileName)||metadataJson==null||metadataJson.length()>16000)throw new IOException("Hasil kamera berbeda dari pengambilan yang dibuka.");JSONObject photo=new JSONObject(metadataJson);if(!prepared(captureContext(),photo,site,capturedAt,triggeredAt,temporary))throw new IOException("Foto hasil berubah atau belum utuh. Ambil ulang foto.");if(NativePhotoPolicy.selfieSlot(slot)&&!NativeEvidence.selfie(photo))throw new IOException("Foto bukan selfie kamera depan yang diminta.");consumedCapture=pendingFile;receiver.receive(feature,slot,photo);return true;}
                // Selfies are accepted only through the prepared path above. A direct camera
                // result must report capturedAt within [triggeredAt, now]. Any other result gets
                // its evidence built from triggeredAt. Every outcome after the cancel check
                // returns true: finally deletes the temporary file (on the camera path, the
                // captured file itself) and clears state even when an error is reported.
                if(NativePhotoPolicy.selfieSlot(slot))throw new IOException("Selfie belum lengkap. Ambil ulang dengan kamera depan.");boolean direct=request==CAMERA&&data!=null&&data.getBooleanExtra("nativeDirect",false);long capturedAt=direct?data.getLongExtra("capturedAt",0):triggeredAt;if(direct&&(capturedAt<triggeredAt||capturedAt>System.currentTimeMillis()))throw new IOException("Waktu kamera berubah. Ambil foto kembali.");if(direct)temporary.setLastModified(0);JSONObject photo=direct?NativeEvidence.prepareDirect(captureContext(),temporary,site,capturedAt):NativeEvidence.prepare(captureContext(),temporary,request==CAMERA?"camera":"library",site,triggeredAt);receiver.receive(feature,slot,photo);return true;}catch(Exception failure){receiver.message(failure.getMessage()==null?"Foto belum dapat ditambahkan.":failure.getMessage());return true;}finally{if(temporary!=null)temporary.delete();clear();}}
    /**
     * Deletes the pending capture and revokes read and write grants on its URI, ignoring revoke
     * failures. The file is found through captureContext() before accountId is blanked, so that
     * blanking must stay after the deletion.
     */
    private void clear(){if(!pendingFile.isBlank()){new File(new File(captureContext().getCacheDir(),"captures"),pendingFile).delete();try{activity.revokeUriPermission(Uri.parse("content://"+activity.getPackageName()+".photos/capture/"+pendingFile),Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);}catch(Exception ignored){}}accountId="";pendingFile="";site="";slot="";feature="";triggeredAt=0;}
    void save(Bundle state){state.putString("captureFeature",feature);state.putString("captureSlot",slot);state.putString("captureSite",site);state.putString("captureFile",pendingFile);state.putString("captureConsumed",consumedCapture);state.putString("captureAccount",accountId);state.putLong("captureTriggered",triggeredAt);}
    /**
     * Uses the keys written by save, with empty or 0 defaults, and ignores a null bundle. This
     * lets result() match a capture that was launched before the Activity was recreated.
     */
    void restore(Bundle state){if(state==null)return;feature=state.getString("captureFeature","");slot=state.getString("captureSlot","");site=state.getString("captureSite","");pendingFile=state.getString("captureFile","");consumedCapture=state.getString("captureConsumed","");accountId=state.getString("captureAccount","");triggeredAt=state.getLong("captureTriggered",0);}
}
