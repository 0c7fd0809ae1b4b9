// This class is able to scan for Code 39 patterns

public final class Code39Reader extends ScanState {
    // element widths of each character, 1 for narrow and 2 for wide
    private final static int[] patterns = {111221211, 211211112, 112211112, 212211111, 111221112, 211221111, 112221111, 111211212, 211211211, 112211211,
    211112112, 112112112, 212112111, 111122112, 211122111, 112122111, 111112212, 211112211, 112112211, 111122211, 211111122, 112111122, 212111121, 111121122,
    211121121, 112121121, 111111222, 211111221, 112111221, 111121221, 221111112, 122111112, 222111111, 121121112, 221121111, 122121111, 121111212, 221111211,
    122111211, 121121211, 121212111, 121211121, 121112121, 111212121};
    // maps a pattern to its character index
    private static ObjectMap patternLookup = new ObjectMap();

    // if true, start and stop characters are not required
    private boolean extended;

    // if true, only characters up to index 38 are accepted in place of the start/stop character
    private boolean strictRange;

    static {
        // Maps each nine-digit pattern to its index for decodeCharacter.
        for (int i = 0; i < patterns.length; i++) {
            patternLookup.put(new Integer(patterns[i]), new Integer(i));
        }
    }

    // if true then the barcode carries a checksum character
    private boolean checksum;
    // quiet zone mode; a larger value accepts a narrower quiet zone
    private int quietZoneMode;


    public Code39Reader (Placeholder scanPlaceholder, int threads, boolean validateCheckSum, boolean extended, boolean strictRange, int quietZoneMode, boolean strictEdges) {
        // strictEdges and threads go to ScanState. quietZoneMode is kept separately to size the
        // quiet zone.
        super(scanPlaceholder, threads, strictEdges);
        this.checksum = validateCheckSum;
        this.extended = extended;
        this.strictRange = strictRange;
        this.quietZoneMode = quietZoneMode;
    }

    public final int getMode() {
        // 3 is "CODE39" in ResultFilter.symbologyNames.
        return 3;
    }

    public final int getThreshold(int runCount) {
        // n characters take n*10-1 runs: nine elements each, plus one gap between characters. 49
        // runs gives 5 characters. Without extended this needs at least 29 runs (3 characters),
        // with it at least 19. Any other count returns -1.
        int threshold = (extended == false) ? 20 : 10;
        if (runCount > threshold && (runCount % 10) == 9)
            return runCount / 10 + 1;
        else
            return -1;
    }

    public final boolean isReady() {
        return checksum;
    }

    // scan the bar runs for start/stop characters next to a quiet zone
    public final int computeRun(int x, int y, int runCount, int[] barRuns, int direction, int threshold, int task) {
        int start;
        // When the first run is 0 the first candidate starts at index 3 instead of 1.
        if (barRuns[0] == 0) {
            start = 3;
        } else {
            start = 1;
        }
        // runtotal is the width of the nine elements at the current position.
        int runtotal = barRuns[start];
        for (int i = 1; i < 9; i++) {
            runtotal = runtotal + barRuns[start + i];
        }
        int minRangeForEndPattern = Integer.MAX_VALUE;

        // divisor that gives the smallest width accepted as a quiet zone
        int unit = (quietZoneMode * 4);
        int[] widths = new int[9];
        for (int pattern = start; pattern + 9 <= runCount; pattern = pattern + 2) {
            // quiet zone in front of the character
            if ((pattern == 1 || barRuns[pattern - 1] > runtotal / unit) && barRuns[pattern + 9] < runtotal / 2) {
                int c = decodeCharacter(barRuns, pattern, true, widths);
                // -1 and 65535 from decodeCharacter always fail this range test.
                if (c == 39 || (extended && c >= 0 && c <= ((strictRange) ? 38 : 43))) {
                    createMatch(x, y, barRuns, pattern, 9, direction, c, true, threshold, task);
                    if (runtotal < minRangeForEndPattern)
                        minRangeForEndPattern = runtotal;
                }
            } // quiet zone after the character
            else if (barRuns[pattern - 1] < runtotal / 2 && (pattern + 9 == runCount - 1 || barRuns[pattern + 9] > runtotal / unit)) {
                int c = decodeCharacter(barRuns, pattern, true, widths);
                if (c == 39 || (extended && c >= 0 && c <= ((strictRange) ? 38 : 43))) {
                    createMatch(x, y, barRuns, pattern, 9, direction, c, false, threshold, task);
                    if (runtotal < minRangeForEndPattern)
                        minRangeForEndPattern = runtotal;
                }
            }
            // The window slides one bar and space pair so bars stay on even offsets. The last step
            // reads barRuns[runCount + 1], so the array must reach that far.
            runtotal = runtotal - (barRuns[pattern] + barRuns[pattern + 1]);
            runtotal = runtotal + (barRuns[pattern + 9] + barRuns[pattern + 10]);
        }
        // Integer.MAX_VALUE when nothing matched, otherwise the narrowest matching character
        // width.
        return minRangeForEndPattern;
    }

