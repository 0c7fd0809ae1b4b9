/*
 * Gray level histogram; tries to detect a bimodal image and adjust the threshold
 */
public final class HistogramThreshold {
    /**
     * One bucket per gray level 0 to 255, all starting at zero; the mean stays 128 until analyze
     * finds a non-empty histogram.
     */
    public HistogramThreshold() {
        lowPeak = highPeak = 0;
        meanLevel = 128;
        analyzed = false;
        histogram = new long[256];
        peakCount = 0;
    }

    /**
     * Adds b's counts bucket by bucket; analyzed is left as it is, so peaks found earlier are not
     * recomputed by a merge.
     */
    public final void addHistogram(HistogramThreshold b) {
        for (int i = 0; i < 256; i++)
            histogram[i] += b.histogram[i];
    }

    /**
     * True only after analyze has run and found exactly two non-empty gray levels.
     */
    public final boolean isBimodal() {
        if (analyzed) {
            if (peakCount == 2)
                return true;
        }
        return false;
    }

    /**
     * With peaks 40 and 200, level 100 is returned unchanged and level 220 becomes 120; a
     * histogram that is not bimodal returns the level untouched.
     */
    public final int adjustThreshold(int level) {
        if (!isBimodal())
            return level;
        if (level > lowPeak && level < highPeak)
            return level;
        else
            return (lowPeak + highPeak) / 2;
    }

    /*
     * Detects peaks of histogram
     */
    public final void analyze() {
        // Runs once; analyzed must be cleared for a later call to recompute.
        if (analyzed)
            return;
        peakCount = 0;
        maxCount = -1;
        long tot = 0;
        long n = 0;
        // A "peak" here is any non-empty bucket: lowPeak is the first and highPeak the second, and
        // peakCount counts them all. The mean is count-weighted, e.g. 3 pixels at 10 and 1 at 50
        // give (30+50)/4 = 20.
        for (int i = 0; i < 256; i++) {
            if (histogram[i] == 0)
                continue;
            if (peakCount == 0)
                lowPeak = i;
            if (peakCount == 1)
                highPeak = i;
            peakCount++;
            if (histogram[i] > maxCount)
                maxCount = histogram[i];
            n += i * histogram[i];
            tot += histogram[i];
        }
        if (tot > 0)
            meanLevel = (int) (n / tot);
        analyzed = true;
    }

    /**
     * Looks for a bucket strictly taller than minHeight in (last, first] when first is above last,
     * else in [first, last); e.g. first 144 and last 128 scan levels 129 to 144.
     */
    private boolean hasPeakBetween(int first, int last, long minHeight) {
        if (first > last) {
            for (int i = last + 1; i <= first; i++)
                if (histogram[i] > minHeight)
                    return true;
        } else {
            for (int i = last - 1; i >= first; i--)
                if (histogram[i] > minHeight)
                    return true;
        }
        return false;
    }

    /*
     * Returns a list of candidate threshold levels
     */
    public final ObjectList candidateThresholds() {
        if (!analyzed)
            analyze();

        // Integer division, so a tallest bucket under 1024 gives 0 and any non-empty bucket
        // qualifies.
        long minHeight = maxCount / 1024;
        ObjectList rv = new ObjectList();
        if (hasPeakBetween(meanLevel, 128, minHeight))
            rv.add(new Integer(meanLevel));

        // Bands of 16 above 128 (128..240) and below it (128..16) are tested outward; each band
        // holding a tall enough bucket adds its outer level, up and down alternating after the
        // mean.
        int levelUp[] = new int[8];
        for (int i = 0; i < levelUp.length; i++)
            levelUp[i] = 128 + i * 16;

        int levelDown[] = new int[levelUp.length];
        for (int i = 0; i < levelUp.length; i++)
            levelDown[i] = 128 - i * 16;

        for (int i = 1; i < levelUp.length; i++) {
            if (hasPeakBetween(levelUp[i], levelUp[i - 1], minHeight))
                rv.add(new Integer(levelUp[i]));
            if (hasPeakBetween(levelDown[i], levelDown[i - 1], minHeight))
                rv.add(new Integer(levelDown[i]));
        }

        int result[] = new int[rv.size()];
        for (int i = 0; i < rv.size(); i++)
            result[i] = ((Integer) rv.get(i)).intValue();

        return rv;
    }

    public long histogram[];
    public boolean analyzed;
    private int lowPeak, highPeak;
    private int meanLevel;
    private long maxCount;
    private int peakCount;
}
