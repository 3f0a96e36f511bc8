/*
 * Turns a local DOCX, XLSX or CSV file into a bounded list of text units, each with a stable id, a
 * readable locator and structured metadata, plus coverage notes and counts. read picks the kind
 * and hashes the file. CSV text is parsed directly, while docx and xlsx open a Package that checks
 * entry names and sizes before parts are inflated and fed to a namespace-aware pull parser through
 * next and one shared Budget. Every unit goes into a single Result, which stops accepting units at
 * MAX_UNITS or MAX_UNIT_SET_BYTES and builds the returned JSON in finish.
 */
package id.co.cynolin.admin;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members and constants; all per-read state lives in the Result, Budget and
 * Package objects that read creates, so separate reads share no mutable state.
 */
final class NativeAssistantOfficeReader {

    /**
     * MAX_UNIT_SET_BYTES, MAX_UNITS and these byte limits are also echoed in the result's limits
     * object.
     */
    static final long MAX_FILE = 8l*1024*1024;
    /**
     * Applied both to the size declared in the archive when the Package opens and to the bytes
     * actually inflated in xml, so a header that understates a part's size still fails once the
     * stream passes 6 MiB.
     */
    static final long MAX_ENTRY = 6l*1024*1024;
    /**
     * Applied twice: to the sum of declared entry sizes when the Package opens, and to the running
     * total of inflated bytes across every xml call on that Package, including repeated reads of
     * one part.
     */
    static final long MAX_INFLATED = 24l*1024*1024;
    /**
     * Counts every entry, directories included; the 513th entry fails the constructor.
     */
    static final int MAX_ENTRIES = 512;
    /**
     * Maximum number of units Result accepts; the next add sets full and records a truncation
     * reason instead of failing the read.
     */
    static final int MAX_UNITS = 512;
    /**
     * Caps the number of si items in the shared string table; reaching it aborts the read, unlike
     * MAX_UNITS, which only truncates.
     */
    private static final int MAX_SHARED = 20_000;
    /**
     * Measured over the serialized units array in UTF-8, brackets and commas included, as
     * Result.add accounts for it.
     */
    static final int MAX_UNIT_SET_BYTES = 64*1024;
    /**
     * Distinct parts one Package may inflate. A DOCX reads styles, the main document, its rels and
     * each referenced header or footer; an XLSX reads the workbook, its rels, shared strings,
     * styles and each sheet.
     */
    private static final int MAX_PARTS = 64;
    /**
     * Compared with the parser's element nesting as getDepth reports it, where the root element is
     * at depth 1.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Counted over every token from every part of one file, whitespace and entity references
     * included, because next uses nextToken rather than next.
     */
    static final int MAX_XML_EVENTS = 250_000;

    private NativeAssistantOfficeReader() {}

    /**
     * Thrown only for the event budget. read catches it and returns a partial result marked
     * truncated. Every need failure is an IllegalArgumentException instead and aborts the whole
     * read.
     */
    private static final class Limit extends Exception {
        Limit(@NonNull String m) { super(m); }
    }

    /**
     * One Budget is shared by every part read from a file, so the event cap covers the whole
     * document. Exceeding the event count truncates the result, while exceeding the depth aborts
     * the read.
     */
    private static final class Budget {
        /**
         * Incremented before the comparison, so the 250,001st token throws; it is never reset
         * between parts.
         */
        int events;
        /**
         * The event count is checked first, so a token past the budget ends the read as truncated
         * before the depth check can abort it.
         */
        void event(@NonNull XmlPullParser p) throws Exception {
            if (++events > MAX_XML_EVENTS) throw new Limit("Batas pembacaan XML tercapai.");
            need(p.getDepth() <= MAX_DEPTH, "Susunan XML terlalu dalam untuk dibaca.");
        }
    }

    /**
     * Caps text at 16384 chars and sets clipped on any loss. With 16380 chars stored, a 10-char
     * string appends 4 and sets clipped.
     */
    private static final class SmallText {
        /**
         * text is also read directly: shared sums its length, and csv checks whether it is still
         * empty before treating a quote as the start of a quoted field.
         */
        final StringBuilder text = new StringBuilder(); boolean clipped;
        void add(char c) { if (text.length() < 16384) text.append(c); else clipped = true; }
        /**
         * An empty string never sets clipped, even with the buffer full, because its length cannot
         * exceed a remaining count of zero.
         */
        void add(@Nullable String s) { if (s == null) return; int r = 16384 - text.length(); if (r > 0) text.append(s, 0, Math.min(r, s.length())); if (s.length() > r) clipped = true; }
        @NonNull String value() { return text.toString(); }
    }

    /**
     * Owns the open ZipFile, so it must be closed; read and its detection step both use
     * try-with-resources. Only entries recorded here can be inflated, which means every name
     * reaching xml has already passed entryName and the declared-size checks.
     */
    private static final class Package implements AutoCloseable {
        /**
         * Keyed by the validated entry name in archive order, which is the order read walks when
         * counting media files.
         */
        final ZipFile zip; final Map<String, ZipEntry> entries = new LinkedHashMap<>();
        /**
         * inflated is the running byte total across all xml calls; readParts holds the names
         * already inflated, for the MAX_PARTS check.
         */
        long inflated; final Set<String> readParts = new HashSet<>();
        /**
         * Walks every entry once before any content is read, so an archive that breaks a rule
         * fails as a whole instead of partway through parsing.
         */
        Package(@NonNull File f) throws Exception { zip = new ZipFile(f); try { Enumeration<? extends ZipEntry> en = zip.entries();
            long c = 0; while (en.hasMoreElements()) { ZipEntry e = en.nextElement(); String n = entryName(e.getName());
                // Each entry's declared size must be known (not -1) and at most MAX_ENTRY. The
                // declared sizes are summed against MAX_INFLATED before any part is inflated.
                // Duplicate names fail the whole archive, and the zip is closed before the
                // exception is rethrown.
                need(entries.size() < MAX_ENTRIES, "Arsip memiliki terlalu banyak bagian."); need(!entries.containsKey(n), "Arsip berisi nama bagian ganda."); need(e.getSize() >= 0 && e.getSize() <= MAX_ENTRY, "Satu bagian arsip melebihi batas pembacaan."); c += e.getSize(); need(c <= MAX_INFLATED, "Isi arsip setelah dibuka melebihi batas 24 MB."); entries.put(n, e);} } catch (Exception e) { zip.close(); throw e; }}
        /**
         * Directory entries also count as present here, although xml refuses them.
         */
        boolean has(@NonNull String n) { return entries.containsKey(n); }
        /**
         * Only MAX_PARTS distinct parts may be read, and reading an already read part again does
         * not count toward that. Bytes are counted from the actual stream rather than the declared
         * size. inflated accumulates across all reads, so a second read of a part counts toward
         * MAX_INFLATED again.
         */
        @NonNull String xml(@NonNull String n) throws Exception { ZipEntry e = entries.get(n); need(e != null && !e.isDirectory(), "Bagian dokumen yang diperlukan belum tersedia: " + n); need(readParts.size() < MAX_PARTS || readParts.contains(n), "Terlalu banyak bagian teks yang harus dibaca."); readParts.add(n);
            // The 8 KiB buffer bounds memory per read call, and the limits are checked after each
            // buffer, so at most one buffer beyond a limit is read before the part fails.
            @SuppressWarnings("UseOfObsoleteChecksumClass")
            CRC32 crc = new CRC32(); ByteArrayOutputStream bo = new ByteArrayOutputStream(); long c = 0; try (InputStream in = zip.getInputStream(e)) { byte[] buf = new byte[8192]; for (int r; (r = in.read(buf)) != -1;) { c += r; inflated += r; need(c <= MAX_ENTRY && inflated <= MAX_INFLATED, "Isi arsip melebihi batas pembacaan."); crc.update(buf,0,r); bo.write(buf,0,r);} }
            // The inflated size and, when recorded, the CRC must match the archive header.
            need(c == e.getSize() && (e.getCrc() < 0 || crc.getValue() == e.getCrc()), "Bagian arsip rusak atau berubah saat dibaca."); return decode(bo.toByteArray()); }
        /**
         * Closing the Package closes the zip; strings already returned by xml stay usable because
         * xml copies the bytes out before decoding.
         */
        @Override public void close() throws Exception { zip.close(); }
    }

