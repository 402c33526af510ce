/* Stand-in for the game's class_9129: a byte buffer payloads are written to and read from. */
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] bytes = new byte[0];
    private int read;

    public int readableBytes() {
        return bytes.length - read;
    }

    public class_9129 skipBytes(int length) {
        return readBytes(new byte[length]);
    }

    public class_9129 readBytes(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("Buffer underflow");
        System.arraycopy(bytes, read, target, 0, target.length);
        read += target.length;
        return this;
    }

    public class_9129 writeBytes(byte[] source) {
        // Each write reallocates to the exact new length, while Netty's ByteBuf grows its capacity
        // ahead instead.
        bytes = Arrays.copyOf(bytes, bytes.length + source.length);
        System.arraycopy(source, 0, bytes, bytes.length - source.length, source.length);
        return this;
    }
}
