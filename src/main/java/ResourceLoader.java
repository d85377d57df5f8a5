import java.io.InputStream;

public class ResourceLoader {

    public static byte[] data;
    private static int dataLength = 0;
    private static Object lock = new Object();
    private static StringBuffer resourceName = new StringBuffer("d1");
    public static InputStream stream = null;
    private static byte count = 0;
    public static boolean keepOpen = false;

    public ResourceLoader() {
        lock = this;
    }

    public static void setResourceIndex(int index) {
        // Index 2 gives the name "d2".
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
        int offsetIndex = 0;
        int readed = 0;
        try {
            // Names without a leading slash resolve against the package of lock's class, which is
            // this class only once an instance exists.
            stream = lock.getClass().getResourceAsStream(resourceName.toString());
            
            count = (byte) stream.read();
            if (index > count) {
                return;
            }
            
            // Header is one count byte, then 4 bytes per entry: big-endian offset and length.
            for (int i = 0; i < index * 4; i++) {
                stream.read();
            }
            offsetIndex = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff);
            dataLength = ((stream.read() & 0xff) << 8) | (stream.read() & 0xff);
            data = new byte[dataLength];
            // The offset counts from the end of the header, so the remaining entries are skipped
            // as well.
            offsetIndex += (count - index - 1) * 4;
            while (offsetIndex > 0) {
                stream.read();
                offsetIndex--;
            }
            // read may return fewer bytes than asked, so it repeats until the buffer is full.
            while (readed < dataLength) {
                readed += stream.read(data, readed, dataLength - readed);
            }          
        } catch (Exception e) {}
        if (!keepOpen) {
            closeStream();
        }
    }
}
