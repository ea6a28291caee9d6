/*
 * Downloads only the startup files of a remote game zip, using HTTP Range requests for the zip's
 * central directory and the needed entries instead of the whole archive. fetch wraps fetchBoot,
 * which sends a HEAD request for the length, ETag and range support, then pulls the tail of the
 * file to find the end record and parse the central directory. It filters entries with
 * isBootEntry, groups their offsets into a few byte spans and downloads each span with fetchRange.
 * extractEntry then copies or inflates each entry and writes it under destDir. Every range request
 * sends the ETag as If-Range, so all pieces come from one version of the file.
 */
package org.cocos2dx.gameloader;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;

/**
 * Fetches only the "boot set" of a remote mini-game zip via HTTP Range requests.
 *
 * Boot set = the files the engine needs to start the game:
 * main.js, project.json, .js files under jsb-adapter/ and src/, and the
 * assets/<bundle>/config.*.json and index.*.js files. Downloaded straight from
 * the remote bundle zip, skipping the rest of the zip.
 *
 * Returns true only with all boot-set files written correctly into destDir.
 * Any failure returns false — callers fall back to the regular full download.
 */
abstract class RangeBootFetcher {
    private static final String TAG = "RangeBootFetcher";

    /**
     * Must hold both the end record and the whole central directory, since the layout check below
     * rejects a directory starting before the tail.
     */
    private static final int EOCD_MAX = 256 * 1024;        // bytes fetched from the end of the zip to find EOCD + central directory
    /**
     * Central directory file header signature, in the little-endian form that readU32 returns.
     */
    private static final int CD_SIG = 0x02014b50;
    private static final int SPAN_GAP = 256 * 1024;        // coalesce boot files within this gap into one range
    /**
     * Spans and total span bytes above these limits make fetchBoot return false rather than fetch
     * a scattered boot set.
     */
    private static final int MAX_SPANS = 4;
    private static final long MAX_BOOT_BYTES = 24L * 1024 * 1024;
    /**
     * Chunk size for network reads and inflation, and the fallback initial buffer size in inflate.
     */
    private static final int READ_BUF = 64 * 1024;

    /**
     * One central directory record; the 32-bit unsigned sizes and offset are kept in longs so
     * values of 2 GB or more stay positive.
     */
    private static final class Entry {
        String fileName;
        int compressionMethod;
        long compressedSize;
        long uncompressedSize;
        long localHeaderOffset;
    }

    static boolean fetch(String urlString, File destDir, ZipDownloadHelper.CancelCheck cancelCheck) throws CancelledException {
        try {
            return fetchBoot(urlString, destDir, cancelCheck);
        } catch (CancelledException e) {
            throw e;
        } catch (Exception e) {
            Log.w(TAG, "boot fetch failed, falling back to full download: " + e);
            ZipDownloadHelper.deleteRecursively(destDir);
            return false;
        }
    }

    private static boolean fetchBoot(String urlString, File destDir, ZipDownloadHelper.CancelCheck cancelCheck) throws Exception {
        // HEAD yields the length, ETag and Accept-Ranges header without downloading the body.
        HttpURLConnection head = openConnection(urlString);
        head.setRequestMethod("HEAD");
        long total;
        String etag;
        try {
            head.connect();
            int code = head.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HEAD rejected: HTTP " + code);
                return false;
            }
            total = head.getContentLengthLong();
            etag = head.getHeaderField("ETag");
            String acceptRanges = head.getHeaderField("Accept-Ranges");
            // Without a positive length the tail offsets cannot be computed.
            if (total <= 0 || acceptRanges == null || !acceptRanges.toLowerCase(Locale.US).contains("bytes")) {
                Log.w(TAG, "server does not advertise range support");
                return false;
            }
        } finally {
            head.disconnect();
        }
        Log.i(TAG, "boot fetch: total=" + total + " etag=" + etag);

