// Holds information about a barcode that may be decoded

public final class ResultFilter {
  /**
   * ResultFilter's symbology and Code39Reader's getMode are indexes into this table, so index 3 is
   * "CODE39", 5 is "DATAMATRIX" and 9 is "PATCH".
   */
  private static final String[] symbologyNames = { "CODABAR",
                                            "CODE11",
                                            "CODE128",
                                            "CODE39",
                                            "CODE93",
                                            "DATAMATRIX",
                                            "EAN13",
                                            "EAN8",
                                            "I2OF5",
                                            "PATCH",
                                            "PDF417",
                                            "PLUS2",
                                            "PLUS5",
                                            "TELEPEN",
                                            "UPCA",
                                            "UPCE",
                                            "CODE32",
                                            "QR",
                                            "RSS14",
                                            "RSSLIMITED",
                                            "PLANET",
                                            "POSTNET",
                                            "RM4SCC",
                                            "ITF14",
                                            "MICROQR",
                                            "AUSTRALIAPOST",
                                            "INTELLIGENTMAIL" };
  // character index of the computed check digit/character in the checksum string
  private int checksumIndex;

  // decoded content of the symbol
  private String text;

  // index into symbologyNames
  private int symbology;

  // metrics object used to determine if symbol is a possible duplicate
  public EdgeTracker leftScan;
  public EdgeTracker rightScan;

  // number of times symbol was decoded at this same location
  public int readCount;

  // scan orientation in degrees
  private int scanDirection;

  // bounding rectangle of the symbol
  public Rectangle boundingRect;

  // the perimeter points if computed
  public CyclicPointSet corners;

  // related result; initialised to null
  private ResultFilter mate;

  // each string read at this location mapped to the number of times it was read
  private ObjectMap charCounts;

  // length of decoded symbol
  private int length;

  // structured append object
  private Block structuredAppend;

  /**
   * Builds a result from its first read. text stays null until decode, and boundingRect and
   * corners stay unset until computeGeometry.
   */
  public ResultFilter(String initialText, int checksumIndex, int finishMode, EdgeTracker leftScan, EdgeTracker rightScan, int symbology) {
    this.checksumIndex = checksumIndex;
    this.leftScan = leftScan;
    this.rightScan = rightScan;
    this.symbology = symbology;
    this.readCount = 1;
    this.mate = null;
    this.scanDirection = leftScan.direction;

    // setup and use a hashtable that contains a string as the key (character contents) and an integer value containing the number of times it was found during a scan
    charCounts = new ObjectMap();
    // The first read counts once, matching readCount starting at 1.
    charCounts.put(initialText, new Integer(1));

    // Every later read is compared against this fixed length, and decode builds one counter per
    // position.
    length = initialText.length();
  }

  /**
   * Builds an already decoded result from a polygon of at least four points. startCorner picks the
   * corner where the left edge starts; for 1 the left edge runs 1 to 2 and the right edge 3 to 0.
   * charCounts is not created here, so addRead, isSimilarTo and decode belong to the other
   * constructor.
   */
  public ResultFilter(String text, int finishMode, CyclicPointSet boundingPolygon, int startCorner, int symbology, int scanDirection, int[] structAppendInfo) {
    this.text = text;
    this.boundingRect = boundingPolygon.getBounds();
    this.symbology = symbology;
    this.corners = boundingPolygon;
    // -1 makes toString print no checksum note and no scan direction word.
    this.checksumIndex = -1;
    this.scanDirection = -1;
    leftScan = new EdgeTracker(new Segment(boundingPolygon.xs[startCorner], boundingPolygon.ys[startCorner], boundingPolygon.xs[(1 + startCorner)%4],
                                           boundingPolygon.ys[(1 + startCorner)%4]), scanDirection);
    rightScan = new EdgeTracker(new Segment(boundingPolygon.xs[(2 + startCorner)%4], boundingPolygon.ys[(2 + startCorner)%4], boundingPolygon.xs[(3 + startCorner)%4],
                                            boundingPolygon.ys[(3 + startCorner)%4]), scanDirection);
    // When given, structAppendInfo must hold at least three values.
    if (structAppendInfo != null) {
      structuredAppend = new Block(structAppendInfo[0], structAppendInfo[1], structAppendInfo[2]);
    }
  }

  private Point2[] getEndEdge() {
    Point2[] points = new Point2[2];
    Segment line = rightScan.line;
    points[0] = new Point2((int) line.start.x, (int) line.start.y);
    points[1] = new Point2((int) line.end.x,   (int) line.end.y);
    return points;
  }

  private Point2[] getStartEdge() {
    Point2[] points = new Point2[2];
    Segment line = leftScan.line;
    points[0] = new Point2((int) line.start.x, (int) line.start.y);
    points[1] = new Point2((int) line.end.x, (int) line.end.y);
    return points;
  }

