// Stand-in for Minecraft's PacketByteBuf (host program): a growable byte buffer. Strings are
// written as a VarInt byte count and UTF-8 bytes; a string longer than the given limit is refused
// on both sides.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class class_2540 {
    private ByteBuffer buffer = ByteBuffer.allocate(256);
    private int readerIndex;

    /**
     * Throws IllegalArgumentException where Minecraft's PacketByteBuf throws Netty's
     * EncoderException.
     */
    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too long to write: " + value.length() + " characters, limit " + maxLength);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too long to write: " + bytes.length + " bytes, limit " + maxLength * 3);
        }
        writeVarInt(bytes.length);
        ensure(bytes.length).put(bytes);
        return this;
    }

    /**
     * Throws IllegalStateException where the game throws DecoderException, and does not check that
     * byteCount bytes were written, so it may read past them; the game refuses a count beyond the
     * readable bytes.
     */
    public String method_10800(int maxLength) {
        int byteCount = readVarInt();
        if (byteCount < 0 || byteCount > maxLength * 3) {
            throw new IllegalStateException("Received string of " + byteCount + " bytes, limit " + maxLength * 3);
        }
        String value = new String(buffer.array(), readerIndex, byteCount, StandardCharsets.UTF_8);
        readerIndex += byteCount;
        if (value.length() > maxLength) {
            throw new IllegalStateException("Received string of " + value.length() + " characters, limit " + maxLength);
        }
        return value;
    }

    public class_2540 method_53002(int value) {
        ensure(4).putInt(value);
        return this;
    }

    public int readInt() {
        if (readerIndex + 4 > buffer.position()) {
            throw new IndexOutOfBoundsException("No int left to read at " + readerIndex);
        }
        int value = buffer.getInt(readerIndex);
        readerIndex += 4;
        return value;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            ensure(1).put((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        ensure(1).put((byte) value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readerIndex >= buffer.position()) {
                throw new IndexOutOfBoundsException("No VarInt left to read at " + readerIndex);
            }
            byte next = buffer.get(readerIndex++);
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    private ByteBuffer ensure(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes));
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
        return buffer;
    }
}
