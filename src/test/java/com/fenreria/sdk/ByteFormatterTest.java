/*
 * Checks ByteFormatter.formatBytes: plain digits below 1 KB, otherwise one decimal in KB or MB,
 * with expected values built by String.format so they use the default locale.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteFormatterTest {

    @Test
    public void formatsBytesInTheLargestWholeUnit() {
        assertEquals("512", ByteFormatter.formatBytes(512));
        assertEquals(String.format("%.1f KB", 1.5), ByteFormatter.formatBytes(1536));
        assertEquals(String.format("%.1f MB", 150.0), ByteFormatter.formatBytes(150L * 1024 * 1024));
    }
}