  // return decoded string of a symbol
  public final String getText() {
    return text;
  }

  // return string of symbol name
  public final String getSymbologyName() {
    // symbology must lie within 0 to 26.
    return symbologyNames[symbology];
  }

  // return string description of item
  public final String toString() {
    String checksumString;
    // checksumIndex counts from the start of text; for a 10 character text, 9 gives "last char is"
    // and 8 gives "last two chars are".
    if (checksumIndex == -1)
      checksumString = "";
    else if (checksumIndex == text.length() - 1)
      checksumString = "  (last char is";
    else if (checksumIndex == text.length() - 2)
      checksumString = "  (last two chars are";
    else
      checksumString = "  (char at index " + checksumIndex + " is";
    if (checksumString.length() > 0)
      checksumString += " checksum)";
    String scanDirectionString = "";
    // Index 5 ("DATAMATRIX") gets no scan direction; other directions than these four leave "
    // scanned: " with nothing after it.
    if (symbology != 5) {
      scanDirectionString = "  scanned: ";
      if (scanDirection == 90)
        scanDirectionString += "right";
      else if (scanDirection == 180)
        scanDirectionString += "down";
      else if (scanDirection == 270)
        scanDirectionString += "left";
      else if (scanDirection == 360)
        scanDirectionString += "up";
    }
    // Multi-line text is set off on lines of its own.
    String newline = (text.indexOf('\n') == -1) ? "" : "\n";
    String structAppendString = "";
    if (structuredAppend != null) {
        structAppendString = "\n  Structured Append: position = " + structuredAppend.x + " of " + structuredAppend.y + " with sequence identifier: " + structuredAppend.hash;
    }
    // Needs text and boundingRect to be set.
    return "tasman.bars.BarCode  encoding: " + newline + text + newline + checksumString + "  symbology: " +
                getSymbologyName() + "  supplemental: " + false +
                scanDirectionString + "  separatorIntensity: " + leftScan.bound +
                "-" + rightScan.bound + "\n" + "  boundingRect: " + boundingRect.toString() +
                "  start edge: (" + getStartEdge()[0].column + "," + getStartEdge()[0].row +
                ")-(" + getStartEdge()[1].column + "," + getStartEdge()[1].row +
                ")" + "  end edge: (" + getEndEdge()[0].column + "," + getEndEdge()[0].row +
                ")-(" + getEndEdge()[1].column + "," + getEndEdge()[1].row +
                ")" + structAppendString;
  }

  // tell that the text of this barcode was read again
  public final void addRead(String read) {
    // readCount counts every read, while charCounts keeps one count per distinct string.
    readCount++;
    Object charCountObj = charCounts.get(read);
    if (charCountObj == null)
      charCounts.put(read, new Integer(1));
    else {
      charCounts.put(read, new Integer(((Integer) charCountObj).intValue() + 1));
    }
  }

  // tell if the string probably matches one already read
  public final boolean isSimilarTo(String s) {
    if (s.length() != length)
      return false;
    // similarCount adds up across all stored reads, not per read. With length 8 the bar is 4, so
    // two stored reads matching 2 characters each are enough; with length 1 the bar is 0 and any
    // one-character string counts as similar.
    int similarCount = 0;
    // for each existing scanned barcode compare their characters with passed string
    for (EnumerationIterator en = charCounts.keys(); en.hasNext();) {
      String entry = (String) en.next();
      if (entry.equals(s))
        return true;
      else {
        for (int i = 0; i < length; i++) {
          if (s.charAt(i) == '\uffff')
            continue;
          if (entry.charAt(i) == '\uffff')
            continue;
          if (s.charAt(i) == entry.charAt(i))
            similarCount++;
        }
      }
    }
    // if at least half of the characters are identical there is very likely a match
    if (similarCount >= length / 2)
      return true;
    else
      return false;
  }

