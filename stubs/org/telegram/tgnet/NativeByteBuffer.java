// Plain stand-in for the host app's NativeByteBuffer: a little-endian byte buffer in memory.
package org.telegram.tgnet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NativeByteBuffer {

    private byte[] buffer;
    private int position;
    private int limit;

    /** A buffer to read the given bytes from. */
    public NativeByteBuffer(byte[] data) {
        buffer = data;
        limit = data.length;
    }

    /** An empty buffer to write to; it grows as needed. */
    public NativeByteBuffer(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public int position() {
        return position;
    }

    public int limit() {
        return limit;
    }

    public int remaining() {
        return limit - position;
    }

    /** The bytes written (or held) so far. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, limit);
    }

    /** Gives the memory back; the buffer is empty afterwards. */
    public void reuse() {
        buffer = new byte[0];
        position = 0;
        limit = 0;
    }

    private void ensureCapacity(int extra) {
        if (position + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + extra));
        }
    }

    private void wrote() {
        if (position > limit) {
            limit = position;
        }
    }

    public void writeInt32(int value) {
        ensureCapacity(4);
        for (int i = 0; i < 4; i++) {
            buffer[position++] = (byte) (value >> (8 * i));
        }
        wrote();
    }

    public void writeInt64(long value) {
        ensureCapacity(8);
        for (int i = 0; i < 8; i++) {
            buffer[position++] = (byte) (value >> (8 * i));
        }
        wrote();
    }

    public void writeBool(boolean value) {
        // Writes the int 1 or 0, where the real class writes the TL boolTrue or boolFalse
        // constructor.
        writeInt32(value ? 1 : 0);
    }

    /** Length (-1 for null) then the UTF-8 bytes. */
    public void writeString(String value) {
        // The length is an int32 (-1 for null), followed by unpadded bytes. The real class uses
        // the TL string form instead: a short length byte or a long-length marker, padded to a
        // multiple of four bytes.
        if (value == null) {
            writeInt32(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeInt32(bytes.length);
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
        wrote();
    }

    private boolean underflow(int size, boolean exception) {
        if (position + size <= limit) {
            return false;
        }
        if (exception) {
            throw new RuntimeException("not enough data to read " + size + " bytes");
        }
        position = limit;
        return true;
    }

    public int readInt32(boolean exception) {
        if (underflow(4, exception)) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (buffer[position++] & 0xff) << (8 * i);
        }
        return value;
    }

    public long readInt64(boolean exception) {
        if (underflow(8, exception)) {
            return 0;
        }
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= (long) (buffer[position++] & 0xff) << (8 * i);
        }
        return value;
    }

    public boolean readBool(boolean exception) {
        return readInt32(exception) == 1;
    }

    public String readString(boolean exception) {
        int length = readInt32(exception);
        if (length < 0) {
            return null;
        }
        if (underflow(length, exception)) {
            return null;
        }
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }
}