        // For a 10,485,760-byte zip the tail covers bytes 10,223,616 to 10,485,759; a zip under
        // 256 KB is fetched whole from offset 0.
        long tailStart = Math.max(0, total - EOCD_MAX);
        byte[] tail = fetchRange(urlString, tailStart, total - 1, etag, cancelCheck);
        int eocd = findEndOfCentralDir(tail);
        if (eocd < 0) {
            Log.w(TAG, "EOCD not found in tail");
            return false;
        }
        // Fields of the standard 22-byte end record at fixed offsets: total entries, directory
        // size, directory offset and comment length.
        int cdTotal = readU16(tail, eocd + 10);
        long cdSize = readU32(tail, eocd + 12);
        long cdOffset = readU32(tail, eocd + 16);
        int commentLen = readU16(tail, eocd + 20);

        // Bail on zip64 and on anything we cannot read coherently: the boot set is a
        // nice-to-have, a plain full download is always the fallback.
        long eocdAbs = tailStart + eocd;
        // Example: a directory at 10,400,000 of size 85,000 must end exactly at the end record,
        // and with no comment that record is the last 22 bytes of the file.
        if (cdOffset == 0xFFFFFFFFL || cdSize == 0xFFFFFFFFL
                || cdOffset + cdSize != eocdAbs
                || eocdAbs + 22 + commentLen != total
                || cdOffset < tailStart) {
            Log.w(TAG, "unusual zip layout, cdOffset=" + cdOffset + " cdSize=" + cdSize
                    + " eocdAbs=" + eocdAbs + " total=" + total);
            return false;
        }

        // The cast is safe because cdOffset is at least tailStart and the tail is at most 256 KB.
        List<Entry> all = parseCentralDirectory(tail, (int) (cdOffset - tailStart), cdTotal);
        if (all == null) return false;

