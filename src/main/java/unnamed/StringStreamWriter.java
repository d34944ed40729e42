/*
 * Writes a string to a file stream in a given charset without building the whole byte array for
 * large strings.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public abstract class StringStreamWriter {
    public static final void writeString(FileOutputStream fileOutputStream, String str, Charset charset) throws IOException {
        // Strings under 16384 chars are encoded in one call. Longer ones are encoded in 8192-char
        // chunks.
        if (str.length() < 16384) {
            byte[] bytes = str.getBytes(charset);
            fileOutputStream.write(bytes);
            return;
        }

        CharsetEncoder charsetEncoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        CharBuffer charBuffer = CharBuffer.allocate(8192);
        float maxBytesPerChar = charsetEncoder.maxBytesPerChar();
        // Each chunk fits in one output buffer. For example, UTF-8 reports 3.0 max bytes per char,
        // giving 24576 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(((int) Math.ceil(maxBytesPerChar)) * 8192);

        // Number of characters left unencoded from the previous chunk.
        int carried = 0;
        int offset = 0;
        while (offset < str.length()) {
            // A carried char takes slot 0, so the chunk shrinks by one. For example, a 20000-char
            // string with one carried char reads 8191 new chars second.
            int chunkLength = Math.min(8192 - carried, str.length() - offset);
            int chunkEnd = offset + chunkLength;
            int nextCarried = 0;
            boolean endOfInput = chunkEnd == str.length();
            // Copies straight into the backing array after any carried char. That does not move
            // the position, which stays 0 after clear, so the limit is set next.
            str.getChars(offset, chunkEnd, charBuffer.array(), carried);
            charBuffer.limit(carried + chunkLength);
            // Anything but underflow is reported through Preconditions.illegalState and stops writing.
            if (!charsetEncoder.encode(charBuffer, byteBuffer, endOfInput).isUnderflow()) {
                Preconditions.illegalState("Check failed.");
                return;
            }

            fileOutputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            // A char the encoder left unconsumed, such as a high surrogate at a chunk edge, is
            // moved to slot 0 and encoded with the next chunk.
            if (charBuffer.position() != charBuffer.limit()) {
                charBuffer.put(0, charBuffer.get());
                nextCarried = 1;
            }

            offset = chunkEnd;
            carried = nextCarried;
            charBuffer.clear();
            byteBuffer.clear();
        }
    }
}
