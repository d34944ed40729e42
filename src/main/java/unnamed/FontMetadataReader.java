/*
 * Finds an embedded data block inside a memory-mapped font file and returns a ViewHolder placed on
 * its root table. It walks the big-endian table directory to the table tagged 1835365473, then
 * that table's entry list to the first entry tagged 1164798569 or 1701669481. Any failed lookup
 * logs and returns null.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

public abstract class FontMetadataReader {

    public static ViewHolder readMetadata(final MappedByteBuffer buffer) {

        // Works on a duplicate, so the caller's position and byte order stay untouched; the holder
        // keeps this duplicate.
        final ByteBuffer byteBuffer = buffer.duplicate();

        byteBuffer.order(ByteOrder.BIG_ENDIAN);

        final int headerStart = byteBuffer.position();
        final int tableCountPosition = headerStart + 4;

        ((Buffer) byteBuffer).position(tableCountPosition);

        // The count is unsigned 16-bit; skipping 6 more bytes ends the 12-byte header, so
        // directory entry k starts at byte 12 + 16k and holds tag, a skipped field, unsigned
        // offset and a skipped length.
        final int tableCount = ((int)byteBuffer.getShort() & 65535);

        if (tableCount > 100) {

            Preconditions.log("Cannot read metadata.");
            return null;
        }

        ((Buffer) byteBuffer).position(byteBuffer.position() + 6);

        int i = 0;
        long metaOffset = -1L;

        // scan the table directory for the metadata table
        for (i = 0; i < tableCount; i++) {

            final int tag = byteBuffer.getInt();

            final int tagEnd = byteBuffer.position();
            final int offsetStart = tagEnd + 4;

            ((Buffer) byteBuffer).position(offsetStart);

            final int value = byteBuffer.getInt();
            final long offset = value & 4294967295L;

            metaOffset = offset;

            final int offsetEnd = byteBuffer.position();
            final int nextEntry = offsetEnd + 4;

            ((Buffer) byteBuffer).position(nextEntry);

            if (1835365473 == tag) {

                break;
            }
        }

        // A loop that ends without the tag leaves the last entry's offset in metaOffset, so it is
        // reset here.
        if (i >= tableCount) {

            metaOffset = -1L;
        }

        if (metaOffset == -1L) {

            Preconditions.log("Cannot read metadata.");
            return null;
        }

        // Lands on absolute byte metaOffset: with offset 400, the entry count is read at 412 and
        // 12-byte entries start at 416.
        int skip = (int) (metaOffset - byteBuffer.position());
        int current = byteBuffer.position();

        ((Buffer) byteBuffer).position(current + skip);

        final int tableStart = byteBuffer.position();
        final int mapCountPosition = tableStart + 12;

        ((Buffer) byteBuffer).position(mapCountPosition);

        final int rawMapCount = byteBuffer.getInt();
        final long mapCount = rawMapCount & 4294967295L;

        for (i = 0; i < mapCount; i++) {

            final int mapTag = byteBuffer.getInt();

            final int rawDataOffset = byteBuffer.getInt();
            final long dataOffset = rawDataOffset & 4294967295L;

            byteBuffer.getInt();

            if (1164798569 != mapTag && 1701669481 != mapTag) {

                continue;
            }

            // Entry offsets count from the table's start: offset 28 in a table at 400 gives 428.
            final int dataPosition = (int) (dataOffset + metaOffset);

            ((Buffer) byteBuffer).position(dataPosition);

            final ViewHolder holder = new ViewHolder();

            // From here on, reads use little-endian order.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            // The root offset is read in place, relative to the block; subtracting the signed int
            // stored at the root gives the root's field table, whose first short is its size.
            final int rootOffset = byteBuffer.getInt(byteBuffer.position());

            holder.buffer = byteBuffer;

            int rootPosition = byteBuffer.position();
            rootPosition += rootOffset;

            holder.position = rootPosition;

            final int tableOffset = byteBuffer.getInt(holder.position);

            holder.tableStart = holder.position - tableOffset;
            holder.tableSize = byteBuffer.getShort(holder.tableStart);

            return holder;
        }

        Preconditions.log("Cannot read metadata.");
        return null;
    }
}