    /**
     * Throws IllegalArgumentException, not Limit, so a failed check is never turned into a
     * truncated result.
     */
    private static void need(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
    /**
     * Lowercase hex of the full 32-byte SHA-256, 64 characters; Result.add keeps the first 32 of
     * them for unit ids.
     */
    private static String hash(@NonNull byte[] b) throws Exception { byte[] d = MessageDigest.getInstance("SHA-256").digest(b); StringBuilder o = new StringBuilder(); for (byte x: d) o.append(String.format(Locale.ROOT,"%02x",x&0xff)); return o.toString(); }
    /**
     * Stream-capped at MAX_FILE, so a file that grows after the size check still fails.
     */
    private static @NonNull String hash(@NonNull File f) throws Exception { MessageDigest m = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[16384]; long c = 0; for (int r; (r = in.read(b)) != -1;) { c += r; need(c <= MAX_FILE, "Berkas melebihi batas 8 MB."); m.update(b,0,r);} } StringBuilder o=new StringBuilder(); for(byte x:m.digest()) o.append(String.format(Locale.ROOT,"%02x",x&0xff)); return o.toString(); }
    // Longest prefix of s that fits in the given number of UTF-8 bytes without splitting a code point.
    private static @NonNull String prefix(@Nullable String s, int bytes) { if (s == null) return ""; int c=0,i=0; while (i<s.length()) { int cp=s.codePointAt(i); int n=cp<=0x7f?1:cp<=0x7ff?2:cp<=0xffff?3:4; if(c+n>bytes) break; c+=n; i+=Character.charCount(cp); } return s.substring(0,i); }
    /**
     * Backslashes become slashes so only the last path segment is kept. Control and format
     * characters become spaces, and a blank name becomes "Berkas", capped at 240 UTF-8 bytes.
     */
    private static @NonNull String displayName(String raw) { String s = raw==null?"":raw.replace('\\','/').replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").trim(); if(s.contains("/")) s=s.substring(s.lastIndexOf('/')+1); return prefix(s.isBlank()?"Berkas":s,240); }
    /**
     * Namespace processing is on, so this matches the local name under any prefix: "id" also finds
     * r:id. An absent attribute yields "", never null.
     */
    private static @NonNull String attr(@NonNull XmlPullParser p,@NonNull String n) { for(int i=0;i<p.getAttributeCount();i++) if(p.getAttributeName(i).equals(n)) return p.getAttributeValue(i); return ""; }
    /**
     * Anything else, including "0", "false" and the empty string, reads as false, so a hidden or
     * customFormat attribute counts only when explicitly set.
     */
    private static boolean yes(@NonNull String v){ return Set.of("1","true","on").contains(v.toLowerCase(Locale.ROOT)); }
    /**
     * Integer.parseInt throws on null, blank, non-digit text and values beyond int range, and each
     * case returns d: integer("2147483648", -1) gives -1. Callers pick d so that a missing
     * attribute is either ignored or caught by a later check.
     */
    private static int integer(@Nullable String v,int d){ try { return Integer.parseInt(v); } catch (Exception e) { return d; } }
    /**
     * Without a byte order mark the text is decoded as UTF-8. Malformed bytes fail instead of
     * being replaced, and C0 controls other than tab, LF and CR are rejected.
     */
    private static @NonNull String decode(@NonNull byte[] b) throws Exception { Charset cs=StandardCharsets.UTF_8; int o=0; if(b.length>=3&&(b[0]&255)==239&&(b[1]&255)==187&&(b[2]&255)==191){cs=StandardCharsets.UTF_8;o=3;} else if(b.length>=2&&(b[0]&255)==255&&(b[1]&255)==254){cs=StandardCharsets.UTF_16LE;o=2;} else if(b.length>=2&&(b[0]&255)==254&&(b[1]&255)==255){cs=StandardCharsets.UTF_16BE;o=2;} try { String s=cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b,o,b.length-o)).toString(); need(!s.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f].*"), "Teks memakai encoding atau karakter biner yang belum didukung. Simpan ulang sebagai UTF-8."); return s;} catch(CharacterCodingException e){ throw new IllegalArgumentException("Encoding teks belum didukung. Simpan ulang sebagai UTF-8."); } }
    /**
     * Case-insensitive and tolerant of whitespace after "<!", so "<! doctype" is refused as well;
     * it runs over the decoded text, before any parser sees it.
     */
    private static final Pattern DTD=Pattern.compile("(?is)<!\\s*(?:DOCTYPE|ENTITY)\\b");
    /**
     * DOCTYPE and ENTITY are rejected textually before parsing, and docdecl processing is also
     * off. Namespace processing makes getName return local names, which all tag checks below rely
     * on.
     */
    private static @NonNull XmlPullParser xml(@NonNull String s) throws Exception { need(!DTD.matcher(s).find(), "XML dengan DOCTYPE atau ENTITY tidak dibaca."); XmlPullParser p=Xml.newPullParser(); p.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",true); p.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl",false); p.setInput(new StringReader(s)); return p; }
    // Rejects doctype declarations and any entity reference other than the predefined or numeric ones.
    private static int next(@NonNull XmlPullParser p,@NonNull Budget b) throws Exception { int e=p.nextToken(); b.event(p); need(e!=XmlPullParser.DOCDECL,"Deklarasi eksternal XML tidak dibaca."); if(e==XmlPullParser.ENTITY_REF){String n=p.getName(); need(p.getText()!=null&&n!=null&&(Set.of("lt","gt","amp","apos","quot").contains(n)||n.matches("#[0-9]{1,7}|#x[0-9a-fA-F]{1,6}")),"Referensi entitas XML tidak didukung.");} return e; }
    /**
     * nextToken returns entity references as separate tokens, and next has already limited them to
     * predefined or numeric ones, so they count as text.
     */
    private static boolean text(int e){return e==XmlPullParser.TEXT||e==XmlPullParser.CDSECT||e==XmlPullParser.ENTITY_REF;}
    /**
     * Rejects absolute paths, drive letters, backslashes, control characters and "." or ".."
     * segments, so any name that passes stays inside the archive root.
     */
    private static @NonNull String entryName(String n){ need(n!=null&&!n.isBlank()&&n.length()<=240&&!n.startsWith("/")&&!n.contains("\\")&&!n.matches("^[A-Za-z]:.*")&&!n.matches(".*[\\x00-\\x1f\\x7f].*"),"Nama bagian arsip tidak aman."); for(String s:n.split("/")) need(!s.equals("..")&&!s.equals("."),"Jalur bagian arsip tidak aman."); return n; }

