/*
 * Formats a byte count with a binary unit: 1536 gives exp 1, "K" and "1.5 KB", while anything
 * under 1024 is returned as a bare number.
 */
package com.fenreria.sdk;

public class ByteFormatter {
    public static String formatBytes(long bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + "";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + "KMGTPE".charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
