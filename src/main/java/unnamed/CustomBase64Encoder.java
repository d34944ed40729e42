/*
 * Base64 encoder over a caller-supplied 64-character alphabet, padded with '='. encodeBlock turns
 * each full 3-byte group into four characters and hands the last 1 or 2 bytes to encodeRemainder.
 */
package unnamed;

import java.io.IOException;

public final class CustomBase64Encoder extends Base64EncoderBase {
    public CustomBase64Encoder(String name, String alphabet) {
        super(new CharTable(name, alphabet.toCharArray()), Character.valueOf('='));
        // The length is checked only after the base constructor has run; any length other than 64
        // throws IllegalArgumentException.
        if (alphabet.length() != 64) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final void encodeBlock(StringBuilder output, byte[] input, int length) throws IOException {
        RangeChecks.check(0, length, input.length);
        int offset;
        // The loop runs while at least 3 bytes remain. For length 5 it encodes one group and
        // leaves offset 3 with 2 bytes over.
        for (offset = 0; length - offset >= 3; offset += 3) {
            final int first = input[offset] & 255;
            final int second = input[offset + 1] & 255;
            final int third = input[offset + 2] & 255;
            // Masking with 255 stops sign extension. For example, bytes 0x4D 0x61 0x6E give
            // 0x4D616E, and the four 6-bit indices are 19, 22, 5 and 46.
            final int triplet = (second << 8) | (first << 16) | third;
            final char[] table = this.table.chars;
            output.append(table[(triplet >>> 18) & 63]);
            output.append(table[(triplet >>> 12) & 63]);
            output.append(table[(triplet >>> 6) & 63]);
            output.append(table[triplet & 63]);
        }
        if (offset < length) {
            encodeRemainder(output, input, offset, length - offset);
        }
    }
}