        List<Entry> boot = new ArrayList<>();
        boolean hasMain = false;
        for (int i = 0; i < all.size(); i++) {
            Entry e = all.get(i);
            if (isBootEntry(e.fileName)) {
                boot.add(e);
                // hasMain is set by any main.js that isBootEntry accepts, at the root or one
                // directory deep.
                if (e.fileName.substring(e.fileName.lastIndexOf('/') + 1).equals("main.js")) hasMain = true;
            }
        }
        if (!hasMain) {
            Log.w(TAG, "no main.js in archive, not a game bundle");
            return false;
        }
        // Ordering by local header offset lets the spans be built in one pass in file order.
        Collections.sort(boot, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return a.localHeaderOffset < b.localHeaderOffset ? -1
                        : a.localHeaderOffset == b.localHeaderOffset ? 0 : 1;
            }
        });

        // Coalesce boot files whose local headers sit close together.
        List<long[]> spans = new ArrayList<>();
        long spanStart = -1, spanEnd = -1;
        // Example: headers at 0 (end 1,000) and 200,000 merge, since the gap of 199,000 is at most
        // SPAN_GAP; a header at 600,000 then starts a new span.
        for (int i = 0; i < boot.size(); i++) {
            Entry e = boot.get(i);
            long end = e.localHeaderOffset + 64 /* local header plus slack for the local extra field */
                    + e.fileName.getBytes("UTF-8").length + e.compressedSize;
            if (spanStart < 0) {
                spanStart = e.localHeaderOffset;
                spanEnd = end;
            } else if (e.localHeaderOffset - spanEnd <= SPAN_GAP) {
                spanEnd = Math.max(spanEnd, end);
            } else {
                spans.add(new long[]{spanStart, spanEnd});
                spanStart = e.localHeaderOffset;
                spanEnd = end;
            }
        }
        if (spanStart >= 0) spans.add(new long[]{spanStart, spanEnd});

        long bootBytes = 0;
        // Spans are inclusive, so each contributes end minus start plus one bytes.
        for (int i = 0; i < spans.size(); i++) bootBytes += spans.get(i)[1] - spans.get(i)[0] + 1;
        if (spans.isEmpty() || spans.size() > MAX_SPANS || bootBytes > MAX_BOOT_BYTES) {
            Log.w(TAG, "boot set too scattered: segments=" + spans.size() + " bytes=" + bootBytes);
            return false;
        }

        destDir.mkdirs();
        // The canonical root is computed once and used by extractEntry to reject entries that
        // resolve outside destDir.
        String rootPrefix = destDir.getCanonicalPath();
        long started = System.currentTimeMillis();
        int written = 0;
        for (int s = 0; s < spans.size(); s++) {
            long spanFrom = spans.get(s)[0];
            // The 64-byte slack can reach past the end of the file, so the request is clamped to
            // the last byte.
            long spanTo = Math.min(spans.get(s)[1], total - 1);
            byte[] span = fetchRange(urlString, spanFrom, spanTo, etag, cancelCheck);
            // Spans are disjoint and each starts at a boot header, so every boot entry is
            // extracted once, from the span holding its local header.
            for (int i = 0; i < boot.size(); i++) {
                Entry e = boot.get(i);
                if (e.localHeaderOffset < spanFrom || e.localHeaderOffset > spanTo) continue;
                ZipDownloadHelper.checkCancelled(cancelCheck);
                if (!extractEntry(span, spanFrom, e, destDir, rootPrefix)) {
                    // Boot files already written must not stay behind as a partial game.
                    ZipDownloadHelper.deleteRecursively(destDir);
                    return false;
                }
                written++;
            }
        }
        Log.i(TAG, "boot fetch ok: entries=" + written + " segments=" + spans.size()
                + " bytes=" + bootBytes + " took=" + (System.currentTimeMillis() - started) + "ms");
        return true;
    }

    /**
     * True when the entry is part of the engine's boot set: main.js / project.json
     * at most one directory deep, .js files under jsb-adapter/ or src/, and
     * assets/<bundle>/config.*.json or index.*.js.
     */
    private static boolean isBootEntry(String fileName) {
        // Names ending in '/' are directory entries and carry no data.
        if (fileName == null || fileName.length() == 0 || fileName.endsWith("/")) return false;
        String base = fileName.substring(fileName.lastIndexOf('/') + 1);
        if (base.equals("main.js") || base.equals("project.json")) {
            // Only at the root or inside a single top-level directory
            return fileName.indexOf('/') < 0 || fileName.indexOf('/') == fileName.lastIndexOf('/');
        }
        // Example: "src/a.js" matches at index 0 and "game/src/a.js" at index 1, but
        // "a/b/src/c.js" matches at index 2 and is rejected; the first jsb-adapter or src
        // component decides.
        String[] parts = fileName.split("/");
        // .js files where jsb-adapter/ or src/ is at most one level deep in the path
        if (fileName.endsWith(".js")) {
            for (int i = 0; i < parts.length - 1; i++) {
                if ("jsb-adapter".equals(parts[i]) || "src".equals(parts[i])) {
                    return i <= 1;
                }
            }
        }
        // assets/<bundle>/config.*.json, directly inside the bundle directory only
        for (int i = 0; i + 2 < parts.length; i++) {
            if ("assets".equals(parts[i])) {
                if (i + 2 == parts.length - 1
                        && parts[i + 2].startsWith("config.") && parts[i + 2].endsWith(".json")) {
                    return true;
                }
                // assets/<bundle>/index.*.js
                if (i + 2 == parts.length - 1
                        && parts[i + 2].startsWith("index.") && parts[i + 2].endsWith(".js")) {
                    return true;
                }
                // Only the first "assets" component in the path is considered.
                return false;
            }
        }
        return false;
    }

    private static boolean extractEntry(byte[] span, long spanStart, Entry entry, File destDir, String rootPrefix) throws IOException {
        long localOffset = entry.localHeaderOffset - spanStart;
        // The local header has a fixed 30-byte part, so at least that much must be present before
        // the signature and length fields can be read.
        if (localOffset < 0 || localOffset + 30 > span.length || readU32(span, (int) localOffset) != 0x04034b50L) {
            Log.w(TAG, "bad local header for " + entry.fileName);
            return false;
        }
        int nameLen = readU16(span, (int) localOffset + 26);
        int extraLen = readU16(span, (int) localOffset + 28);
        // The local name and extra lengths are used because the local extra field can differ from
        // the central one; the 64-byte slack in the span end leaves room for it.
        long dataOffset = localOffset + 30 + nameLen + extraLen;
        if (dataOffset < 0 || dataOffset + entry.compressedSize > span.length) {
            Log.w(TAG, "entry data out of fetched range: " + entry.fileName);
            return false;
        }

        byte[] data;
        // Method 0 is stored data copied as is, method 8 is deflate; any other method rejects the
        // boot fetch.
        if (entry.compressionMethod == 0) {
            data = new byte[(int) entry.compressedSize];
            System.arraycopy(span, (int) dataOffset, data, 0, (int) entry.compressedSize);
        } else if (entry.compressionMethod == 8) {
            try {
                data = inflate(span, (int) dataOffset, (int) entry.compressedSize, (int) entry.uncompressedSize);
            } catch (IOException e) {
                Log.w(TAG, "inflate failed for " + entry.fileName + ": " + e);
                return false;
            }
        } else {
            Log.w(TAG, "unsupported method " + entry.compressionMethod + " for " + entry.fileName);
            return false;
        }

        // Catches stored entries and inflated output whose length disagrees with the central
        // directory.
        if (data.length != entry.uncompressedSize) {
            Log.w(TAG, "size mismatch for " + entry.fileName + ": " + data.length + " != " + entry.uncompressedSize);
            return false;
        }

        File out = new File(destDir, entry.fileName);
        String canon = out.getCanonicalPath();
        // Comparing with the root plus a separator rejects paths such as "../x" and sibling
        // directories that share the root's name as a prefix.
        if (!canon.equals(rootPrefix) && !canon.startsWith(rootPrefix + File.separator)) {
            Log.w(TAG, "illegal zip entry (zip slip): " + entry.fileName);
            return false;
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // Write to .part then rename so a crash never leaves a corrupt boot file.
        File tmp = new File(out.getAbsolutePath() + ".part");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            fos.write(data);
            fos.flush();
            fos.close();
            fos = null;
            // Deleting first keeps the rename from depending on whether renameTo overwrites an
            // existing file.
            if (out.exists() && !out.delete()) {
                Log.w(TAG, "failed to replace " + out);
                return false;
            }
            if (!tmp.renameTo(out)) {
                Log.w(TAG, "failed to finalize " + out);
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "write failed for " + entry.fileName + ": " + e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            // After a successful rename the .part file no longer exists; on any failure the
            // partial file is removed here.
            if (tmp.exists()) tmp.delete();
        }
    }

    private static byte[] inflate(byte[] buf, int offset, int length, int expectedSize) throws IOException {
        Inflater inflater = new Inflater(true); // raw deflate — no zip/zlib header
        inflater.setInput(buf, offset, length);
        // The expected size presizes the buffer; zero or less falls back to READ_BUF.
        ByteArrayOutputStream out = new ByteArrayOutputStream(expectedSize > 0 ? expectedSize : READ_BUF);
        byte[] chunk = new byte[READ_BUF];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // No output with no input or dictionary left means the compressed data ended
                // before the stream finished; otherwise the loop tries again.
                if (n == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        throw new IOException("truncated deflate stream");
                    }
                    continue;
                }
                out.write(chunk, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException("corrupt deflate stream", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] fetchRange(String urlString, long start, long end, String etag,
            ZipDownloadHelper.CancelCheck cancelCheck) throws IOException, CancelledException {
        HttpURLConnection conn = openConnection(urlString);
        // HTTP ranges are inclusive at both ends, matching the callers' start and end values.
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        if (etag != null && etag.length() > 0) {
            // If-Range makes the server send the full body with status 200 when the file no longer
            // matches the HEAD's ETag, which the check below rejects.
            conn.setRequestProperty("If-Range", etag);
        }
        InputStream in = null;
        try {
            conn.connect();
            ZipDownloadHelper.checkCancelled(cancelCheck);
            int code = conn.getResponseCode();
            if (code != 206) {
                // 200 here means the server ignored Range (If-Range ETag mismatch, or no
                // range support) — we cannot safely slice a full body, so give up.
                throw new IOException("range request not honored, HTTP " + code);
            }
            long want = end - start + 1;
            // The whole range is collected into one array, so it must fit an int.
            if (want > Integer.MAX_VALUE) throw new IOException("range too large: " + want);
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) want);
            byte[] chunk = new byte[READ_BUF];
            long read = 0;
            while (read < want) {
                // Reads never ask for more than the bytes still owed, so the loop stops exactly at
                // the range length.
                int n = in.read(chunk, 0, (int) Math.min(READ_BUF, want - read));
                if (n == -1) break;
                ZipDownloadHelper.checkCancelled(cancelCheck);
                out.write(chunk, 0, n);
                read += n;
            }
            // A stream that ends early leaves read below want and fails the request.
            if (read != want) {
                throw new IOException("short range read: " + read + "/" + want);
            }
            return out.toByteArray();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            conn.disconnect();
        }
    }

    private static int findEndOfCentralDir(byte[] tail) {
        // The 22-byte end record can begin no later than length minus 22, and scanning backward
        // returns the match nearest the end; a tail shorter than 22 bytes returns -1.
        for (int i = tail.length - 22; i >= 0; i--) {
            if (tail[i] == 0x50 && tail[i + 1] == 0x4b && tail[i + 2] == 0x05 && tail[i + 3] == 0x06) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads count records of the fixed 46-byte header plus variable fields; a bad signature or any
     * read past the buffer, which throws and is caught, yields null.
     */
    private static List<Entry> parseCentralDirectory(byte[] buf, int offset, int count) {
        List<Entry> entries = new ArrayList<>(count);
        int cursor = offset;
        for (int i = 0; i < count; i++) {
            try {
                if (readU32(buf, cursor) != CD_SIG) {
                    Log.w(TAG, "central directory parse error at entry " + i);
                    return null;
                }
                int method = readU16(buf, cursor + 10);
                long compressedSize = readU32(buf, cursor + 20);
                long uncompressedSize = readU32(buf, cursor + 24);
                int nameLen = readU16(buf, cursor + 28);
                int extraLen = readU16(buf, cursor + 30);
                int commentLen = readU16(buf, cursor + 32);
                long localHeaderOffset = readU32(buf, cursor + 42);
                String name = new String(buf, cursor + 46, nameLen, "UTF-8");

                Entry e = new Entry();
                e.fileName = name;
                e.compressionMethod = method;
                e.compressedSize = compressedSize;
                e.uncompressedSize = uncompressedSize;
                e.localHeaderOffset = localHeaderOffset;
                entries.add(e);

                // Example: a record with a 10-byte name, no extra field and no comment advances
                // the cursor by 56.
                cursor += 46 + nameLen + extraLen + commentLen;
            } catch (Exception e) {
                Log.w(TAG, "central directory parse failed", e);
                return null;
            }
        }
        return entries;
    }

    static HttpURLConnection openConnection(String urlString) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        // A 15-second connect limit and a 60-second read limit bound a stalled HEAD or range
        // request.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    private static int readU16(byte[] b, int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    private static long readU32(byte[] b, int offset) {
        // Masking with 0xffL keeps the value unsigned: four 0xff bytes give 0xFFFFFFFFL, the value
        // fetchBoot treats as a zip64 marker.
        return (b[offset] & 0xffL)
                | ((b[offset + 1] & 0xffL) << 8)
                | ((b[offset + 2] & 0xffL) << 16)
                | ((b[offset + 3] & 0xffL) << 24);
    }
}
