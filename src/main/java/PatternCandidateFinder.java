/**
 * Checks whether three finder patterns not yet marked found form a valid symbol corner and, if so,
 * decodes with them. compute tests the distances between the centers against a tolerance based on
 * the first pattern's size, then checks the turning direction of the three centers. On a match it
 * builds a PatternMatcher and marks all three patterns found. It returns the matcher's result only
 * when FinderPatternDetector.addResult accepts it against the reference list; otherwise it returns
 * null.
 */
public final class PatternCandidateFinder implements Computation {
  private BitMatrix image;
  private int threshold;
  private FinderPattern patternA;
  private FinderPattern patternB;
  private FinderPattern patternC;
  private ObjectList reference;
  private Placeholder validator;

  public PatternCandidateFinder(FinderPatternDetector finder, DecodeSink sink,
                                BitMatrix matrix, int threshold,
                                FinderPattern patternA, FinderPattern patternB,
                                FinderPattern patternC,
                                ObjectList reference, 
                                Placeholder validator) {
    this.image = matrix;
    this.threshold = threshold;
    
    this.patternA = patternA;
    this.patternB = patternB;
    this.patternC = patternC;
    this.reference = reference;
    this.validator = validator;
  }

  public final Object compute() {
    ResultFilter result = null;
		// If any of the three patterns is already marked found, the triple is skipped and null is
		// returned.
		if (!patternA.found && !patternB.found && !patternC.found) {
      FinderPattern pa = patternA;
      FinderPattern pb = patternB;
      FinderPattern pc = patternC;
      boolean patternsMatch;
      // tolerance estimated from the size of the first pattern
      int tolerance = (pa.pattern.width() + pa.pattern.height()) / 4; 

      // A is treated as the corner. B and C must be about equally far from A, and B–C must be
      // about 1.4 times A–B, close to the diagonal of a right angle. Example: a 20×20 pattern
      // gives a tolerance of 10, so each difference must stay under 20.
      if (Math.abs(pa.center.distanceTo(pb.center) - pa.center.distanceTo(pc.center)) < 2 * tolerance &&
          Math.abs(pc.center.distanceTo(pb.center) - 1.4 * pa.center.distanceTo(pb.center)) < 2 * tolerance ) {
        double xd = pb.center.x - pa.center.x;
        double yd = pb.center.y - pa.center.y;
        double xc = pc.center.x - pa.center.x;
        double yc = pc.center.y - pa.center.y;

        // the three patterns must be arranged in the expected turning direction
        if (Math.abs(xd) > Math.abs(yd)) { 
          // The sign of this cross-product term gives the orientation. For a mostly horizontal
          // A→B, C must lie on the side where xd*yc is positive.
          patternsMatch = (xd * yc > 0);
        }
        else {
          patternsMatch = (yd * xc <= 0);
        }
      }
      else {
        patternsMatch = false;
      }

			if (patternsMatch) {
				try {
					PatternMatcher matcher = new PatternMatcher(image, threshold,
																						 patternA, patternB, patternC,
																						 validator); 
					// These lines run only if the PatternMatcher constructor did not throw; a
					// DecodeException leaves the patterns unmarked and the result null. Once
					// marked, the patterns stay marked even when addResult rejects the result.
					patternA.markFound();
					patternB.markFound();
					patternC.markFound();

          ResultFilter candidateResult = matcher.result;

					if (FinderPatternDetector.addResult(candidateResult, reference)) {
						result = candidateResult;
					}

				} catch (DecodeException e) {
				}

			}

		} 
    return result;
	}

}