    /**
     * target is kept as written in the rels part and resolved later by resolvePart; type is the
     * full relationship type URI, which callers test only by its suffix; external is true only for
     * TargetMode External, compared case-insensitively.
     */
    private record Rel(@NonNull String target,@NonNull String type,boolean external){}
    /**
     * A missing rels part gives an empty map. A blank or repeated Id fails the read.
     */
    private static @NonNull Map<String,Rel> rels(@NonNull Package p,@NonNull String n,@NonNull Budget b) throws Exception { Map<String,Rel>m=new LinkedHashMap<>(); if(!p.has(n))return m; XmlPullParser x=xml(p.xml(n)); while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int e=next(x,b); if(e==XmlPullParser.START_TAG&&x.getName().equals("Relationship")){String id=attr(x,"Id"); need(!id.isBlank()&&!m.containsKey(id),"Relasi dokumen ganda atau belum sah."); m.put(id,new Rel(attr(x,"Target"),attr(x,"Type"),attr(x,"TargetMode").equalsIgnoreCase("External")));}} return m; }
    /**
     * A target without a leading "/" is resolved against the folder of the source part, for
     * example "word/document.xml" with "../customXml/item1.xml" gives "customXml/item1.xml". A
     * ".." with nothing left to pop fails instead of leaving the archive. Targets containing ':'
     * are rejected, so absolute URIs never resolve.
     */
    private static @NonNull String resolvePart(@NonNull String part,@NonNull String target){ need(!target.isBlank()&&!target.contains("\\")&&!target.contains(":")&&!target.contains("?")&&!target.contains("#"),"Relasi bagian dokumen belum didukung."); Deque<String>s=new ArrayDeque<>(); if(!target.startsWith("/")) for(String x:part.substring(0,part.lastIndexOf('/')+1).split("/")) if(!x.isBlank())s.addLast(x); for(String x:target.split("/")){ if(x.isEmpty()||x.equals("."))continue; if(x.equals("..")){need(!s.isEmpty(),"Relasi keluar dari arsip dokumen."); s.removeLast();} else s.addLast(x);} return entryName(String.join("/",s)); }

    /**
     * Maps styleId to heading level 1 to 9 from outlineLvl 0 to 8. The id resets at the end of
     * each style, so outlineLvl outside a style is ignored.
     */
    private static @NonNull Map<String,Integer> wordStyles(@NonNull Package p,@NonNull Budget b) throws Exception { Map<String,Integer>m=new HashMap<>(); if(!p.has("word/styles.xml"))return m; XmlPullParser x=xml(p.xml("word/styles.xml")); String id="";
        // Only outlineLvl tags inside a style are mapped. Example: a style Heading3 with
        // outlineLvl val 2 maps to 3, while val 9 or a non-number is dropped. A later outlineLvl
        // for the same id overwrites the earlier level.
        while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int e=next(x,b); if(e==XmlPullParser.START_TAG){if(x.getName().equals("style"))id=attr(x,"styleId"); if(x.getName().equals("outlineLvl")&&!id.isBlank()){int l=integer(attr(x,"val"),-1); if(l>=0&&l<=8)m.put(id,l+1);}} else if(e==XmlPullParser.END_TAG&&x.getName().equals("style"))id="";} return m; }
    /**
     * Deleted and moved-from runs plus the records holding earlier formatting. wordPart raises old
     * on each start and lowers it on each end, so nested ones balance. WordTable is immutable, so
     * row and cell updates pop and push a new record. id numbers tables in start order across the
     * part, nested tables included, and row and cell become 1 at the first tr and tc.
     */
    private static final Set<String>OLD_WORD_CONTENT=Set.of("del","moveFrom","sectPrChange","pPrChange","rPrChange","tblPrChange","trPrChange","tcPrChange"); private record WordTable(int id,int row,int cell,boolean header){}

    /**
     * skip is the depth of a dropped element, or -1. old counts open tracked-change elements. para
     * numbers every paragraph in the part, while tablePara restarts at 0 on each tc, so the first
     * paragraph of a cell is 1. text is non-null only between a paragraph's start and its matching
     * end, and vanish applies to the current run only. The captured set receives header and footer
     * relationship ids for docx to follow.
     */
    private static void wordPart(@NonNull Package p,@NonNull String part,@NonNull String title,@NonNull Result r,@NonNull Budget b,@NonNull Map<String,Integer>styles,@NonNull Set<String>captured) throws Exception { XmlPullParser x=xml(p.xml(part)); Deque<WordTable>tables=new ArrayDeque<>(); String style=""; int skip=-1,old=0,tableCount=0,para=0,tablePara=0; SmallText text=null; boolean vanish=false; int paragraphDepth=-1;
        // r.full is checked before each token, so once Result refuses units no further tokens are
        // spent. skip holds the depth of a drawing, pict, object or altChunk start tag, and every
        // token until the end tag at that same depth is discarded, including any text and nested
        // paragraphs inside. Example: a drawing starting at depth 6 drops everything up to the
        // next end tag at depth 6.
        while(x.getEventType()!=XmlPullParser.END_DOCUMENT&&!r.full){int e=next(x,b); String n=x.getName(); if(skip>=0){ if(e==XmlPullParser.END_TAG&&x.getDepth()==skip)skip=-1; continue;} if(e==XmlPullParser.START_TAG&&Set.of("drawing","pict","object","altChunk").contains(n)){skip=x.getDepth();continue;}
            // A tracked-change element only raises old. Its children are still parsed, but no
            // text, style, break or header reference inside it is taken. Nested tables push their
            // own entry, so cell coordinates refer to the innermost table. A <vanish/> without val
            // means hidden, and each new run resets it. A <t> element's text is collected right
            // after this block until its matching end tag.
            if(e==XmlPullParser.START_TAG){ if(OLD_WORD_CONTENT.contains(n)){old++;continue;} if((n.equals("headerReference")||n.equals("footerReference"))&&old==0){String id=attr(x,"id"); if(!id.isBlank())captured.add(id);} if(n.equals("tbl"))tables.push(new WordTable(++tableCount,0,0,false)); else if(n.equals("tr")&&!tables.isEmpty()){WordTable t=tables.pop(); tables.push(new WordTable(t.id,t.row+1,0,false));} else if(n.equals("tc")&&!tables.isEmpty()){WordTable t=tables.pop(); tables.push(new WordTable(t.id,t.row,t.cell+1,t.header)); tablePara=0;} else if(n.equals("tblHeader")&&!tables.isEmpty()){WordTable t=tables.pop(); tables.push(new WordTable(t.id,t.row,t.cell,true));} if(n.equals("p")){para++; tablePara++; text=new SmallText(); paragraphDepth=x.getDepth(); style="";} else if(n.equals("pStyle")&&text!=null&&old==0)style=attr(x,"val"); else if(n.equals("r"))vanish=false; else if(n.equals("vanish")&&old==0)vanish=attr(x,"val").isBlank()||yes(attr(x,"val")); else if((n.equals("tab")||n.equals("br")||n.equals("cr"))&&text!=null&&old==0&&!vanish)text.add(n.equals("tab")?"\t":"\n");
            } if(e==XmlPullParser.START_TAG&&n.equals("t")&&text!=null&&old==0&&!vanish){int d=x.getDepth(); while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int t=next(x,b); if(text(t))text.add(x.getText()); if(t==XmlPullParser.END_TAG&&x.getDepth()==d)break;}}
            // A paragraph is emitted only when its end tag is at the depth recorded at its start.
            // The heading level comes from the styles map first, then from a "HeadingN" style id,
            // so "Heading2" absent from the map still gives 2. The paragraph counter includes
            // empty and table paragraphs, so numbers follow document order.
            if(e==XmlPullParser.END_TAG){ if(n.equals("p")&&text!=null&&x.getDepth()==paragraphDepth){String s=text.value().trim(); if(text.clipped)r.cut("Sebagian paragraf panjang dipotong."); if(!s.isBlank()){JSONObject u=NativeSupply.obj("kind","paragraph","part",part,"paragraph",para); String loc=title+" · paragraf "+para; Integer l=styles.getOrDefault(style,0); if(l==0&&style.matches("(?i)Heading[1-9]"))l=integer(style.substring(style.length()-1),0); if(!style.isBlank())NativeJson.put(u,"styleId",r.snip(style,128)); if(l>0){NativeJson.put(u,"headingLevel",l);NativeJson.put(u,"kind","heading");} if(!tables.isEmpty()){WordTable t=tables.peek(); loc=title+" · tabel "+t.id+", baris "+t.row+", kolom "+t.cell+", paragraf "+tablePara; NativeJson.put(u,"kind","table_cell");NativeJson.put(u,"table",t.id);NativeJson.put(u,"row",t.row);NativeJson.put(u,"column",t.cell);NativeJson.put(u,"header",t.header);} r.add(loc,s,u);} paragraphDepth=-1;text=null;} if(n.equals("tbl")&&!tables.isEmpty())tables.pop(); if(OLD_WORD_CONTENT.contains(n)&&old>0)old--;} }
    }

    /**
     * Header and footer ids come only from the main document. Each part is read once, and with a
     * fresh id set, so references inside headers or footers are not followed.
     */
    private static void docx(@NonNull Package p,@NonNull Result r,@NonNull Budget b) throws Exception { need(p.has("word/document.xml"),"Isi DOCX utama belum ditemukan."); var styles=wordStyles(p,b); Set<String>refs=new LinkedHashSet<>(); wordPart(p,"word/document.xml","Dokumen utama",r,b,styles,refs); var rels=rels(p,"word/_rels/document.xml.rels",b); Set<String>seen=new HashSet<>(); for(String id:refs){if(r.full)break; Rel rel=rels.get(id); if(rel==null||rel.external){r.limitations.add("Ada header atau footer yang tidak dapat dibaca dari bagian internal.");continue;} String part=resolvePart("word/document.xml",rel.target); if(!part.startsWith("word/")||!part.endsWith(".xml")||!p.has(part)){r.limitations.add("Ada header atau footer yang belum tersedia.");continue;} if(seen.add(part))wordPart(p,part,(rel.type.endsWith("/footer")?"Footer (":"Header (")+part+")",r,b,styles,new HashSet<>());} r.limitations.add("Teks paragraf, sel tabel, serta header/footer yang dirujuk dibaca. Gambar, komentar, objek tertanam, teks tersembunyi, dan perubahan yang dihapus tidak dibaca."); }

    /**
     * clipped records whether SmallText cut this entry at 16,384 characters, so cell reports the
     * truncation only when a cell actually uses the entry, not when the table is parsed.
     */
    private record Shared(@NonNull String text,boolean clipped){}
    /**
     * List position equals si order, which the cell type "s" index relies on. Phonetic rPh text is
     * excluded through the ph counter. At most MAX_SHARED entries and 2,097,152 characters in
     * total are kept.
     */
    private static @NonNull List<Shared> shared(@NonNull Package p,@NonNull Budget b,@NonNull Result r) throws Exception { var out=new ArrayList<Shared>(); if(!p.has("xl/sharedStrings.xml"))return out; XmlPullParser x=xml(p.xml("xl/sharedStrings.xml")); SmallText t=null; int ph=0,total=0; while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int e=next(x,b); String n=x.getName(); if(e==XmlPullParser.START_TAG&&n.equals("si")){t=new SmallText();need(out.size()<MAX_SHARED,"Tabel teks bersama Excel terlalu besar.");} if(e==XmlPullParser.START_TAG&&n.equals("rPh"))ph++; if(e==XmlPullParser.START_TAG&&n.equals("t")&&t!=null&&ph==0){int d=x.getDepth();while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int v=next(x,b); if(text(v))t.add(x.getText()); if(v==XmlPullParser.END_TAG&&x.getDepth()==d)break;}} if(e==XmlPullParser.END_TAG&&n.equals("rPh"))ph--; if(e==XmlPullParser.END_TAG&&n.equals("si")&&t!=null){total+=t.text.length(); need(total<=2_097_152,"Tabel teks bersama Excel melebihi batas pembacaan."); out.add(new Shared(t.value(),t.clipped)); t=null;}} return out; }

    /**
     * xfs holds the numFmtId of each cellXfs entry in order, and formats holds custom codes by id.
     * cell looks up xfs by the cell style index, then formats, and falls back to builtin. Example:
     * style "3" whose xf has numFmtId 14 and no custom code gets "mm-dd-yy" and so goes through
     * date interpretation; an id found in neither gives "" and no date interpretation.
     */
    private record Styles(@NonNull List<Integer>xfs,@NonNull Map<Integer,String>formats){}
    /**
     * Only xf inside cellXfs is collected, so the list index is the cell style index s. With no
     * styles.xml, or no cellXfs, a single xf with format 0 remains. A numFmt with an unparsable id
     * is stored under -1.
     */
    private static @NonNull Styles styles(@NonNull Package p,@NonNull Budget b) throws Exception { List<Integer>x=new ArrayList<>(); Map<Integer,String>f=new HashMap<>(); if(!p.has("xl/styles.xml"))return new Styles(List.of(0),f); XmlPullParser y=xml(p.xml("xl/styles.xml")); boolean cell=false; while(y.getEventType()!=XmlPullParser.END_DOCUMENT){int e=next(y,b); if(e==XmlPullParser.START_TAG){String n=y.getName(); if(n.equals("numFmt")){need(f.size()<2048,"Terlalu banyak format angka Excel."); String c=attr(y,"formatCode"); need(c.length()<=1024,"Format angka Excel terlalu panjang."); f.put(integer(attr(y,"numFmtId"),-1),c);} if(n.equals("cellXfs"))cell=true; else if(n.equals("xf")&&cell){need(x.size()<8192,"Terlalu banyak gaya sel Excel.");x.add(integer(attr(y,"numFmtId"),0));}} else if(e==XmlPullParser.END_TAG&&y.getName().equals("cellXfs"))cell=false;} if(x.isEmpty())x.add(0); return new Styles(x,f); }
    /**
     * Ids not listed return "", meaning no format is known.
     */
    private static @NonNull String builtin(int id){ return switch(id){case 0->"General";case 1->"0";case 2->"0.00";case 3->"#,##0";case 4->"#,##0.00";case 9->"0%";case 10->"0.00%";case 11->"0.00E+00";case 12->"# ?/?";case 13->"# ??/??";case 14->"mm-dd-yy";case 15->"d-mmm-yy";case 16->"d-mmm";case 17->"mmm-yy";case 18->"h:mm AM/PM";case 19->"h:mm:ss AM/PM";case 20->"h:mm";case 21->"h:mm:ss";case 22->"m/d/yy h:mm";case 45->"mm:ss";case 46->"[h]:mm:ss";case 47->"mmss.0";case 48->"##0.0E+0";case 49->"@";default->""; }; }

    // Interprets an Excel serial under a date, time or duration format; in the 1900 system serial 60 is the fictitious 1900-02-29.
    private static @Nullable JSONObject date(@NonNull String raw,@NonNull String fmt,boolean d1904){ String f=fmt.toLowerCase(Locale.ROOT).replaceAll("\"[^\"]*\"|\\\\.|_.|\\*.","").replaceAll("\\[(?![hms]\\])[^]]*]",""); boolean durationCode=f.contains("[h]")||f.contains("[m]")||f.contains("[s]"); boolean dateCode=!f.matches(".*[0#?].*")&&f.matches(".*[ydm].*"); boolean timeCode=!f.matches(".*[0#?].*")&&f.matches(".*[hs].*"); if(!dateCode&&!timeCode&&!durationCode)return null; try { need(raw.length()<=128,"serial length"); BigDecimal serial=new BigDecimal(raw); need(serial.signum()>=0&&serial.precision()<=32&&serial.scale()>=-10&&serial.scale()<=18&&serial.compareTo(new BigDecimal("2958466"))<0,"date range"); long day=serial.setScale(0,java.math.RoundingMode.FLOOR).longValueExact(); long sec=serial.subtract(BigDecimal.valueOf(day)).multiply(BigDecimal.valueOf(86_400)).setScale(0,java.math.RoundingMode.DOWN).longValueExact(); JSONObject j=NativeSupply.obj("dateSystem",d1904?"1904":"1900","serial",raw,"numberFormat",fmt); if(durationCode){long total=serial.multiply(BigDecimal.valueOf(86_400)).setScale(0,java.math.RoundingMode.DOWN).longValueExact(); NativeJson.put(j,"displayValue",String.format(Locale.ROOT,"%d:%02d:%02d",total/3600,(total/60)%60,total%60)); NativeJson.put(j,"duration",true);return j;} String value=LocalTime.ofSecondOfDay(sec).toString(); if(f.matches(".*[yd].*")||!timeCode&&dateCode){ if(!d1904&&day==60){NativeJson.put(j,"displayValue","1900-02-29 (tanggal semu Excel)");NativeJson.put(j,"fictitiousExcelDate",true);return j;} if(!d1904&&day==0){value="Serial nol pada sistem 1900 dipertahankan, tanpa menebak tanggal kalender."; NativeJson.put(j,"interpretation",value);return j;} LocalDate base=d1904?LocalDate.of(1904,1,1):LocalDate.of(1899,12,31); base=base.plusDays(day-((!d1904&&day>=60)?1:0)); need(base.getYear()<=9999,"year range"); value=base+(timeCode?"T"+value:"");} NativeJson.put(j,"displayValue",value); return j; } catch(Exception e){ return NativeSupply.obj("dateSystem",d1904?"1904":"1900","serial",prefix(raw,128),"numberFormat",fmt,"interpretation","Serial disimpan apa adanya; tanggal/jam ini belum dapat diubah dengan pasti."); } }

    /**
     * Letters are read base 26 with A = 1, so "AA1" gives 27. A blank reference gives 0, which
     * matches no column range.
     */
    private static int column(@NonNull String ref){ int n=0; for(int i=0;i<ref.length()&&Character.isLetter(ref.charAt(i));i++) n=n*26+(Character.toUpperCase(ref.charAt(i))-64); return n; }

    /**
     * Mutable accumulator for one c element, filled by worksheet between the cell's start and end
     * tags and handed to cell once. ref, type and style are set at the start tag; valuePresent and
     * formulaPresent record whether v and f appeared at all, regardless of their text.
     */
    private static final class Cell {
        /**
         * raw holds the v text and formula the f text. inline gathers t text, which for inlineStr
         * cells may come from several runs; inlineClipped carries clipping of a single t segment,
         * since inline.clipped only reflects the combined total.
         */
        String ref, type, style; boolean valuePresent, formulaPresent; String formula="", formulaType="", formulaIndex="", formulaRange="", raw=""; final SmallText inline=new SmallText(); boolean inlineClipped; }
    /**
     * Builds one unit per cell. The display text starts as the value snipped to 4,096 bytes, and
     * date may replace it for numeric cells. date strips quoted literals and escapes, then treats
     * a format as date or time only when it has no 0, # or ?. Examples: format "h:mm" with serial
     * 0.5 gives "12:00 (serial 0.5)"; "[h]:mm:ss" with serial 1.5 gives "36:00:00" marked as a
     * duration. An unparsable or out-of-range serial keeps the raw value with an interpretation
     * note instead of failing.
     */
    private static void cell(@NonNull Result r,@NonNull Cell c,@NonNull String sheet,@NonNull String sheetState,boolean rowHidden,boolean colHidden,@NonNull Styles styles,@NonNull List<Shared>shared,boolean d1904,@NonNull Map<String,JSONObject>families,int ordinal,@NonNull String rowNumber) throws Exception {
        // A missing t means numeric. A shared index out of range and an unknown type are flagged
        // and treated as having no value. A boolean is only "0" or "1".
        String raw=c.raw, type=c.type.isBlank()?"n":c.type; boolean hasValue=c.valuePresent&&(!raw.isBlank()||type.equals("str")); JSONObject u=NativeSupply.obj("kind","cell","sheet",sheet,"sheetVisibility",sheetState,"cell",c.ref,"row",rowNumber,"rowHidden",rowHidden,"columnHidden",colHidden,"valueType",type,"formulaPresent",c.formulaPresent); if(type.equals("s")){int i=integer(raw,-1); if(i>=0&&i<shared.size()){Shared sh=shared.get(i);raw=sh.text;if(sh.clipped)r.cut("Sebagian teks bersama Excel dipotong.");}else{NativeJson.put(u,"sharedStringUnavailable",true);raw="";hasValue=false;}} else if(type.equals("inlineStr")){raw=c.inline.value();if(c.inlineClipped||c.inline.clipped)r.cut("Sebagian teks sel Excel dipotong.");hasValue=true;} else if(type.equals("b")){if(raw.equals("0"))raw="false";else if(raw.equals("1"))raw="true";else hasValue=false;} else if(!Set.of("n","str","e","d").contains(type)){NativeJson.put(u,"unsupportedValueType",true);hasValue=false;}
            // With no formula, an n or str cell with empty text counts as a present empty value.
            // The numFmtId comes from the xf at the style index, or -1 when that index is out of
            // range. A custom format wins over the built-in one. Date interpretation runs only for
            // valid numbers that have a non-empty format.
            if(!c.formulaPresent&&Set.of("n","str").contains(type)&&raw.isEmpty())hasValue=true; if(hasValue&&type.equals("n")&&!raw.isEmpty()){try{new BigDecimal(raw);}catch(Exception ex){NativeJson.put(u,"invalidNumber",true);NativeJson.put(u,"rawValue",r.snip(raw,128));hasValue=false;}} int sidx=integer(c.style,-1), id=sidx>=0&&sidx<styles.xfs.size()?styles.xfs.get(sidx):-1; String fmt=styles.formats.getOrDefault(id, builtin(id)); NativeJson.put(u,"styleIndex",sidx); NativeJson.put(u,"numberFormatId",id); if(id<0)NativeJson.put(u,"styleUnavailable",true); if(!fmt.isBlank())NativeJson.put(u,"numberFormat",fmt); String text=hasValue?r.snip(raw,4096):"Nilai belum tersedia"; if(hasValue&&type.equals("n")&&!raw.isEmpty()&&!fmt.isBlank()){JSONObject d=date(raw,fmt,d1904); if(d!=null){NativeJson.put(u,"date",d);text=d.optString("displayValue",text)+" (serial "+r.snip(raw,64)+")";}}
            // Without an r attribute the locator falls back to the row label and the cell's
            // position within the row: the third such cell in row 5 of sheet Data gives "Data ·
            // baris 5, sel urutan 3 (alamat tidak tersedia)", and a row without r shows as
            // "urutan-N". With r="B5" the locator is "Data · B5".
            String loc=sheet+" · "+(c.ref.isBlank()?"baris "+rowNumber+", sel urutan "+ordinal+" (alamat tidak tersedia)":c.ref); if(c.ref.isBlank())NativeJson.put(u,"addressUnavailable",true);
            // A shared formula master, one with an expression and si, is remembered by si.
            // Followers with no expression get a copy of that master, which is found only when the
            // master came earlier in the sheet. Cached values are reported as stored and never
            // recalculated. A missing cache is counted rather than shown as 0.
            if(c.formulaPresent){r.formulas++; if(!hasValue)r.missingFormulaCaches++; String f=r.snip(c.formula,2048); NativeJson.put(u,"formula",f.isBlank()?org.json.JSONObject.NULL:f); NativeJson.put(u,"formulaType",c.formulaType); NativeJson.put(u,"cachedValuePresent",hasValue); NativeJson.put(u,"cachedValue",hasValue?r.snip(raw,4096):org.json.JSONObject.NULL); NativeJson.put(u,"recalculated",false); if(!c.formulaRange.isBlank())NativeJson.put(u,"formulaRange",r.snip(c.formulaRange,128)); if(c.formulaType.equals("shared")){NativeJson.put(u,"sharedFormulaIndex",c.formulaIndex); if(!f.isBlank()&&!c.formulaIndex.isBlank())families.put(c.formulaIndex,NativeSupply.obj("cell",c.ref,"expression",f)); else {JSONObject master=families.get(c.formulaIndex); NativeJson.put(u,"sharedFormulaMaster",master==null?org.json.JSONObject.NULL:NativeJson.copy(master));}} text=(f.isBlank()?"Rumus bersama/tersimpan; ekspresi sel ini belum tersedia":"Rumus ="+f)+"\n"+(hasValue?"Hasil tersimpan: "+text+" (belum dihitung ulang)":"Hasil tersimpan belum tersedia; bukan angka 0.");} else if(hasValue&&raw.isEmpty()){NativeJson.put(u,"empty",true); text="Sel kosong (bukan angka 0)";} else if(type.equals("e"))text="Kesalahan Excel: "+text; r.add(loc,text,u); }

    /**
     * first and last come from the col min and max, 1-based as column counts, and a missing min or
     * max parses to 0 so the range matches no cell. A cell inside several ranges takes the style
     * of the last matching range and is hidden if any matching range is hidden. Lookups happen as
     * each cell is read, so only col elements already seen are consulted.
     */
    private record Column(int first,int last,int style,boolean hidden){}
    /**
     * Cell style falls back from the cell's s to the row's s, used only when customFormat is on,
     * then to a matching col range, and finally to "0". Duplicate cell addresses are compared
     * case-insensitively and fail the sheet. Text is gathered only inside v, f and t, and t counts
     * only outside phonetic rPh runs. Only 32 merged ranges are listed. A sheet summary is added
     * even when reading stopped early.
     */
    private static void worksheet(@NonNull Package p,@NonNull String part,@NonNull Sheet s,@NonNull Result r,@NonNull Budget b,@NonNull Styles styles,@NonNull List<Shared>shared,boolean d1904) throws Exception { XmlPullParser x=xml(p.xml(part)); List<Column>cols=new ArrayList<>(); JSONArray merged=new JSONArray(); int rows=0,cells=0,ordinal=0,ph=0; String rowStyle="",rowNumber="",type=""; boolean rowHidden=false; Cell c=null; SmallText value=null; Map<String,JSONObject> families=new HashMap<>(); Set<String>refs=new HashSet<>(); while(x.getEventType()!=XmlPullParser.END_DOCUMENT&&!r.full){int e=next(x,b); String n=x.getName(); if(e==XmlPullParser.START_TAG){ if(n.equals("col")){need(cols.size()<1024,"Terlalu banyak rentang kolom Excel."); cols.add(new Column(integer(attr(x,"min"),0),integer(attr(x,"max"),0),integer(attr(x,"style"),0),yes(attr(x,"hidden"))));} else if(n.equals("row")){rows++;String refRow=attr(x,"r");need(refRow.isBlank()||refRow.matches("[1-9][0-9]{0,6}")&&integer(refRow,0)<=1_048_576,"Nomor baris Excel belum sah.");rowNumber=refRow.isBlank()?"urutan-"+rows:refRow;rowHidden=yes(attr(x,"hidden"));rowStyle=yes(attr(x,"customFormat"))?attr(x,"s"):"";ordinal=0;} else if(n.equals("c")){cells++;need(cells<=100_000,"Terlalu banyak sel Excel untuk satu pembacaan.");ordinal++;c=new Cell();c.ref=attr(x,"r");need(c.ref.isBlank()||c.ref.matches("[A-Za-z]{1,3}[1-9][0-9]{0,6}")&&column(c.ref)<=16_384&&integer(c.ref.replaceAll("^[A-Za-z]+",""),0)<=1_048_576,"Alamat sel Excel belum sah.");if(!c.ref.isBlank())need(refs.add(c.ref.toUpperCase(Locale.ROOT)),"Lembar Excel berisi alamat sel ganda.");c.type=prefix(attr(x,"t"),32);c.style=attr(x,"s");if(c.style.isBlank())c.style=rowStyle;if(c.style.isBlank()){int id=column(c.ref);for(Column k:cols)if(id>=k.first&&id<=k.last)c.style=String.valueOf(k.style);}if(c.style.isBlank())c.style="0";need(c.style.matches("[0-9]{1,6}"),"Gaya sel Excel belum sah.");} else if(c!=null&&(n.equals("v")||n.equals("f")||n.equals("t")&&ph==0)){value=new SmallText();if(n.equals("v"))c.valuePresent=true;if(n.equals("f")){c.formulaPresent=true;c.formulaType=attr(x,"t");c.formulaIndex=attr(x,"si");c.formulaRange=attr(x,"ref");}type=n;} else if(n.equals("rPh"))ph++;else if(n.equals("mergeCell")){String v=attr(x,"ref");need(v.matches("[A-Za-z]{1,3}[1-9][0-9]{0,6}:[A-Za-z]{1,3}[1-9][0-9]{0,6}"),"Rentang gabungan sel belum sah.");if(merged.length()<32)merged.put(v);else r.limitations.add("Sebagian keterangan sel gabungan tidak disertakan.");}} else if(text(e)&&value!=null)value.add(x.getText()); if(e==XmlPullParser.END_TAG){ if(value!=null&&n.equals(type)&&c!=null){if(n.equals("v"))c.raw=value.value();else if(n.equals("f"))c.formula=value.value();else{c.inline.add(value.value()); c.inlineClipped|=value.clipped;} if(value.clipped)r.cut("Sebagian isi sel yang panjang dipotong."); type="";value=null;} if(n.equals("rPh"))ph--; if(n.equals("c")&&c!=null){int id=column(c.ref);boolean hidden=false;for(Column k:cols)if(id>=k.first&&id<=k.last&&k.hidden)hidden=true;cell(r,c,s.name,s.state,rowHidden,hidden,styles,shared,d1904,families,ordinal,rowNumber);c=null;}}} r.sheets.put(NativeSupply.obj("name",s.name,"part",part,"visibility",s.state,"rowsEncountered",rows,"cellsEncountered",cells,"mergedRanges",merged,"readingStoppedEarly",r.full)); }
    /**
     * name appears in every locator, id is the workbook relationship id (matched by local name, so
     * r:id), and state defaults to visible. xlsx checks all three before reading any sheet, and a
     * worksheet relationship that resolves outside xl/worksheets/ or to a missing part aborts the
     * read instead of being skipped.
     */
    private record Sheet(@NonNull String name,@NonNull String id,@NonNull String state){}
    /**
     * date1904 switches date interpretation for every sheet. Sheets are read in workbook order,
     * and at most 32 are allowed. Shared strings and styles are parsed once before any sheet.
     * Relationships that are missing, external or not a worksheet are skipped with a limitation.
     */
    private static void xlsx(@NonNull Package p,@NonNull Result r,@NonNull Budget b) throws Exception { need(p.has("xl/workbook.xml"),"Isi workbook XLSX belum ditemukan."); List<Sheet>sheets=new ArrayList<>(); XmlPullParser x=xml(p.xml("xl/workbook.xml")); boolean d1904=false; while(x.getEventType()!=XmlPullParser.END_DOCUMENT){int e=next(x,b); if(e==XmlPullParser.START_TAG){if(x.getName().equals("workbookPr"))d1904=yes(attr(x,"date1904"));else if(x.getName().equals("sheet")){need(sheets.size()<32,"Workbook memiliki terlalu banyak lembar untuk satu pembacaan.");String nm=attr(x,"name"),id=attr(x,"id"),st=attr(x,"state").isBlank()?"visible":attr(x,"state");need(!nm.isBlank()&&nm.length()<=128&&!id.isBlank()&&Set.of("visible","hidden","veryHidden").contains(st),"Identitas lembar Excel belum sah.");sheets.add(new Sheet(nm,id,st));}}} Map<String,Rel>rels=rels(p,"xl/_rels/workbook.xml.rels",b); var shared=shared(p,b,r); var styles=styles(p,b); for(Sheet s:sheets){if(r.full)break; Rel rel=rels.get(s.id); if(rel==null||rel.external||!rel.type.endsWith("/worksheet")){r.limitations.add("Ada lembar eksternal atau bagian workbook yang tidak dibaca.");continue;} String part=resolvePart("xl/workbook.xml",rel.target); need(part.startsWith("xl/worksheets/")&&part.endsWith(".xml")&&p.has(part),"Relasi lembar Excel belum sah atau tidak tersedia."); worksheet(p,part,s,r,b,styles,shared,d1904);} r.limitations.add("Rumus tidak dihitung ulang. Nilai hasil rumus adalah cache yang disimpan berkas; cache yang tidak tersedia tidak dianggap 0."); r.limitations.add("Gambar, grafik, makro dan tautan eksternal Excel tidak dijalankan atau dianalisis."); }

    // Picks the single most frequent of comma, semicolon or tab in the first record; '\0' when none or tied.
    private static char delimiter(@NonNull String s){int[]v=new int[3];boolean q=false;for(int i=0;i<Math.min(s.length(),16_384);i++){char c=s.charAt(i); if(c=='"'){if(q&&i+1<s.length()&&s.charAt(i+1)=='"'){i++;continue;}q=!q;} if(!q){if(c=='\r'||c=='\n')break;if(c==',')v[0]++;if(c==';')v[1]++;if(c=='\t')v[2]++;}} int max=Math.max(v[0],Math.max(v[1],v[2])),cnt=0;char out='\0';char[]d={',',';','\t'};for(int i=0;i<3;i++)if(v[i]==max&&max>0){cnt++;out=d[i];} return cnt==1?out:'\0'; }
    /**
     * Values starting with =, + or @, or with - not followed by a digit or dot, are flagged after
     * leading whitespace. "-5" is not flagged, while "-A1" and " =SUM(A1)" are.
     */
    private static void csvCell(@NonNull Result r,int row,int col,@NonNull String raw)throws Exception{ boolean risk=raw.matches("(?s)^\\s*[=+@].*")||raw.matches("(?s)^\\s*-(?![0-9.]).*"); r.add("CSV · R"+row+"C"+col,raw.isEmpty()?"Sel kosong (bukan angka 0)":raw,NativeSupply.obj("kind","cell","row",row,"column",col,"cell","R"+row+"C"+col,"empty",raw.isEmpty(),"formulaLikeText",risk,"recalculated",false)); }
    /**
     * With no clear delimiter, lines split on CR, LF or CRLF and blank lines are dropped.
     * Otherwise a quote opens a field only at its start, a doubled quote inside it is a literal
     * quote, and after the closing quote only whitespace may follow, which is dropped. end tells
     * whether the input ended on a record break: "a,b" emits b after the loop, "a,b\n" does not,
     * and "a," emits an empty second cell.
     */
    private static void csv(@NonNull File f,@NonNull Result r)throws Exception{ byte[]bytes;try(InputStream i=new FileInputStream(f)){ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]buf=new byte[8192];int n;while((n=i.read(buf))!=-1){need(o.size()+n<=MAX_FILE,"CSV melebihi batas pembacaan.");o.write(buf,0,n);}bytes=o.toByteArray();} String s=decode(bytes); char del=delimiter(s); if(del=='\0'){r.limitations.add("Pemisah kolom CSV tidak dapat dipastikan. Teks dipertahankan per baris; kolom tidak ditebak."); SmallText line=new SmallText();int ln=1;for(int i=0;i<s.length()&&!r.full;i++){char c=s.charAt(i); if(c=='\r'||c=='\n'){if(line.clipped)r.cut("Sebagian baris CSV panjang dipotong."); if(!line.value().isBlank())r.add("CSV · baris "+ln,line.value(),NativeSupply.obj("kind","line","columnsUnresolved",true)); ln++;line=new SmallText(); if(c=='\r'&&i+1<s.length()&&s.charAt(i+1)=='\n')i++;} else line.add(c);} if(!r.full&&!line.value().isBlank()){if(line.clipped)r.cut("Sebagian baris CSV panjang dipotong."); r.add("CSV · baris "+ln,line.value(),NativeSupply.obj("kind","line","columnsUnresolved",true));} return;} r.limitations.add("Pemisah CSV dibaca sebagai "+(del=='\t'?"tab":del=='|'?"garis":String.valueOf(del))+". Sel adalah teks asli; rumus CSV tidak dijalankan."); SmallText cell=new SmallText(); boolean q=false,end=true,spaceAfterQuote=false; int row=1,col=1; long cells=0; for(int i=0;i<s.length()&&!r.full;i++){char c=s.charAt(i); if(q){if(c=='"'){if(i+1<s.length()&&s.charAt(i+1)=='"'){cell.add('"');i++;end=false;}else{q=false;end=false;spaceAfterQuote=true;}}else cell.add(c);} else if(c=='"'&&cell.text.length()==0&&!spaceAfterQuote){q=true;end=false;} else {need(c!='"',"Tanda kutip di dalam sel CSV harus ditulis dengan kutip ganda.");if(spaceAfterQuote&&c!=del&&c!='\r'&&c!='\n')need(Character.isWhitespace(c),"Susunan tanda kutip CSV belum sah."); if(c==del||c=='\r'||c=='\n'){if(cell.clipped)r.cut("Sebagian sel CSV panjang dipotong.");csvCell(r,row,col,cell.value());cells++;need(cells<=100_000,"Terlalu banyak sel CSV.");cell=new SmallText();spaceAfterQuote=false;if(c==del){col++;end=false;}else{row++;if(c=='\r'&&i+1<s.length()&&s.charAt(i+1)=='\n')i++;col=1;end=true;}} else {if(!spaceAfterQuote)cell.add(c);end=false;}}} need(!q||r.full,"Tanda kutip CSV belum ditutup."); if(!r.full&&(!end||col>1)){if(cell.clipped)r.cut("Sebagian sel CSV panjang dipotong."); csvCell(r,row,col,cell.value());} }

    /**
     * Kind is taken from the extension, then the MIME type, then the ZIP signature plus which main
     * part exists; a package holding both main parts is rejected. .doc, .xls, .docm and .xlsm skip
     * detection and end as unsupported. The file is hashed before and after parsing, and a
     * mismatch fails the read.
     */
    static @NonNull JSONObject read(@NonNull File file,@Nullable String name,@Nullable String mime)throws Exception{ need(file!=null&&file.isFile()&&file.canRead()&&!Files.isSymbolicLink(file.toPath()),"Berkas belum dapat dibaca. Pilih berkas lagi."); need(file.length()<=MAX_FILE,"Berkas melebihi batas 8 MB."); String cleanName=displayName(name==null?file.getName():name); String lower=cleanName.toLowerCase(Locale.ROOT), kind=lower.endsWith(".docx")?"docx":lower.endsWith(".xlsx")?"xlsx":lower.endsWith(".csv")?"csv":""; if(kind.isBlank()&&!lower.endsWith(".doc")&&!lower.endsWith(".xls")&&!lower.endsWith(".docm")&&!lower.endsWith(".xlsm")){ String type=mime==null?"":mime.split(";",2)[0].trim().toLowerCase(Locale.ROOT); kind=switch(type){case "application/vnd.openxmlformats-officedocument.wordprocessingml.document"->"docx";case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"->"xlsx";case "text/csv","application/csv"->"csv";default->"";}; } if(kind.isBlank()&&!lower.endsWith(".doc")&&!lower.endsWith(".xls")&&!lower.endsWith(".docm")&&!lower.endsWith(".xlsm")){byte[]head=new byte[4];int n;try(InputStream i=new FileInputStream(file)){n=i.read(head);} if(n==4&&head[0]==0x50&&head[1]==0x4B&&head[2]==0x03&&head[3]==0x04){try(Package z=new Package(file)){ boolean w=z.has("word/document.xml"),x=z.has("xl/workbook.xml"); need(!w||!x,"Jenis berkas Office ini belum dapat dipastikan."); kind=w?"docx":x?"xlsx":kind; }}} if(kind.isBlank()){return NativeSupply.obj("schema",1,"kind","unsupported","status","unsupported","supported",false,"fileName",cleanName,"units",new JSONArray(),"truncated",false,"coverage",lower.endsWith(".doc")||lower.endsWith(".xls")?"Format Word/Excel lama belum dibaca. Simpan ulang sebagai DOCX atau XLSX.":"Format ini belum dibaca oleh pembaca dokumen lokal. Gunakan DOCX, XLSX, atau CSV.");} String sha=hash(file); Result r=new Result(sha,kind,cleanName); Budget b=new Budget(); try{ if(kind.equals("csv"))csv(file,r); else try(Package p=new Package(file)){ for(String part:p.entries.keySet())if((part.startsWith("word/media/")||part.startsWith("xl/media/"))&&!p.entries.get(part).isDirectory())r.embeddedMedia++; if(kind.equals("docx"))docx(p,r,b); else xlsx(p,r,b);} }catch(Limit e){r.cut(e.getMessage());} need(sha.equals(hash(file)),"Berkas berubah saat dibaca. Pilih salinan berkas yang sudah selesai disimpan."); return r.finish(); }

    /**
     * Collects units and sheet summaries for one read. full is set once MAX_UNITS or the byte
     * budget is hit, and every parser loop checks it and stops; truncated, set through cut, also
     * covers clipped text that did not stop reading. reasons and limitations are insertion-ordered
     * sets, so a repeated message appears once. occurrences counts each locator to number repeats,
     * and seen, formulas, missingFormulaCaches and embeddedMedia are reported by finish.
     */
    private static final class Result{
        /**
         * bytes starts at 2 for the enclosing "[" and "]" of the units array, and each unit after
         * the first adds 1 for its comma. Two units of 100 bytes cost 2 + 100 + 101 = 203 bytes
         * against MAX_UNIT_SET_BYTES.
         */
        final String sha,kind,name; final JSONArray units=new JSONArray(),sheets=new JSONArray(); int seen,bytes=2,formulas,missingFormulaCaches,embeddedMedia; boolean truncated,full; final LinkedHashSet<String>reasons=new LinkedHashSet<>(),limitations=new LinkedHashSet<>(); final Map<String,Integer>occurrences=new HashMap<>();
        Result(@NonNull String sha,@NonNull String kind,@NonNull String name){this.sha=sha;this.kind=kind;this.name=name;}
        /**
         * Marks the result as partial without stopping the read; only full stops the parsers.
         */
        void cut(@NonNull String m){truncated=true;reasons.add(m);}
        /**
         * Reports truncation only when the UTF-8 byte limit actually shortened the text.
         */
        @NonNull String snip(@Nullable String raw,int limit){String cleaned=raw==null?"":raw,out=prefix(cleaned,limit);if(!out.equals(cleaned))cut("Sebagian isi yang panjang dipotong.");return out;}
        /**
         * seen counts every call, including units refused once full. A repeated locator gets "
         * #2", " #3" and so on, so ids stay distinct. The id is the first 32 hex characters of
         * SHA-256 over the file hash, a newline and the final locator, so the same file yields the
         * same ids on every read. Keys in extra cannot override id, locator or text.
         */
        boolean add(@NonNull String locator,@Nullable String raw,@Nullable JSONObject extra)throws Exception{seen++;if(full)return false;if(units.length()>=MAX_UNITS){full=true;cut("Batas jumlah potongan bacaan tercapai.");return false;}String loc=prefix(locator,512),text=snip(raw,8192);int count=occurrences.merge(loc,1,Integer::sum);String finalLoc=loc+(count==1?"":" #"+count);JSONObject u=NativeSupply.obj("id","u-"+hash((sha+"\n"+finalLoc).getBytes(StandardCharsets.UTF_8)).substring(0,32),"locator",finalLoc,"text",text);if(extra!=null)for(Iterator<String>i=extra.keys();i.hasNext();){String k=i.next();if(!Set.of("id","locator","text").contains(k))NativeJson.put(u,k,extra.opt(k));}if(count>1)NativeJson.put(u,"duplicateLocator",true);int cost=u.toString().getBytes(StandardCharsets.UTF_8).length+(units.length()==0?0:1);if(bytes+cost>MAX_UNIT_SET_BYTES){full=true;cut("Batas teks dan keterangan sumber 64 KB tercapai.");return false;}bytes+=cost;units.put(u);return true;}
        /**
         * status is always "ok" here, because failures leave read as exceptions. The coverage text
         * starts with the unit count, then adds the truncation reasons or, when nothing was
         * truncated and no unit was found, is replaced by a no-text sentence, and finally gains
         * the media and missing-cache notes. Example: 3 units, no truncation and 1 media file give
         * the count sentence followed by the media sentence. counts.unitSetUtf8Bytes is the
         * running byte total, brackets included.
         */
        @NonNull JSONObject finish(){String cov="Dibaca "+units.length()+" potongan teks dengan penanda sumber.";if(truncated)cov+=" Pembacaan hanya sebagian: "+String.join(" ",reasons);else if(units.length()==0)cov="Tidak ditemukan teks yang dapat dibaca pada bagian yang didukung.";if(embeddedMedia>0)cov+=" Ada "+embeddedMedia+" berkas media tertanam; isi gambar/media itu belum dianalisis.";if(missingFormulaCaches>0)cov+=" Hasil tersimpan tidak tersedia untuk "+missingFormulaCaches+" sel rumus; nilainya tidak dianggap 0.";return NativeSupply.obj("schema",1,"kind",kind,"status","ok","supported",true,"fileName",name,"sourceId","file-sha256:"+sha,"sha256",sha,"units",units,"sheets",sheets,"coverage",cov,"truncated",truncated,"embeddedMediaCount",embeddedMedia,"embeddedMediaAnalyzed",false,"limits",NativeSupply.obj("fileBytes",MAX_FILE,"entryBytes",MAX_ENTRY,"inflatedBytes",MAX_INFLATED,"unitSetUtf8Bytes",MAX_UNIT_SET_BYTES,"units",MAX_UNITS),"counts",NativeSupply.obj("units",units.length(),"unitsEncountered",seen,"unitSetUtf8Bytes",bytes,"formulaCells",formulas,"missingFormulaCaches",missingFormulaCaches),"limitations",new JSONArray(limitations));}
    }
}
