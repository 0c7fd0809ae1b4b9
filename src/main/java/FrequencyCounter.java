/**
 * Counts how often each int bin is seen, using a boxed Integer as the key in an ObjectMap.
 */
public final class FrequencyCounter {
	private ObjectMap counts = new ObjectMap();

	public final void increment(int bin) {
		Integer i = new Integer(bin);
		if (!counts.contains(i)) {
			counts.put(i, new Integer(1));
		}
		else {
			int n = ((Integer)counts.get(i)).intValue();
			counts.put(i, new Integer(n + 1));
		}
	}

	public final int mostFrequent() {
		// An empty counter has no answer, so it throws rather than return the -1 placeholder.
		if (counts.isEmpty()) {
			throw new RuntimeException();
		}
		int bin = -1;
		int binFreq = -1;
    ObjectMap counts = this.counts;
		EnumerationIterator keys = counts.keys();
		while (keys.hasNext()) {
			Integer key = (Integer)keys.next();
			int freq = ((Integer)counts.get(key)).intValue();
			// The strict > keeps the first key met among ties, so when counts are equal the winner
			// depends on the map's key order.
			if (freq > binFreq) {
				binFreq = freq;
				bin = key.intValue();
			}
		}
    return bin;
	}

}