  // decode from all of the characters read from the barcode
  public final boolean decode(ScanState scanState) {
    // create frequency counters for each position in the characters read
    FrequencyCounter[] counters = new FrequencyCounter[length];

    // initialize occurrence counters
    for (int i = 0; i < length; i++) {
      counters[i] = new FrequencyCounter();
    }

    // add the characters to the character frequency counters
    for (EnumerationIterator en = charCounts.keys(); en.hasNext();) {
      String entry = (String) en.next();
      // Each distinct read is weighted by how often it was seen.
      int count = ((Integer) charCounts.get(entry)).intValue();

      for (int i = 0; i < length; i++) {
        char ch;
        if ((ch = entry.charAt(i)) != '\uffff') {
          for (int j = 0; j < count; j++)
            counters[i].increment(ch);
        }
      }
    }
    boolean success = false;
    boolean allOccurrencesRecorded = true;
    // get the most frequent character in each frequency counter to build resultant scan
    StringBuffer sb = new StringBuffer(length);
    for (int i = 0; i < length; i++) {
      try {
        // An exception from mostFrequent marks the combined string incomplete; later positions are
        // still appended, but that string is not decoded.
        sb.append((char) counters[i].mostFrequent());
      } catch (Exception e) {
        allOccurrencesRecorded = false;
      }
    }

    // decode only if every position has a recorded character
    if (allOccurrencesRecorded == true) {
      // describe returns null when the string is rejected, for example on a checksum mismatch.
      text = scanState.describe(new String(sb));
      if (text != null)
        success = true;
    }
    // otherwise, if allowed, attempt a second decode using the complete reads
    if (!success && scanState.isReady()) {
      // remove reads that contain unread characters or that fail to decode
      ObjectList substringsToRemove = new ObjectList();
      // This fallback runs only when isReady is true, which for Code39Reader means checksum
      // validation is on. Reads with an unread position or that describe rejects are gathered
      // first and removed after the loop, so the map is not changed while it is enumerated.
      for (EnumerationIterator en = charCounts.keys(); en.hasNext();) {
        String entry = (String) en.next();
        if (entry.indexOf('\uffff') != -1 || scanState.describe(entry) == null) {
          substringsToRemove.add(entry);
        }
      }
      for (EnumerationIterator sit = substringsToRemove.iterator(); sit.hasNext();) {
        charCounts.remove(sit.next());
      }
      // find the remaining reads with the highest occurrence since these are likely to be the correct decode
      if (!charCounts.isEmpty()) {
        int currentTopCount = 0;
        // A read needs at least 11 occurrences. On a tie the first one enumerated wins, and if
        // none qualifies text keeps what the earlier describe left.
        for (EnumerationIterator en = charCounts.keys(); en.hasNext();) {
          String entry = (String) en.next();
          int count = ((Integer) charCounts.get(entry)).intValue();
          // only decode if a read occurs more than 10 times
          if (count > 10 && count > currentTopCount) {
            currentTopCount = count;
            text = scanState.describe(entry);
            success = true;
          }
        }
      }
    }
    // clear the frequency counts to allow them to be garbage collected
    charCounts.clear();
    // decode can run only once; afterwards charCounts is null, so no further reads can be added or
    // compared.
    charCounts = null;
    // set the scan mode to that which was used for the decode
    symbology = scanState.getMode();
    return success;
  }

  public final void computeGeometry() {
    Rectangle mainBound = leftScan.getBoundingBox();
    Rectangle sepBound = rightScan.getBoundingBox();
    // bound is the same rectangle as mainBound. For main (10,20,30,5) and sep (15,18,40,4) the
    // union is (10,18,45,7).
    Rectangle bound = mainBound;
    int left = Math.min(mainBound.x, sepBound.x);
    int right = Math.max(bound.x + bound.width, sepBound.x + sepBound.width);
    int top = Math.min(bound.y, sepBound.y);
    int bottom = Math.max(bound.y + bound.height, sepBound.y + sepBound.height);
    boundingRect = new Rectangle(left, top, right - left, bottom - top);
    int[] x = new int[4];
    int[] y = new int[4];
    // Corners go left start, right start, right end, left end.
    x[0] = (int) leftScan.line.start.x;
    y[0] = (int) leftScan.line.start.y;
    x[1] = (int) rightScan.line.start.x;
    y[1] = (int) rightScan.line.start.y;
    x[2] = (int) rightScan.line.end.x;
    y[2] = (int) rightScan.line.end.y;
    x[3] = (int) leftScan.line.end.x;
    y[3] = (int) leftScan.line.end.y;
    corners = new CyclicPointSet(x, y, 4);
  }

  public final boolean overlaps(ResultFilter rf) {
    // Sharing the same tracker object means the same symbol.
    if (leftScan == rf.leftScan || rightScan == rf.rightScan)
      return true;

    // For symbology 9 both results need boundingRect set; they overlap when this one's centre lies
    // inside the other.
    if (symbology == 9) {
      Rectangle r1 = boundingRect;
      Rectangle r2 = rf.boundingRect;
      Point2 center = new Point2(r1.x + r1.width / 2, r1.y + r1.height / 2);
      if (r2.contains(center.column, center.row))
        return true;
    }
    if (leftScan.isNear(rf.leftScan) && rightScan.isNear(rf.rightScan))
      return true;

    // Also matches when the edges pair crosswise, left with right.
    if (leftScan.isNear(rf.rightScan) && rightScan.isNear(rf.leftScan))
      return true;

    return false;
  }

  public final void setStructuredAppend(int structAppendSeqIdent, int structAppendTotalSymbols, ObjectList segmentContent) {
    // Replaces any block set earlier.
    this.structuredAppend = new Block(structAppendSeqIdent, structAppendTotalSymbols, segmentContent);
  }
}
