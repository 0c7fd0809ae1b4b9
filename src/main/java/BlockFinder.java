/**
 * Splits an image into bands of 20 rows, gives contiguous groups of bands to ComponentLabeler
 * tasks that share one Collider and one blocks list, and keeps the resulting RegionOfInterest
 * blocks sorted by ascending pixel count. The constructor scans once with the given threshold, and
 * scans again with the histogram policy's adjusted threshold when the policy proposes a different
 * one. Tasks are computed inline only when no worker threads are requested or no listener is
 * given. isFinderCandidate later tests a dark run against a block using the public threshold.
 */
public final class BlockFinder {
    private Placeholder context;
    private int width;
    private int height;
    private HistogramThreshold policy;
    /**
     * Public so callers can read the threshold actually used, which changes when the second scan
     * runs.
     */
    public int threshold;
    private ObjectList blocks;

    public BlockFinder(int mode, int w, int h, BitMatrix image, int t, HistogramThreshold pol, 
            int threads, ProgressListener listener, Placeholder ph) {
        context = ph;
        policy = pol;
        width = w;
        height = h;
        threshold = t;


        blocks = new ObjectList();

        // Rounds up: a height of 130 gives 6 full bands plus one partial band, so 7 sections.
        int sections = height / 20;
        if (height % 20 > 0) {
            sections++;
        }


        scanSections(mode, image, sections, threads, listener);

        // A second full scan is done only when the histogram policy proposes a different
        // threshold; it replaces the blocks of the first, and the public threshold then holds the
        // new value.
        if (policy.isBimodal() && policy.adjustThreshold(threshold) != threshold) {
            threshold = policy.adjustThreshold(threshold);
            blocks.clear();
            scanSections(mode, image, sections, threads, listener);
        }
    }

    /**
     * True only when the dark run through column startX-1 on row y is between a quarter and three
     * quarters of roi.width() and leaves at least a fifth of it clear to minX and maxX, and the
     * vertical extent found at that column passes the same tests against roi.height(); for a
     * 100-wide block the run must be 25 to 74 pixels.
     */
    public final boolean isFinderCandidate(int startX, int y, RegionOfInterest roi, BitMatrix image) {
        // Dark means below threshold; startX 0 has no left neighbour and is rejected.
        if (startX > 0 && image.getPixel(startX - 1, y) < threshold) {
            int left = startX;
            int right = startX;
            while (left > 0 && image.getPixel(left - 1, y) < threshold) {
                left--;
            }
            while (right < image.getWidth() - 1 && image.getPixel(right + 1, y) < threshold) {
                right++;
            }
            int xWidth = right - left + 1;
            if (xWidth >= 3 * roi.width() / 4) {
                return false;
            }
            if (xWidth < roi.width() / 4) {
                return false;
            }
            if (left - roi.minX < roi.width() / 5) {
                return false;
            }
            if (roi.maxX - right < roi.width() / 5) {
                return false;
            }
            
            int topY = y;
            int bottomY = y;
            while (topY > 0 && image.getPixel(startX - 1, topY - 1) < threshold) {
                topY--;
            }
            while (topY < image.getHeight() - 1 && image.getPixel(startX - 1, bottomY + 1) < threshold) {
                bottomY++;
            }
            int yWidth = bottomY - topY + 1;
            if (yWidth >= 3 * roi.height() / 4) {
                return false;
            }
            if (yWidth < roi.height() / 4) {
                return false;
            }
            if (topY - roi.minY < roi.height() / 5) {
                return false;
            }
            if (roi.maxY - bottomY < roi.height() / 5) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final EnumerationIterator blockIterator() {
        return blocks.iterator();
    }

    private void scanSections(int mode, BitMatrix image, int sections, int threads, ProgressListener listener) {
        // No more tasks than sections; threads 0 still yields one task, run inline below.
        int numThreads = sections < threads ? sections : threads;
        if (threads == 0) {
            numThreads = 1;
        }
        
        int sectionsPerThread = sections / numThreads;
        int extra = sections % numThreads;
        
        int[] startY = new int[numThreads];
        int[] endY = new int[numThreads];
        
        for (int i = 0; i < numThreads; i++) {
            // The first extra tasks take one more section each: 7 sections and 3 threads give 2
            // per task with 1 extra, so rows 0-60, 60-100 and 100-140, the last clipped to the
            // height.
            int sectionStart = i * sectionsPerThread + Math.min(i, extra);
            int sectionEnd = sectionStart + sectionsPerThread;
            if (i < extra) sectionEnd++;
            startY[i] = sectionStart * 20;
            endY[i] = sectionEnd * 20;
            if (endY[i] > height) endY[i] = height;
        }
        
        Collider collider = new Collider(numThreads, width);
        HistogramThreshold[] hists = null;
        // Per-task histograms are gathered only while the policy is not yet analyzed.
        if (!policy.analyzed) {
            hists = new HistogramThreshold[numThreads];
        }
        
        ObjectList tasks = new ObjectList();
        for (int i = 0; i < numThreads; i++) {
            ComponentLabeler th = new ComponentLabeler(width, height, startY[i], endY[i], 
                    image, threshold, i, collider, hists, mode, blocks, context);
            tasks.add(th);
        }
        
        // The same condition under which QrDetector runs its decode tasks inline; otherwise
        // compute is not called here. An exception from a task is discarded and the next task
        // still runs.
        if (threads == 0 || listener == null) {
            EnumerationIterator e = tasks.iterator();
            while (e.hasNext()) {
                Computation task = (Computation) e.next();
                try {
                    task.compute();
                } catch (Exception ex) {
                }
            }
        }
        
        // collide gets the shared blocks list after any inline computation and before the list is
        // sorted.
        collider.collide(mode, blocks);
        
        if (hists != null) {
            for (int i = 0; i < numThreads; i++) {
                policy.addHistogram(hists[i]);
            }
            policy.analyze();
        }
        
        // Reorder blocks by ascending pixel count
        ObjectList sorted = new ObjectList();
        // Selection sort: each pass removes the first block with the smallest pixelCount, so equal
        // counts keep their order, and cost grows with the square of the block count.
        while (blocks.size() > 0) {
            int minCount = Integer.MAX_VALUE;
            int minIdx = -1;
            int idx = 0;
            EnumerationIterator iter = blocks.iterator();
            while (iter.hasNext()) {
                RegionOfInterest roi = (RegionOfInterest) iter.next();
                if (roi.pixelCount < minCount) {
                    minCount = roi.pixelCount;
                    minIdx = idx;
                }
                idx++;
            }
            sorted.add(blocks.removeAt(minIdx));
        }
        blocks = sorted;
    }
}
