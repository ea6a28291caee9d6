package org.cocos2dx.gameloader;

import java.net.URI;
import java.security.MessageDigest;

/**
 * Derives a stable on-disk folder name for a download+unzip cache from
 * either an explicit game id or the URL path basename.
 */
abstract class GameIdResolver {

    /**
     * Only ASCII letters, digits, '_', '-' and '.' are kept, so the id cannot hold a path
     * separator.
     */
    private static boolean isSafeChar(char value) {
        if (value >= 'a' && value <= 'z') {
            return true;
        }
        if (value >= 'A' && value <= 'Z') {
            return true;
        }
        if (value >= '0' && value <= '9') {
            return true;
        }
        return value == '_' || value == '-' || value == '.';
    }

    private static String stripUnsafeChars(String raw) {
        StringBuilder builder = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            if (isSafeChar(value)) {
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /** True for a name made only of dots, such as "..", which would name a parent folder. */
    static boolean isOnlyDots(String value) {
        return value.replace(".", "").length() == 0;
    }

    private static String deriveNameFromUrl(String zipUrl) {
        String path = "game";
        try {
            String uriPath = zipUrl != null ? URI.create(zipUrl).getPath() : null;
            path = (uriPath != null && uriPath.length() > 0) ? uriPath : "game";
            int slash = path.lastIndexOf('/');
            if (slash >= 0) {
                path = path.substring(slash + 1);
            }
        } catch (Exception ignored) {
        }
        String low = path.toLowerCase();
        if (low.endsWith(".zip")) {
            path = path.substring(0, path.length() - ".zip".length());
        }
        String safe = stripUnsafeChars(path);
        return safe.length() > 0 && !isOnlyDots(safe) ? safe : "game";
    }

    private static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                int unsigned = bytes[i] & 0xFF;
                String hex = Integer.toHexString(unsigned);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
            return builder.toString();
        } catch (Exception e) {
            // Hashing failed: fall back to the sanitized value or a hash code.
            String safe = stripUnsafeChars(value);
            if (safe.length() > 0 && !isOnlyDots(safe)) {
                return safe;
            }
            // Math.abs keeps the fallback name free of a minus sign, except for Integer.MIN_VALUE,
            // which stays negative.
            return "game_" + Math.abs(value.hashCode());
        }
    }

    /**
     * An explicit id made only of safe characters, and not only of dots, is used as is. Otherwise
     * its MD5 hex is used, so differing ids that sanitize to the same text still get distinct
     * folders. A null or blank id falls back to the URL basename.
     */
    static String resolveGameId(String zipUrl, String explicitGameId) {
        if (explicitGameId != null) {
            String trimmed = explicitGameId.trim();
            if (trimmed.length() > 0) {
                String safe = stripUnsafeChars(trimmed);
                if (safe.length() == trimmed.length() && safe.length() > 0 && !isOnlyDots(safe)) {
                    return safe;
                }
                return md5Hex(trimmed);
            }
        }
        return deriveNameFromUrl(zipUrl);
    }
}
