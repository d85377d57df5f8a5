/*
 * Reads one entry of a packed resource named "d" plus a number into the static data array. The
 * file starts with an entry count, then a 4-byte record per entry holding a big-endian 16-bit
 * offset and length; offsets count from the end of that table. Callers pick the file with
 * setResourceIndex, call loadResource, take data, then release.
 */
import java.io.InputStream;

public class ResourceLoader {

    public static byte[] data;
    private static int dataLength = 0;
    private static Object instance = new Object();
    private static StringBuffer resourceName = new StringBuffer("d1");
    public static InputStream stream = null;
    private static byte entryCount = 0;
    public static boolean keepOpen = false;

    public ResourceLoader() {
        instance = this;
    }

    public static void setResourceIndex(int index) {
        resourceName = new StringBuffer("d");
        resourceName.append(index);
    }

    public static void release() {
        data = null;
        closeStream();
        System.gc();
    }

    private static void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
        }
    }

    public static void loadResource(int index) {
        int offset = 0;
        int bytesRead = 0;
        try {
            // Names without a leading slash resolve against the package of instance's class, which
            // is this class only once an instance exists.
            stream = instance.getClass().getResourceAsStream(resourceName.toString());
            
            entryCount = (byte) stream.read();
            if (index > entryCount) {
                return;
            }
            
            for (int i = 0; i < index * 4; i++) {
                stream.read();
            }
            offset = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff);
            dataLength = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff);
            data = new byte[dataLength];
            // Skipping the records after this one reaches the table's end. Example: count 3, index
            // 1 skips 4 record bytes, reads 4, then skips offset + 4.
            offset += (entryCount - index - 1) * 4;
            while (offset > 0) {
                stream.read();
                offset--;
            }
            while (bytesRead < dataLength) {
                // read may return fewer bytes than asked, so reading repeats until dataLength
                // bytes are in place.
                bytesRead += stream.read(data, bytesRead, dataLength - bytesRead);
            }          
        } catch (Exception e) {}
        if (!keepOpen) {
            closeStream();
        }
    }
}
