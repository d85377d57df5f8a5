/**
 * Holds a text byte buffer, taken from entry index of resource d2 or passed in, and turns it into
 * lines. wrapText breaks long CR-ended lines in place by turning spaces into CR bytes, then
 * splitLines cuts the buffer at each CR, skips a following LF and decodes each line as UTF-8. Text
 * after the last CR is not returned.
 */
public class TextLines {

    private byte[] data = null;

    public int fontWidth = 8;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void load(int index) {
        ResourceLoader.setResourceIndex(2);
        ResourceLoader.loadResource(index);
        data = ResourceLoader.data;
        ResourceLoader.release();
    }

    public StringBuffer[] wrapText(int maxPixelWidth) {
        try {
            int dataSize = data.length;
            int lineEnd, lineStart;
            // Line width is estimated from total size in bytes: 200 bytes at fontWidth 8 into 160
            // pixels gives lineCount 10 and symbolsPerLine 20. Text narrower than one line gives
            // lineCount 0; the division throws, is caught, and the text is split unwrapped.
            int lineCount = dataSize * fontWidth / maxPixelWidth;
            int symbolsPerLine = dataSize / lineCount;
            byte symbol;
            int lfSize = 1;

            lineStart = 0;
            lineEnd = -1; // no line ended yet

            for (int i = 0; i < dataSize - 1; i++) {
                if (data[i] == 0x0D) {
                    // The next line begins after the previous CR and, if one followed it, its LF;
                    // lfSize still holds that earlier line's ending width here.
                    lineStart = lineEnd < 0 ? 0 : lineEnd + lfSize;

                    lfSize = data[i + 1] == 0x0A ? 2 : 1;
                    lineEnd = i;
                    if (lineEnd > lineStart + symbolsPerLine) {
                        // From each cut point walk back up to symbolsPerLine bytes to a break; a
                        // space becomes CR, and if none is found the line stays uncut.
                        for (int j = lineStart + symbolsPerLine; j < lineEnd; j += symbolsPerLine + 1) {
                            symbol = data[j];
                            for (int k = 0; k < symbolsPerLine; k++) {
                                if (symbol == 0x0D || symbol == 0x0A || symbol == 0x20) {
                                    if (symbol == 0x20) {
                                        // Inserted CRs lie before i, so this loop never revisits
                                        // them, but splitLines treats them as line ends with a
                                        // one-byte ending.
                                        data[j] = 0x0D;
                                    }
                                    break;
                                } else {
                                    symbol = data[--j];
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("er " + e);
        }
        return splitLines();
    }

    public StringBuffer[] splitLines() {
        StringBuffer[] lines = null;
        try {
            int dataSize = data.length;
            int lineEnd, lineStart, lineIndex = 0;
            int lineLength = 0;
            int lineCount = 0;
            int lfSize = 1;

            lineStart = 0;
            lineEnd = -1; // no line ended yet

            // The array gets one slot per CR byte.
            for (int i = 0; i < dataSize; i++) {
                if (data[i] == 0x0D) {
                    lineCount++;
                }
            }

            lines = new StringBuffer[lineCount];

            for (int i = 0; i < dataSize - 1; i++) {
                if (data[i] == 0x0D) {
                    lineStart = lineEnd < 0 ? 0 : lineEnd + lfSize;
                    lfSize = data[i + 1] == 0x0A ? 2 : 1;
                    lineEnd = i;

                    if (lineStart < lineEnd) {
                        lineLength = lineEnd - lineStart;
                        byte[] lineData = new byte[lineLength];
                        System.arraycopy(data, lineStart, lineData, 0, lineLength);

                        lines[lineIndex] = new StringBuffer(new String(lineData, "UTF-8"));//create char array from byte using encoding
                    } else {
                        // Consecutive line ends give an empty StringBuffer rather than null.
                        lines[lineIndex] = new StringBuffer();
                    }
                    lineIndex++;
                }

            }
        } catch (Exception e) {
        }
        return lines;
    }
}
