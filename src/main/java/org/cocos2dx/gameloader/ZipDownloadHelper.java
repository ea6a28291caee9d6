/*
 * File work shared by the loaders: downloading a game zip over HTTP, unpacking it, finding the
 * folder that holds main.js, swapping a staged install into place and deleting folders. Long
 * operations take a CancelCheck and stop with CancelledException once it reports cancelled.
 */
package org.cocos2dx.gameloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

abstract class ZipDownloadHelper {

    private static final int BUFFER_SIZE = 64 * 1024;

    /** Receives a percent, or -1 when the total is unknown, and a line describing the step. */
    interface ProgressListener {
        void onProgress(int percent, String message);
    }

    interface CancelCheck {
        boolean isCancelled();
    }

    static void checkCancelled(CancelCheck check) throws CancelledException {
        if (check != null && check.isCancelled()) {
            throw new CancelledException();
        }
    }

    static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The folder holding main.js: dir itself, or the single top folder an archive wrapped its
     * files in. Plain files beside that folder, such as ".last_used", do not count.
     */
    static File resolveGameRoot(File dir) {
        if (isValidGame(dir)) {
            return dir;
        }
        File single = null;
        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    if (single != null) {
                        return dir;
                    }
                    single = child;
                }
            }
        }
        return single != null && isValidGame(single) ? single : dir;
    }

    static boolean isValidGame(File root) {
        return root != null && new File(root, "main.js").isFile();
    }

    /** Usable bytes on the volume of dir, or of its nearest existing parent. */
    static long getAvailableBytes(File dir) {
        File existing = dir;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null ? existing.getUsableSpace() : 0L;
    }

    /**
     * Downloads url into dest + ".part" and renames it to dest once whole. A non-2xx answer throws
     * "HTTP <code>", a length above the free space "insufficient_space:<detail>".
     */
    static void download(String url, File dest, ProgressListener listener, CancelCheck check)
            throws IOException, CancelledException {
        checkCancelled(check);
        File part = new File(dest.getAbsolutePath() + ".part");
        HttpURLConnection conn = RangeBootFetcher.openConnection(url);
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLengthLong();
            File parent = part.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            long free = getAvailableBytes(parent);
            if (total > free) {
                throw new IOException("insufficient_space:" + total + " bytes needed, "
                        + free + " free");
            }
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0L;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                checkCancelled(check);
                out.write(buffer, 0, read);
                done += read;
                int percent = total > 0 ? (int) (done * 100L / total) : -1;
                if (listener != null && (percent < 0 || percent != lastPercent)) {
                    listener.onProgress(percent, (done / 1024L) + " KB downloaded");
                }
                lastPercent = percent;
            }
            out.close();
            out = null;
            dest.delete();
            if (!part.renameTo(dest)) {
                throw new IOException("cannot rename " + part + " to " + dest);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            conn.disconnect();
        }
    }

    /**
     * Extracts every entry of zip into destDir; an entry that would land outside destDir is
     * refused. Progress counts entries.
     */
    static void unzip(File zip, File destDir, ProgressListener listener, CancelCheck check)
            throws IOException, CancelledException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            destDir.mkdirs();
            String rootPrefix = destDir.getCanonicalPath();
            int total = Math.max(1, zipFile.size());
            int done = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                checkCancelled(check);
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                String canon = out.getCanonicalPath();
                if (!canon.equals(rootPrefix) && !canon.startsWith(rootPrefix + File.separator)) {
                    throw new IOException("illegal zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    } finally {
                        closeQuietly(in);
                        closeQuietly(os);
                    }
                }
                done++;
                if (listener != null) {
                    listener.onProgress(done * 100 / total, entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Puts the staged folder from in place of to. An existing to is moved aside to "<to>.old"
     * first and deleted once the new folder stands.
     */
    static void moveDir(File from, File to) throws IOException {
        File old = new File(to.getPath() + ".old");
        deleteRecursively(old);
        if (to.exists() && !to.renameTo(old)) {
            throw new IOException("cannot move " + to + " aside");
        }
        if (!from.renameTo(to)) {
            throw new IOException("cannot move " + from + " to " + to);
        }
        deleteRecursively(old);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
