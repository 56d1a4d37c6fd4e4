/*
 * Rewrites line endings on the fly. nextByte reads the wrapped stream or a held-back byte; read()
 * turns a \r, \n or \r\n into the separator's first byte and queues the rest through pending. The
 * array read and skip are built on read(), so they see the same converted bytes.
 */
package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream on with each line ending (\r\n, \r or \n) turned into this platform's line
 * separator. The file name labels the stream in error messages.
 */
public class LineEndingInputFilter extends FilterInputStream {

    private static final byte[] LineSeparator = System.getProperty("line.separator").getBytes();
    /**
     * -2 marks an empty lookahead; it cannot be -1, because the end of the stream is itself held
     * back after a lone \r.
     */
    private static final int None = -2;

    private String filename;
    /**
     * Index of the next separator byte still to hand out; equal to the length when none is queued.
     */
    private int pending = LineSeparator.length;
    private int lookahead = None;

    public LineEndingInputFilter(String filename, InputStream in) {
        super(in);
        this.filename = filename;
    }

    public int read() throws IOException {
        int c;
        if (pending < LineSeparator.length) {
            c = LineSeparator[pending++];
        } else {
            c = nextByte();
            if (c == '\r') {
                // A \r needs one byte of look-ahead to tell \r\n from a lone \r; that byte is kept
                // in lookahead unless it is the \n being merged.
                int next = nextByte();
                if (next != '\n') {
                    lookahead = next;
                }
            }
            if (c == '\r' || c == '\n') {
                // With \r\n as the separator, pending 1 queues the \n; with \n alone, 1 equals the
                // length and nothing is queued.
                pending = 1;
                c = LineSeparator[0];
            }
        }

        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        int c = read();
        if (c == -1) {
            return -1;
        }
        b[off] = (byte) c;

        int count = 1;
        // After the first byte, reads go on only while queued, held-back or available bytes can be
        // had without blocking.
        while (count < len && (pending < LineSeparator.length || lookahead != None || in.available() > 0)) {
            c = read();
            if (c == -1) {
                break;
            }
            b[off + count++] = (byte) c;
        }

        return count;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }

        return skipped;
    }

    /**
     * Resetting the wrapped stream would not restore pending and lookahead, so marking is refused.
     */
    public boolean markSupported() {
        return false;
    }

    private int nextByte() throws IOException {
        int c = lookahead;
        if (c == None) {
            try {
                c = in.read();
            } catch (IOException e) {
                throw new IOException("unable to read " + filename, e);
            }
        } else {
            lookahead = None;
        }

        return c;
    }
}
