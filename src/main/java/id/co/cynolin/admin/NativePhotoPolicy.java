/*
 * Holds the photo rules that other code reads. These are selfie-slot detection, per-kind byte
 * limits, ordered edge and quality ladders indexed by attempt, aspect-preserving downscaling, and
 * a selfie freshness window.
 */
package id.co.cynolin.admin;

final class NativePhotoPolicy {
    static final int DOCUMENT_BYTES=160*1024, SELFIE_BYTES=100*1024;
    /**
     * Each row is {max edge, JPEG quality}, and the rows lower edge or quality step by step.
     * Callers must keep attempt below attempts(); otherwise edge and quality throw.
     */
    private static final int[][] DOCUMENT={{1600,82},{1600,68},{1280,80},{1280,66},{1024,78},{1024,64},{800,74},{800,60},{640,68},{640,52}};
    private static final int[][] SELFIE={{960,82},{960,68},{800,78},{800,64},{640,74},{640,60},{512,68},{512,52}};
    private NativePhotoPolicy(){}
    static boolean selfieSlot(String slot){return slot!=null&&(slot.equals("account:profile")||slot.startsWith("attendance:selfie:"));}
    static int limit(boolean selfie){return selfie?SELFIE_BYTES:DOCUMENT_BYTES;}
    static int attempts(boolean selfie){return(selfie?SELFIE:DOCUMENT).length;}
    static int edge(boolean selfie,int attempt){return(selfie?SELFIE:DOCUMENT)[attempt][0];}
    static int quality(boolean selfie,int attempt){return(selfie?SELFIE:DOCUMENT)[attempt][1];}
    /**
     * The scale is capped at 1, so images are never enlarged. For example, 4000×3000 with maxEdge
     * 1600 gives scale 0.4 and returns 1600×1200, while 800×600 stays 800×600.
     */
    static int[] fit(int width,int height,int maxEdge){if(width<1||height<1||maxEdge<1)throw new IllegalArgumentException("Ukuran foto belum sah.");double scale=Math.min(1.0,(double)maxEdge/Math.max(width,height));int scaledWidth=Math.max(1,(int)Math.round(width*scale));int scaledHeight=Math.max(1,(int)Math.round(height*scale));return new int[]{scaledWidth,scaledHeight};}
    /**
     * True only if triggered is positive, captured lies within [triggered, now], and now −
     * captured is at most 600000 ms (ten minutes).
     */
    static boolean freshSelfie(long captured,long triggered,long now){return captured>=triggered&&triggered>0&&captured<=now&&now-captured<=600_000;}
}