    // decode a complete symbol from the bar runs
    public final boolean matchPattern(int runCount, int[] barRuns, EdgeTracker left, EdgeTracker right, ObjectList allChars, ObjectMap patternsList) {
        // index of the current character in barRuns
        int pattern = 0;
        // number of characters decoded
        int patternCount = 0;
        // number of characters in the symbol
        int patternsToProcess = getThreshold(runCount);
        // average width of a character
        int meanWidth = 0;
        // meanWidth becomes the mean character width.
        for (int i = 0; i < runCount; i++) {
            meanWidth = meanWidth + barRuns[i];
        }
        meanWidth = meanWidth / patternsToProcess;
        // every character must be close to the average width
        for (int unitValues = 0; unitValues < patternsToProcess; unitValues++) {
            int patternLen = 0;
            for (int offset = 0; offset < 9; offset++)
                patternLen = patternLen + barRuns[unitValues * 10 + offset];
            // Each character takes half its neighbouring gap; the last one uses the gap before it.
            if (unitValues < patternsToProcess - 1)
                patternLen = patternLen + barRuns[unitValues * 10 + 9] / 2;
            else
                patternLen = patternLen + barRuns[unitValues * 10 - 1] / 2;
            // Allows 20%; with a mean of 100 each character must measure 80 to 120.
            if (Math.abs(patternLen - meanWidth) > meanWidth / 5)
                return false;
        }
        // stores each decoded 9 digit pattern
        int[] widths = new int[9];
        ObjectList decoded = new ObjectList();
        while (true) {
            int c;
            // Without extended, the first character must be the start character. Each step moves
            // 10 runs: nine elements plus a gap.
            if (patternCount == 0) {
                c = decodeCharacter(barRuns, pattern, true, widths);
                pattern = pattern + 10;
                patternCount = 1;
                if (c == 39 || extended) {
                    decoded.add(new Integer(c));
                    continue;
                }
            } else if (runCount - pattern > 9) {
                c = decodeCharacter(barRuns, pattern, false, widths);
                if ((c >= 0 && c <= 43) || c == 65535) {
                    pattern = pattern + 10;
                    patternCount++;
                    decoded.add(new Integer(c));
                    continue;
                }
            } else {
                c = decodeCharacter(barRuns, pattern, true, widths);
                if (c == 39 || extended) {
                    decoded.add(new Integer(c));
                    // The last character must end exactly at the final run.
                    if (pattern == runCount - 9) {
                        addCandidate(decoded, -1, -1, left, right);
                        return true;
                    }
                }
            }
            // Any rejected character ends the scan; the loop only exits through a return.
            return false;
        }
    }

