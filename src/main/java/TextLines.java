public class TextLines {

    private byte[] data = null;

    public int fontWidth = 8;

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The reference is taken before release() clears the shared field, so the array stays held
     * here.
     */
    public void load(int index) {
        ResourceLoader.setResourceIndex(2);
        ResourceLoader.loadResource(index);
        data = ResourceLoader.data;
        ResourceLoader.release();
    }

    public StringBuffer[] wrapText(int maxPixelWidth) {
        try {
            int dataSize = data.length;
            int wordEnd, wordStart;
            // For example 200 bytes, 8-pixel glyphs, 160 pixels: 10 here, then 20 symbols per
            // line; a text narrower than one line makes this 0 and the division below throws.
            int maxSymbols = dataSize * fontWidth / maxPixelWidth;
            int symbolsToCut = dataSize / maxSymbols;
            byte symbol;
            int lfSize = 1;

            wordStart = 0;
            wordEnd = -1; // no line ended yet

            for (int i = 0; i < dataSize - 1; i++) {
                if (data[i] == 0x0D) {
                    wordStart = wordEnd < 0 ? 0 : wordEnd + lfSize;

                    // CR LF spans two bytes, so the next line starts two past the CR.
                    lfSize = data[i + 1] == 0x0A ? 2 : 1;
                    wordEnd = i;
                    if (wordEnd > wordStart + symbolsToCut) {
                        // From each cut point walk back up to symbolsToCut bytes to a break; a
                        // space becomes CR, and if none is found the line stays uncut.
                        for (int j = wordStart + symbolsToCut; j < wordEnd; j += symbolsToCut + 1) {
                            symbol = data[j];
                            for (int k = 0; k < symbolsToCut; k++) {
                                if (symbol == 0x0D || symbol == 0x0A || symbol == 0x20) {
                                    if (symbol == 0x20) {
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
            int wordEnd, wordStart, stringNum = 0;
            int strLength = 0;
            int byStrings = 0;
            int lfSize = 1;

            wordStart = 0;
            wordEnd = -1; // no line ended yet

            for (int i = 0; i < dataSize; i++) {
                // Each CR ends one line, so the count sizes the array; bytes after the last CR are
                // dropped.
                if (data[i] == 0x0D) {
                    byStrings++;
                }
            }

            lines = new StringBuffer[byStrings];

            // A CR in the last byte is counted above but not reached here, so its slot stays null.
            for (int i = 0; i < dataSize - 1; i++) {
                if (data[i] == 0x0D) {
                    wordStart = wordEnd < 0 ? 0 : wordEnd + lfSize;
                    lfSize = data[i + 1] == 0x0A ? 2 : 1;
                    wordEnd = i;

                    if (wordStart < wordEnd) {
                        strLength = wordEnd - wordStart;
                        byte[] lineData = new byte[strLength];
                        System.arraycopy(data, wordStart, lineData, 0, strLength);

                        lines[stringNum] = new StringBuffer(new String(lineData, "UTF-8"));//create char array from byte using encoding
                    } else {
                        lines[stringNum] = new StringBuffer();
                    }
                    stringNum++;
                }

            }
        } catch (Exception e) {
        }
        return lines;
    }
}
