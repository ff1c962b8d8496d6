package hmi.common.utils.jar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Writes downloaded jars: Pack200 data is unpacked, a plain jar is copied.
 */
public class PackUtilities {

    /**
     * The Pack200 magic number.
     */
    private static final byte[] PACK200_MAGIC = {(byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D};

    /**
     * Writes the jar read from the stream into the file: Pack200 data, gzipped or not, is unpacked; anything else
     * (a plain jar, gzipped or not) is copied. A file left half written is deleted.
     */
    public static void extract(Pack200.Unpacker unpacker, InputStream in, File file) throws IOException {
        // Buffered so mark/reset works. Closing data also closes the given stream.
        try (InputStream data = ungzip(new BufferedInputStream(in)); OutputStream out = new FileOutputStream(file)) {
            data.mark(PACK200_MAGIC.length);
            // A stream shorter than four bytes yields fewer bytes, compares unequal and is copied
            // as is.
            boolean packed = Arrays.equals(data.readNBytes(PACK200_MAGIC.length), PACK200_MAGIC);
            data.reset();
            if (packed) {
                try (JarOutputStream jar = new JarOutputStream(out)) {
                    // not a FilterInputStream: the unpacker would take those apart by reflection, which Java 17 refuses
                    unpacker.unpack(Channels.newInputStream(Channels.newChannel(data)), jar);
                }
            } else {
                data.transferTo(out);
            }
        } catch (IOException | RuntimeException e) {
            // Also covers a file left empty or partly written. The same exception is then
            // rethrown.
            file.delete();
            throw e;
        }
    }

    private static InputStream ungzip(InputStream in) throws IOException {
        // The mark covers both bytes. The && reads the second byte only if the first one matches.
        in.mark(2);
        boolean gzip = in.read() == 0x1F && in.read() == 0x8B;
        in.reset();
        // GZIPInputStream has no mark support, so it is wrapped again for the magic check in
        // extract.
        return gzip ? new BufferedInputStream(new GZIPInputStream(in)) : in;
    }
}
