/*
 * Reads an uploaded PDF, locates its largest geospatial viewport and turns that viewport's
 * registration into a JSON map description with affine transforms between PDF page coordinates and
 * WGS84 / UTM metres. parse drives the work: file checks, viewport selection, projection checks,
 * point conversion through proj4j, a least-squares affine fit and a residual check. The JSON it
 * returns is the shared state for the later helpers. inside tests points against the stored
 * bounds, path turns digitized page points into a measured UTM polyline, and display and pdfPoint
 * convert between page and rotated screen coordinates.
 */
package id.co.cynolin.admin;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

final class NativeGeoPdf {
    /**
     * 30 MiB, which is 31,457,280 bytes; parse checks this against the file length before it reads
     * any content.
     */
    static final long MAX_BYTES = 30L*1024*1024;
    /**
     * One viewport whose Measure has Subtype GEO; area is the absolute BBox area in page units and
     * is used only to rank candidates.
     */
    private record Candidate(int page,COSDictionary viewport,double[] box,double area){}
    /**
     * Every validation failure in this class is an IllegalArgumentException built here, carrying a
     * message meant for the user.
     */
    static IllegalArgumentException bad(String m){return new IllegalArgumentException(m);}
    private static COSName key(String key){return COSName.getPDFName(key);}
    /**
     * Returns the named sub-dictionary, resolving indirect references through getDictionaryObject;
     * a missing entry or any other type throws, so callers never get null.
     */
    private static COSDictionary dict(COSDictionary parent,String key){
        COSBase value=parent.getDictionaryObject(key(key));
        if(value instanceof COSDictionary)return (COSDictionary)value;throw bad("GeoPDF: "+key+" tidak tersedia.");
    }
    /**
     * Gives "" for a missing or non-name entry, so callers can compare with equals without a null
     * check.
     */
    private static String name(COSDictionary parent,String key){
        COSBase value=parent.getDictionaryObject(key(key));
        return value instanceof COSName?((COSName)value).getName():"";
    }
    /**
     * A missing entry yields ""; a string longer than 16,384 characters, or any non-string value,
     * throws.
     */
    private static String text(COSDictionary parent,String key){
        COSBase value=parent.getDictionaryObject(key(key));
        if(value==null)return "";
        if(value instanceof COSString){
            String result=((COSString)value).getString();
            if(result.length()<=16384)return result;
        }
        throw bad("GeoPDF: "+key+(value instanceof COSString?" terlalu panjang.":" harus berupa teks."));
    }
    /**
     * Accepts only arrays of at most 130 entries whose elements are all finite numbers; 130
     * entries leave room for the 64 point pairs (128 numbers) that parse allows.
     */
    private static double[] array(COSDictionary parent,String key){
        COSBase value=parent.getDictionaryObject(key(key));
        if(!(value instanceof COSArray)||((COSArray)value).size()>130)throw bad("GeoPDF: "+key+" tidak tersedia atau terlalu panjang.");
        COSArray array=(COSArray)value;double[] result=new double[array.size()];
        for(int i=0;i<result.length;i++){
            // The assignment inside the condition stores the number first, so the finiteness test
            // checks the value that is kept.
            COSBase number=array.getObject(i);if(!(number instanceof COSNumber)||!Double.isFinite(result[i]=((COSNumber)number).doubleValue()))
                throw bad("GeoPDF: "+key+" berisi angka tidak sah.");
        }
        return result;
    }
    /**
     * Splits x,y-interleaved numbers into points and needs at least three points; for example
     * [0,0,1,0,1,1] becomes {0,0},{1,0},{1,1}, while five numbers throw.
     */
    private static double[][] pairs(double[] flat){
        if(flat.length<6||flat.length%2!=0)throw bad("GeoPDF: pasangan titik tidak lengkap.");
        double[][] result=new double[flat.length/2][2];
        for(int i=0;i<result.length;i++){result[i][0]=flat[i*2];result[i][1]=flat[i*2+1];}
        return result;
    }
    /**
     * Uses find, so an unanchored pattern matches anywhere in the text; the pattern is compiled
     * again on every call.
     */
    private static boolean match(String expression,String value){
        return Pattern.compile(expression,Pattern.CASE_INSENSITIVE).matcher(value).find();
    }
    private static int count(String expression,String value){
        Matcher match=Pattern.compile(expression,Pattern.CASE_INSENSITIVE).matcher(value);int result=0;
        while(match.find())result++;return result;
    }
    /**
     * Derives an EPSG code from a GCS dictionary of Type PROJCS, using the EPSG number, the WKT,
     * or both. When both are present they must agree, and when neither is present the method
     * throws instead of assuming a zone.
     */
    static int projection(COSDictionary gcs){
        if(!name(gcs,"Type").equals("PROJCS"))throw bad("GeoPDF: gunakan registrasi proyeksi WGS84 / UTM.");
        Integer fromEpsg=null;COSBase epsg=gcs.getDictionaryObject(key("EPSG"));
        if(epsg!=null){
            if(!(epsg instanceof COSNumber))throw bad("GeoPDF: EPSG tidak sah.");double value=((COSNumber)epsg).doubleValue();
            // value==Math.rint(value) rejects fractions such as 32649.5; only 32601–32660 (north)
            // and 32701–32760 (south) pass.
            if(!Double.isFinite(value)||value!=Math.rint(value)||!(value>=32601&&value<=32660||value>=32701&&value<=32760))
                throw bad("GeoPDF: EPSG belum didukung. Gunakan WGS84 / UTM.");
            fromEpsg=(int)value;
        }
        String wkt=text(gcs,"WKT");Integer fromWkt=null;
        if(!wkt.isEmpty()){
            // Anchored at the start of the WKT, this captures the zone number and hemisphere
            // letter from a PROJCS name written in either the WGS_1984_UTM_Zone or WGS 84 UTM Zone
            // style.
            Matcher zone=Pattern.compile("^\\s*PROJCS\\s*\\[\\s*\"WGS[_ ](?:1984|84)[_ ]UTM[_ ]Zone[_ ](\\d{1,2})([NS])\"",Pattern.CASE_INSENSITIVE).matcher(wkt);
            if(!zone.find())throw bad("GeoPDF: WKT belum didukung. Gunakan WGS84 / UTM dengan zona jelas.");
            int number=Integer.parseInt(zone.group(1));boolean south=zone.group(2).equalsIgnoreCase("S");
            if(number<1||number>60)throw bad("GeoPDF: zona UTM tidak sah.");
            // All five checks must pass: WGS84 datum and spheroid constants, Transverse_Mercator,
            // the Greenwich meridian at 0, a metre unit that must be the last element closing
            // PROJCS (the trailing $ anchors it), and the degree unit.
            boolean required=match("DATUM\\s*\\[\\s*\"(?:D_)?WGS[_ ](?:1984|84)\"\\s*,\\s*SPHEROID\\s*\\[\\s*\"WGS[_ ](?:1984|84)\"\\s*,\\s*6378137(?:\\.0+)?\\s*,\\s*298\\.257223563\\s*\\]",wkt)
                &&match("PROJECTION\\s*\\[\\s*\"Transverse_Mercator\"\\s*\\]",wkt)
                &&match("PRIMEM\\s*\\[\\s*\"Greenwich\"\\s*,\\s*0(?:\\.0+)?\\s*\\]",wkt)
                &&match("UNIT\\s*\\[\\s*\"Met(?:er|re)\"\\s*,\\s*1(?:\\.0+)?\\s*\\]\\s*(?:,\\s*AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"(?:326|327)\\d{2}\"\\s*\\]\\s*)?\\]\\s*$",wkt)
                &&match("UNIT\\s*\\[\\s*\"Degree\"\\s*,\\s*0\\.0174532925199433\\s*\\]",wkt);
            // Each of these keywords must occur exactly once, so a second nested block cannot
            // satisfy the checks above while a different block carries other values.
            for(String element:List.of("PROJCS","GEOGCS","DATUM","SPHEROID","PRIMEM","PROJECTION"))
                required&=count("\\b"+element+"\\s*\\[",wkt)==1;
            // Parameter names are lower-cased before storage, and Map.put returning an earlier
            // value marks a duplicate name, which throws.
            Map<String,Double> actual=new HashMap<>();Matcher parameter=Pattern.compile("PARAMETER\\s*\\[\\s*\"([A-Za-z_]+)\"\\s*,\\s*([-+\\d.eE]+)\\s*\\]",Pattern.CASE_INSENSITIVE).matcher(wkt);
            while(parameter.find()){
                String name=parameter.group(1).toLowerCase(Locale.ROOT);
                double value;
                try{
                    value=Double.parseDouble(parameter.group(2));
                }catch(NumberFormatException exception){
                    throw bad("GeoPDF: parameter WKT tidak sah.");
                }
                if(!Double.isFinite(value)||actual.put(name,value)!=null)throw bad("GeoPDF: parameter WKT ganda atau tidak sah.");
            }
            // The central meridian is 6*zone-183; zone 49 gives 111 and zone 1 gives -177. The
            // false northing is 10,000,000 only for the southern hemisphere.
            Map<String,Double> expected=Map.of("false_easting",500000.0,"false_northing",south?10000000.0:0.0,"central_meridian",number*6.0-183,"scale_factor",.9996,"latitude_of_origin",0.0);
            // Exactly the five expected parameters must be present; an extra one fails even if the
            // expected five match.
            required&=actual.size()==5;
            for(Map.Entry<String,Double> item:expected.entrySet())required &= Math.abs(actual.getOrDefault(item.getKey(),Double.POSITIVE_INFINITY)-item.getValue()) <= 1e-10; // WKT parameters are in fixed units: metres and degrees.
            if(!required)throw bad("GeoPDF: parameter WKT tidak sesuai dengan zona WGS84 / UTM.");
            // Zone 49S gives 32700+49 = 32749, and zone 48N gives 32648.
            fromWkt=(south?32700:32600)+number;
        }
        if(fromEpsg!=null&&fromWkt!=null&&!fromEpsg.equals(fromWkt))throw bad("GeoPDF: kode EPSG dan WKT bertentangan.");
        Integer result=fromEpsg!=null?fromEpsg:fromWkt;if(result==null)throw bad("GeoPDF: identitas koordinat tidak tersedia; posisi tidak akan ditebak.");
        return result;
    }
    /**
     * The zone comes from the last two digits, so 32749 becomes +zone=49 +south. When
     * projectedToLatLon is true the transform goes from UTM metres to longitude/latitude;
     * otherwise it goes the other way.
     */
    static CoordinateTransform projection(int epsg,boolean projectedToLatLon){
        CRSFactory factory=new CRSFactory();
        CoordinateReferenceSystem wgs=factory.createFromParameters("WGS84","+proj=longlat +datum=WGS84 +no_defs");
        CoordinateReferenceSystem utm=factory.createFromParameters("UTM","+proj=utm +zone="+(epsg%100)+(epsg>=32700?" +south":"")+" +datum=WGS84 +units=m +no_defs");
        return new CoordinateTransformFactory().createTransform(projectedToLatLon?utm:wgs,projectedToLatLon?wgs:utm);
    }
    /**
     * Streams the file in 32 KiB blocks and returns the SHA-256 digest as 64 lower-case hex
     * characters.
     */
    static String sha(File file) throws Exception{
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(InputStream input=Files.newInputStream(file.toPath())){byte[] buffer=new byte[32768];int read;while((read=input.read(buffer))!=-1)digest.update(buffer,0,read);}
        StringBuilder result=new StringBuilder();for(byte value:digest.digest())result.append(String.format(Locale.ROOT,"%02x",value&255));
        return result.toString();
    }
    /**
     * The checks run from cheap to costly: size, signature, loading, page and viewport selection,
     * projection, control points and finally fit quality. Any failure throws before JSON is
     * produced.
     */
    static JSONObject parse(File file,String fileName) throws Exception{
        if(file.length()>MAX_BYTES)throw bad("Batas GeoPDF 30 MB.");
        if(file.length()<5)throw bad("Berkas bukan PDF.");
        // Only the first five bytes are read, and they must be exactly "%PDF-"; readFully cannot
        // come up short because the length was already checked to be at least 5.
        try(DataInputStream input=new DataInputStream(Files.newInputStream(file.toPath()))){
            byte[] signature=new byte[5];input.readFully(signature);
            if(!Arrays.equals(signature,"%PDF-".getBytes(StandardCharsets.US_ASCII)))throw bad("Berkas bukan PDF.");
        }
        // Keep parsed PDF data in temporary files rather than main memory.
        try(PDDocument document=PDDocument.load(file,MemoryUsageSetting.setupTempFileOnly())){
            if(document.isEncrypted())throw bad("Pilih GeoPDF tanpa sandi.");
            int pageCount=document.getNumberOfPages();
            if(pageCount<1||pageCount>20)throw bad("GeoPDF memerlukan 1–20 halaman.");
            List<Candidate> candidates=new ArrayList<>();
            for(int pageIndex=0;pageIndex<pageCount;pageIndex++){
                // Pages without a VP entry are skipped; a VP that is not an array, or that lists
                // more than 32 viewports, fails the whole file.
                COSBase viewportsValue=document.getPage(pageIndex).getCOSObject().getDictionaryObject(key("VP"));if(viewportsValue==null)continue;
                if(!(viewportsValue instanceof COSArray)||((COSArray)viewportsValue).size()>32)throw bad("GeoPDF: daftar bingkai tidak sah.");
                COSArray viewports=(COSArray)viewportsValue;
                for(int i=0;i<viewports.size();i++){
                    COSBase viewportValue=viewports.getObject(i);if(!(viewportValue instanceof COSDictionary))throw bad("GeoPDF: bingkai tidak sah.");
                    COSDictionary viewport=(COSDictionary)viewportValue;COSBase measureValue=viewport.getDictionaryObject(key("Measure"));
                    // Viewports without a GEO Measure are skipped silently, but a VP entry that is
                    // not a dictionary throws.
                    if(!(measureValue instanceof COSDictionary)||!name((COSDictionary)measureValue,"Subtype").equals("GEO"))continue;
                    // The box must hold four numbers with non-zero width and height; its corners
                    // may be listed in either order.
                    double[] box=array(viewport,"BBox");if(box.length!=4||box[0]==box[2]||box[1]==box[3])throw bad("GeoPDF: batas bingkai peta tidak sah.");
                    candidates.add(new Candidate(pageIndex,viewport,box,Math.abs((box[2]-box[0])*(box[3]-box[1]))));
                }
            }
            if(candidates.isEmpty())throw bad("PDF ini tidak memiliki registrasi GeoPDF /Measure /GEO. Pilih GeoPDF asli yang berkoordinat.");
            // Sorts by descending area, so index 0 is the largest frame.
            candidates.sort((left,right)->Double.compare(right.area,left.area));
            Candidate best=candidates.get(0);
            // The largest frame must be at least 25% bigger than the next one. Areas 100 and 85
            // are rejected because 100 < 106.25, while 100 and 79 pass.
            if(candidates.size()>1&&best.area<candidates.get(1).area*1.25)throw bad("GeoPDF memiliki beberapa bingkai utama yang setara. Pisahkan halaman atau bingkai tujuan.");
            PDPage page=document.getPage(best.page);PDRectangle cropRectangle=page.getCropBox();
            double[] crop={cropRectangle.getLowerLeftX(),cropRectangle.getLowerLeftY(),cropRectangle.getUpperRightX(),cropRectangle.getUpperRightY()};double[] frame=best.box;
            // Folds any multiple of 360 into 0–359, so -90 becomes 270, then rejects anything that
            // is not a right angle.
            int rotation=((page.getRotation()%360)+360)%360;if(rotation%90!=0)throw bad("Rotasi halaman PDF harus kelipatan 90 derajat.");
            // min and max make the test independent of corner order; the 1e-6 tolerance lets a
            // frame touch the crop edge.
            if(Math.min(frame[0],frame[2])<crop[0]-1e-6||Math.min(frame[1],frame[3])<crop[1]-1e-6||Math.max(frame[0],frame[2])>crop[2]+1e-6||Math.max(frame[1],frame[3])>crop[3]+1e-6)
                throw bad("GeoPDF: bingkai geospasial berada di luar halaman yang terlihat.");
            COSDictionary measure=dict(best.viewport,"Measure");int epsg=projection(dict(measure,"GCS"));
            // LPTS are frame-normalized 0–1 positions, and GPTS are read as latitude then
            // longitude, as the loop below uses them.
            double[][] pdf=pairs(array(measure,"LPTS"));double[][] geo=pairs(array(measure,"GPTS"));
            if(pdf.length<4||pdf.length>64||pdf.length!=geo.length)throw bad("GeoPDF memerlukan 4–64 titik registrasi yang berpasangan.");
            // Without Bounds the whole frame, the unit square, is the registered area.
            double [][] bounds=measure.getDictionaryObject(key("Bounds"))==null?new double[][]{{0,0},{1,0},{1,1},{0,1}}:pairs(array(measure,"Bounds"));
            for(double[][] points:new double[][][]{pdf,bounds})for(double[] point:points)for(double value:point)
                if(value<0||value>1)throw bad("GeoPDF: titik atau batas registrasi di luar bingkai.");
            // Shoelace sum over the registration bounds.
            double boundsArea=0;for(int i=0;i<bounds.length;i++){double[]a=bounds[i],b=bounds[(i+1)%bounds.length];boundsArea+=a[0]*b[1]-b[0]*a[1];}
            // Half the absolute shoelace sum is the polygon area in frame units; the default unit
            // square gives exactly 1.
            if(Math.abs(boundsArea)/2<1e-8)throw bad("GeoPDF: batas registrasi kosong.");
            CoordinateTransform toProjected=projection(epsg,false);double[][] projected=new double[geo.length][2];
            for(int i=0;i<geo.length;i++){
                double lat=geo[i][0],lon=geo[i][1];
                // Latitudes must lie within -80 to 84, and the hemisphere must match the zone:
                // southern codes reject positive latitudes and northern codes reject negative
                // ones, so the equator passes in both.
                if(lat<-80||lat>84||lon<-180||lon>180||(epsg>=32700?lat>0:lat<0))throw bad("GeoPDF: rentang lintang/bujur tidak sesuai dengan proyeksi.");
                // proj4j takes x as longitude and y as latitude, so the pair is swapped here.
                ProjCoordinate transformed=toProjected.transform(new ProjCoordinate(lon,lat),new ProjCoordinate());
                // Eastings must fall within 100,000–900,000 m and northings within 0–10,000,000 m;
                // a point converted with the wrong zone's meridian usually lands outside this
                // easting range.
                if(!Double.isFinite(transformed.x)||!Double.isFinite(transformed.y)||transformed.x<100000||transformed.x>900000||transformed.y<0||transformed.y>10000000)
                    throw bad("GeoPDF: titik kontrol berada di luar zona UTM yang disebutkan.");
                projected[i]=new double[]{transformed.x,transformed.y};
            }
            // Six coefficients map frame-normalized (u,v) to UTM metres by least squares over all
            // control pairs.
            double[] pdfToProjected=fit(pdf,projected);

            // Compose the frame-normalized fit with the viewport box so it takes PDF page coordinates.
            double pdfWidth=frame[2]-frame[0],pdfHeight=frame[3]-frame[1];
            double [] displayToProjected=new double[6];
            displayToProjected[0]=pdfToProjected[0]/pdfWidth;
            displayToProjected[1]=pdfToProjected[1]/pdfHeight;
            // With u=(X-frame0)/width, a*u+b*v+c expands to
            // (a/width)X+(b/height)Y+c-a*frame0/width-b*frame1/height, which gives this offset;
            // the same expansion gives element 5.
            displayToProjected[2]=pdfToProjected[2]-pdfToProjected[0]*frame[0]/pdfWidth-pdfToProjected[1]*frame[1]/pdfHeight;
            displayToProjected[3]=pdfToProjected[3]/pdfWidth;
            displayToProjected[4]=pdfToProjected[4]/pdfHeight;
            displayToProjected[5]=pdfToProjected[5]-pdfToProjected[3]*frame[0]/pdfWidth-pdfToProjected[4]*frame[1]/pdfHeight;

            JSONArray controls=new JSONArray();double maxError=0,squared=0;
            for(int i=0;i<pdf.length;i++){
                // The residual is the distance in metres between where the fit places the control
                // point and its converted GPTS position.
                double[] projectedError=transform(pdfToProjected,pdf[i]);double error=Math.hypot(projectedError[0]-projected[i][0],projectedError[1]-projected[i][1]);
                maxError=Math.max(maxError,error);squared+=error*error;
                // Stored control positions are converted back from frame-normalized values into
                // page coordinates.
                controls.put(new JSONObject().put("pdf",numbers(new double[]{frame[0]+pdf[i][0]*pdfWidth,frame[1]+pdf[i][1]*pdfHeight}))
                    .put("latLon",numbers(geo[i])).put("projected",numbers(projected[i])));
            }
            // A single control point off by more than 1 m rejects the map, even if the RMS is
            // small.
            if(maxError>1.0)throw bad(String.format(Locale.ROOT,"GeoPDF: registrasi tidak konsisten (selisih kontrol %.2f m). Peta belum dapat dipakai untuk digitasi.",maxError));
            JSONArray boundsNormalized=new JSONArray();
            // Bounds are saved in page coordinates, which is the space that inside and path later
            // test against.
            for(double[] point:bounds)boundsNormalized.put(numbers(new double[]{frame[0]+point[0]*pdfWidth,frame[1]+point[1]*pdfHeight}));
            // The id is the file's SHA-256. The file name has control characters removed and is
            // cut to 240 characters. projectedToPdf is the exact inverse of pdfToProjected.
            String viewportName=text(best.viewport,"Name");return new JSONObject()
                .put("schemaVersion",1).put("id","sha256:"+sha(file)).put("fileName",fileName.replaceAll("[\\x00-\\x1f\\x7f]","")
                    .substring(0,Math.min(240,fileName.replaceAll("[\\x00-\\x1f\\x7f]","").length())))
                .put("byteLength",file.length()).put("pageIndex",best.page).put("pageCount",pageCount).put("pageWidth",page.getMediaBox().getWidth())
                .put("pageHeight",page.getMediaBox().getHeight()).put("rotation",rotation).put("cropBox",numbers(crop))
                .put("crs","EPSG:"+epsg).put("viewportCount",candidates.size())
                .put("registration",new JSONObject().put("viewportName",viewportName.isEmpty()?"Peta "+(best.page+1):viewportName)
                    .put("bbox",numbers(frame)).put("bounds",boundsNormalized)
                    .put("pdfToProjected",numbers(displayToProjected)).put("projectedToPdf",numbers(invert(displayToProjected)))
                    .put("maxErrorM",maxError).put("rmsErrorM",Math.sqrt(squared/pdf.length)).put("controls",controls));
        }
    }
    /**
     * Any NaN or infinite value throws, so the JSON never holds non-finite coordinates.
     */
    static JSONArray numbers(double[] values){
        JSONArray array=new JSONArray();for(double value:values){if(!Double.isFinite(value))throw bad("Koordinat tidak sah.");array.put(Double.valueOf(value));}return array;
    }
    /**
     * Missing or non-numeric entries read as NaN through optDouble and throw, as does a null
     * array.
     */
    static double[] values(JSONArray array){
        if(array==null)throw bad("Koordinat tidak tersedia.");double[] result=new double[array.length()];
        for(int i=0;i<result.length;i++)if(!Double.isFinite(result[i]=array.optDouble(i,Double.NaN)))throw bad("Koordinat tidak sah.");
        return result;
    }
    /**
     * The matrix is [a,b,c,d,e,f], giving x'=a*x+b*y+c and y'=d*x+e*y+f; for [2,0,10,0,3,5], the
     * point (1,1) maps to (12,8).
     */
    static double[] transform(double[] matrix,double[] point){
        if(matrix.length!=6||point.length!=2||!Double.isFinite(point[0])||!Double.isFinite(point[1]))throw bad("Koordinat harus berupa dua angka yang sah.");
        return new double[]{matrix[0]*point[0]+matrix[1]*point[1]+matrix[2],matrix[3]*point[0]+matrix[4]*point[1]+matrix[5]};
    }
    /**
     * Gauss–Jordan elimination on a 3×3 system with partial pivoting. A pivot below 1e-12 means
     * the normal matrix is singular, which here comes from collinear registration points.
     */
    private static double[] solve(double[][] matrix,double[] values){
        double[][] augmented=new double[3][4];for(int row=0;row<3;row++){System.arraycopy(matrix[row],0,augmented[row],0,3);augmented[row][3]=values[row];}
        for(int column=0;column<3;column++){
            int pivot=column;for(int row=column+1;row<3;row++)if(Math.abs(augmented[row][column])>Math.abs(augmented[pivot][column]))pivot=row;
            if(Math.abs(augmented[pivot][column])<1e-12)throw bad("GeoPDF: titik registrasi segaris.");
            double[] temporary=augmented[column];augmented[column]=augmented[pivot];augmented[pivot]=temporary;
            double divisor=augmented[column][column];for(int i=0;i<4;i++)augmented[column][i]/=divisor;
            // Clearing the column in every other row, above and below, leaves the identity, so
            // column 3 holds the solution directly.
            for(int row=0;row<3;row++)if(row!=column){double factor=augmented[row][column];for(int i=0;i<4;i++)augmented[row][i]-=augmented[column][i]*factor;}
        }
        return new double[]{augmented[0][3],augmented[1][3],augmented[2][3]};
    }
    /**
     * Builds the normal equations: the matrix sums products of (u,v,1), with n in the last cell.
     * The same matrix is solved once for eastings and once for northings.
     */
    private static double[] fit(double[][] source,double[][] target){
        // Subtracting the mean keeps the right-hand sides near zero instead of at raw UTM
        // magnitudes of hundreds of thousands to millions of metres.
        double meanX=0,meanY=0;for(double[] point:target){meanX+=point[0]/target.length;meanY+=point[1]/target.length;}
        double[][] normal=new double[3][3];double[][] rightHandSides=new double[2][3];
        for(int point=0;point<source.length;point++){
            double[] basis={source[point][0],source[point][1],1};
            for(int row=0;row<3;row++){
                for(int column=0;column<3;column++)normal[row][column]+=basis[row]*basis[column];
                rightHandSides[0][row]+=basis[row]*(target[point][0]-meanX);
                rightHandSides[1][row]+=basis[row]*(target[point][1]-meanY);
            }
        }
        double[] x=solve(normal,rightHandSides[0]),y=solve(normal,rightHandSides[1]);
        // The fit is solved against mean-centred targets; add the mean back to the offsets.
        return new double[]{x[0],x[1],x[2]+meanX,y[0],y[1],y[2]+meanY};
    }
    /**
     * Closed-form inverse of the 2×2 part plus translation; for [2,0,10,0,3,5], det=6 and the
     * result is [0.5,0,-5,0,1/3,-5/3].
     */
    private static double[] invert(double[] matrix){
        double a=matrix[0],b=matrix[1],c=matrix[2],d=matrix[3],e=matrix[4],f=matrix[5],det=a*e-b*d;
        if(!Double.isFinite(det)||Math.abs(det)<1e-12)throw bad("GeoPDF: registrasi tidak dapat dibalik.");
        return new double[]{e/det,-b/det,(b*f-c*e)/det,-d/det,a/det,(c*d-a*f)/det};
    }
    /**
     * Even–odd ray casting over the stored bounds polygon in page coordinates. Points within 1e-7
     * of an edge count as inside, and a wrong-length or non-finite point returns false.
     */
    static boolean inside(JSONObject map,double[] point){
        if(point.length!=2||!Double.isFinite(point[0])||!Double.isFinite(point[1]))return false;
        JSONArray bounds=map.optJSONObject("registration").optJSONArray("bounds");boolean inside=false;
        // j trails i, so the first pass pairs the last vertex with the first and closes the
        // polygon.
        for(int i=0,j=bounds.length()-1;i<bounds.length();j=i++){
            double[] a=values(bounds.optJSONArray(j)),b=values(bounds.optJSONArray(i));
            // The point is on the segment when the cross product is about zero and the point lies
            // within the segment's bounding box.
            if(Math.abs((point[0]-a[0])*(b[1]-a[1])-(point[1]-a[1])*(b[0]-a[0]))<=1e-7&&point[0]>=Math.min(a[0],b[0])-1e-7&&point[0]<=Math.max(a[0],b[0])+1e-7&&point[1]>=Math.min(a[1],b[1])-1e-7&&point[1]<=Math.max(a[1],b[1])+1e-7)return true;
            // Flips the state when the edge crosses the horizontal line through the point to its
            // right; the crossing test guarantees b[1]!=a[1], so the division is defined.
            if(a[1]>point[1]!=b[1]>point[1]&&point[0]<(b[0]-a[0])*(point[1]-a[1])/(b[1]-a[1])+a[0])inside=!inside;
        }
        return inside;
    }
    /**
     * Each point is checked against the bounds and mapped to UTM metres with the stored forward
     * matrix. The result carries the trimmed label, the projected points, the length in metres,
     * and a copy of the raw page points.
     */
    static JSONObject path(JSONObject map,JSONArray pdfPoints,String label) throws Exception{
        NativeRules.require(label,"Nama jalur");if(label.length()>160)throw bad("Nama jalur maksimal 160 karakter.");
        if(pdfPoints.length()<2||pdfPoints.length()>2000)throw bad("Jalur memerlukan 2–2.000 titik.");
        JSONArray projected=new JSONArray();double length=0;double[] previous=null;
        for(int i=0;i<pdfPoints.length();i++){
            double[] pdf=values(pdfPoints.optJSONArray(i));if(!inside(map,pdf))throw bad("Pilih titik di dalam bingkai peta utama, di luar legenda dan inset.");
            double[] metric=transform(values(map.optJSONObject("registration").optJSONArray("pdfToProjected")),pdf);
            // Length adds straight segment distances in metres; a step from (0,0) to (3,4) adds 5.
            projected.put(numbers(metric));if(previous!=null)length+=Math.hypot(metric[0]-previous[0],metric[1]-previous[1]);previous=metric;
        }
        // Fewer than 0.1 m in total, for example two identical points, throws.
        if(length<.1)throw bad("Jalur terlalu pendek atau titiknya sama.");
        return new JSONObject().put("label",label.trim()).put("points",projected).put("length",length)
            .put("source",new JSONObject().put("kind","geopdf-digitized").put("mapId",map.optString("id"))
                .put("pageIndex",map.optInt("pageIndex")).put("viewportName",map.optJSONObject("registration").optString("viewportName"))
                .put("crs",map.optString("crs")).put("pdfPoints",new JSONArray(pdfPoints.toString())));
    }
    /**
     * Returns 0–1 screen coordinates with a top-left origin. With rotation 0 and crop box
     * 0,0,600,800, the point (150,200) gives x=0.25, y=0.25 and returns (0.25,0.75).
     */
    static double[] display(JSONObject map,double[] pdf){
        // Normalize within the crop box, apply page rotation and move the origin from bottom-left to top-left.
        double[] crop=values(map.optJSONArray("cropBox"));double x=(pdf[0]-crop[0])/(crop[2]-crop[0]),y=(pdf[1]-crop[1])/(crop[3]-crop[1]);
        switch(map.optInt("rotation")){case 90:return new double[]{y,x};case 180:return new double[]{1-x,y};case 270:return new double[]{1-y,1-x};default:return new double[]{x,1-y};}
    }
    /**
     * Each rotation case undoes the matching case in display, so pdfPoint(display(p)) returns p.
     * Any rotation other than 90, 180 or 270 uses the unrotated mapping.
     */
    static double[] pdfPoint(JSONObject map,double displayX,double displayY){
        double [] normalized;
        switch(map.optInt("rotation")){
        case 90:normalized=new double[]{displayY,displayX};break;
        case 180:normalized=new double[]{1-displayX,displayY};break;
        case 270:normalized=new double[]{1-displayY,1-displayX};break;
        default:normalized=new double[]{displayX,1-displayY};
        }
        double [] crop=values(map.optJSONArray("cropBox"));
        return new double[]{crop[0]+normalized[0]*(crop[2]-crop[0]),crop[1]+normalized[1]*(crop[3]-crop[1])};
    }
}