    /**
     * Overwrites widths, a nine element scratch array supplied by the caller. Returns -1 for bad
     * proportions and 65535 for a well formed but unknown pattern.
     */
    private static int decodeCharacter(int[] barRuns, int startPattern, boolean frontPattern, int[] widths) {
        int runningtotal = 0;
        int min = Integer.MAX_VALUE, max = -Integer.MAX_VALUE;
        for (int i = 0; i < 9; i++) {
            widths[i] = barRuns[startPattern + i];
            runningtotal = runningtotal + barRuns[startPattern + i];
            if (widths[i] < min)
                min = widths[i];
            if (widths[i] > max)
                max = widths[i];
        }
        // reject patterns whose element widths are out of proportion
        if (max > runningtotal * 4 / 9 || min < runningtotal / 9 / 4)
            return -1;
        // find the narrowest space
        int minRangeOfSpaces = Integer.MAX_VALUE;
        int minPosofSpaces = -1;
        for (int i = 1; i < 9; i = i + 2) {
            if (widths[i] < minRangeOfSpaces) {
                minRangeOfSpaces = widths[i];
                minPosofSpaces = i;
            }
        }
        // look for another space that is not wider than every bar
        int k = 1;
        while (k < 9) {
            if (k != minPosofSpaces) {
                int p = 0;
                while (p < 9 && widths[p] < widths[k])
                    p = p + 2;
                if (p < 9)
                    break;
            }
            k = k + 2;
        }
        // one wide space and two wide bars
        if (k < 9) {
            int maxRangeOfMarks = -Integer.MAX_VALUE, posofmarks = -1;
            boolean uniqueMarkMax = false;
            for (int j = 1; j < 9; j = j + 2) {
                if (widths[j] > maxRangeOfMarks) {
                    maxRangeOfMarks = widths[j];
                    posofmarks = j;
                    uniqueMarkMax = true;
                } else if (widths[j] == maxRangeOfMarks) {
                    uniqueMarkMax = false;
                }
            }
            // the widest space must be unique unless it is the first space of a start/stop character
            if ((uniqueMarkMax == false) && (frontPattern == false || (frontPattern == true && posofmarks != 1)))
                return -1;
            // find the widest bar and mask it out
            int maxBar = -Integer.MAX_VALUE, posofMaxBar = -1;
            for (int i = 0; i < 9; i = i + 2) {
                if (widths[i] > maxBar) {
                    maxBar = widths[i];
                    posofMaxBar = i;
                }
            }
            // Masked so the next loop finds the second widest bar.
            widths[posofMaxBar] = -Integer.MAX_VALUE;
            // the second widest bar must be unique
            int maxRangeOfMarks2 = -Integer.MAX_VALUE, posofmarks2 = -1;
            uniqueMarkMax = false;
            for (int i = 0; i < 9; i = i + 2) {
                if (widths[i] > maxRangeOfMarks2) {
                    maxRangeOfMarks2 = widths[i];
                    posofmarks2 = i;
                    uniqueMarkMax = true;
                } else if (widths[i] == maxRangeOfMarks2) {
                    uniqueMarkMax = false;
                }
            }
            if (uniqueMarkMax == false)
                return -1;
            for (int loc = 0; loc < 9; loc++) {
                widths[loc] = 1;
            }
            widths[posofmarks] = 2;
            widths[posofmarks2] = 2;
            widths[posofMaxBar] = 2;
        }// all bars narrow and every space but the narrowest wide
        else {
            for (int loc = 0; loc < 9; loc = loc + 2) {
                widths[loc] = 1;
            }
            for (int col = 1; col < 9; col = col + 2) {
                // Another space as narrow as the narrowest makes the pattern ambiguous.
                if (col == minPosofSpaces)
                    widths[col] = 1;
                else if (widths[col] == minRangeOfSpaces)
                    return -1;
                else
                    widths[col] = 2;
            }
        }
        // convert element sized to digits
        int c = 0;
        for (int i = 0; i < 9; i++) {
            // For example, widths 1,1,1,2,2,1,2,1,1 give 111221211, index 0 in patterns.
            c = c * 10 + widths[i];
        }
        // return the character index, or 65535 if the pattern is unknown
        Object cObject = patternLookup.get(new Integer(c));
        if (cObject == null)
            return 65535;
        else
            return ((Integer) cObject).intValue();
    }

    // check the checksum and map character indices to text
    public final String describe(String binaryContent) {
        // The checksum is checked only outside extended mode. The content must hold at least two
        // characters: start, data, check, stop.
        if (checksum && !extended) {
            String s = binaryContent;
            int sum = 0;
            // sum the characters between the start character and the check character
            for (int i = 1; i < s.length() - 2; i++) {
                int t;
                // Indexes above 39 drop by one so the start/stop slot is not counted; 40 counts as
                // 39.
                if ((t = s.charAt(i)) > 39)
                    t--;
                sum = sum + t;
            }
            // the check character must match the computed sum
            int t;
            if ((t = s.charAt(s.length() - 2)) > 39)
                t--;
            // For content 39,1,2,3,6,39 the sum is 6 and 6 % 43 matches the check value 6.
            if (!((sum % 43) == t))
                return null;
        }
        StringBuffer sb = new StringBuffer();
        // number of trailing characters to drop (check and stop characters)
        int dropCount = (checksum) ? 2 : 1;
        if (extended)
            dropCount = 0;
        for (int i = 0; i < binaryContent.length() - dropCount; i++) {
            char currChar = binaryContent.charAt(i);
            // 0 to 9 become '0' to '9', and 10 to 35 become 'A' to 'Z'. Values 39 and above 43,
            // such as 65535, append nothing.
            if (currChar < 10)
                sb.append((char) (currChar + 48));
            else if (currChar < 36)
                sb.append((char) (currChar + 65 - 10));
            else if (currChar == 36)
                sb.append('-');
            else if (currChar == 37)
                sb.append('.');
            else if (currChar == 38)
                sb.append(' ');
            else if (currChar == 40)
                sb.append('$');
            else if (currChar == 41)
                sb.append('/');
            else if (currChar == 42)
                sb.append('+');
            else if (currChar == 43)
                sb.append('%');
        }
        return new String(sb);
    }
}
