// Maps detected finder patterns onto a regular grid of module coordinates.
// Uses bilinear-ish interpolation plus a local neighborhood search for the
// best agreement on sample points.
public final class GridSampler {

    /**
     * 1 selects the linear three-point mapping in mapPoint; other versions map through cells.
     */
    private int version;
    private BitMatrix image;
    /**
     * Pixel values below this count as dark, in both the template search and the centroid step.
     */
    private int threshold;
    private FinderPattern topLeft;
    private FinderPattern topRight;
    private FinderPattern bottomLeft;

    /**
     * Alignment-grid cells, each holding its module position and located pixel coordinate;
     * mapPoint interpolates between the four around a point, and it stays null for version 1.
     */
    private LocatedPoint[][] cells;

    public GridSampler(int version,
                       BitMatrix image,
                       int threshold,
                       FinderPattern topLeft,
                       FinderPattern topRight,
                       FinderPattern bottomLeft) {
        this.version = version;
        this.image = image;
        this.threshold = threshold;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;

        if (version == 1) {
            return; // version 1 uses a simple linear mapping in mapPoint
        }

        int gridSize = QrTables.alignmentGridSize(version);
        cells = new LocatedPoint[gridSize][gridSize];

        int col;
        int row;

        // Initialize grid of predicted locations
        for (row = 0; row < gridSize; row++) {
            for (col = 0; col < gridSize; col++) {
                cells[row][col] = new LocatedPoint(QrTables.alignmentPoint(version, col, row));
            }
        }

        cells[0][0] = new LocatedPoint(QrTables.alignmentPoint(version, 0, 0));
        cells[0][gridSize - 1] = new LocatedPoint(QrTables.alignmentPoint(version, gridSize - 1, 0));
        cells[gridSize - 1][0] = new LocatedPoint(QrTables.alignmentPoint(version, 0, gridSize - 1));

        // Pinned to the finder centres; every other coordinate is predicted from these, directly
        // or through cells placed earlier.
        cells[0][0].coordinate = topLeft.center;
        cells[0][gridSize - 1].coordinate = topRight.center;
        cells[gridSize - 1][0].coordinate = bottomLeft.center;

        // Adjust predicted positions using alignment patterns
        if (version < 7) {
            // With a 2x2 grid, cells[0][1] and cells[1][0] are finder corners, so the one
            // alignment cell is predicted from the three finder centres.
            adjustAlignment(cells[1][1], cells[0][0], cells[0][1], cells[1][0], true);
        } else {
            // Cells are placed outward ring by ring; each call reads three cells whose coordinates
            // are already set, so this order must be kept.
            adjustAlignment(cells[0][1], cells[0][0], cells[0][gridSize - 1], cells[gridSize - 1][0], true);
            adjustAlignment(cells[1][0], cells[0][0], cells[0][gridSize - 1], cells[gridSize - 1][0], true);
            adjustAlignment(cells[1][1], cells[0][0], cells[0][1], cells[1][0], true);

            for (int k = 2; k < gridSize; k++) {
                // At gridSize-2 the next edge cell is a finder corner and serves as a neighbour;
                // at gridSize-1 the edge cells are corners and are not predicted.
                if (k == gridSize - 2) {
                    adjustAlignment(cells[0][k], cells[0][k - 1], cells[0][k + 1], cells[1][k - 1], true);
                    adjustAlignment(cells[k][0], cells[k - 1][0], cells[k + 1][0], cells[k - 1][1], true);
                } else if (k < gridSize - 2) {
                    adjustAlignment(cells[0][k], cells[0][k - 1], cells[1][k - 2], cells[1][k - 1], true);
                    adjustAlignment(cells[k][0], cells[k - 1][0], cells[k - 2][1], cells[k - 1][1], true);
                }

                // Inner cells of ring k, each predicted from its upper-left, upper and left
                // neighbours.
                for (int m = 1; m < k; m++) {
                    adjustAlignment(cells[m][k], cells[m - 1][k - 1], cells[m - 1][k], cells[m][k - 1], true);
                    adjustAlignment(cells[k][m], cells[k - 1][m - 1], cells[k - 1][m], cells[k][m - 1], true);
                }

                adjustAlignment(cells[k][k], cells[k - 1][k - 1], cells[k - 1][k], cells[k][k - 1], true);
            }
        }

        // Additional point for further adjustment
        if (version < 7) {
            // A point three modules diagonally inward is predicted without refinement and replaces
            // the cell.
            LocatedPoint neighbor = new LocatedPoint(new Point2(cells[1][1].point.column + 3, cells[1][1].point.row + 3));
            adjustAlignment(neighbor, cells[1][1], cells[0][1], cells[1][0], false);
            cells[1][1] = neighbor;
        } else {
            LocatedPoint neighbor = new LocatedPoint(new Point2(cells[0][0].point.column + 3, cells[0][0].point.row + 3));
            adjustAlignment(neighbor, cells[0][0], cells[0][1], cells[1][0], false);
            cells[0][0] = neighbor;

            neighbor = new LocatedPoint(new Point2(cells[0][gridSize - 1].point.column - 3, cells[0][gridSize - 1].point.row + 3));
            adjustAlignment(neighbor, cells[0][gridSize - 1], cells[0][gridSize - 2], cells[1][gridSize - 1], false);
            cells[0][gridSize - 1] = neighbor;

            neighbor = new LocatedPoint(new Point2(cells[gridSize - 1][0].point.column + 3, cells[gridSize - 1][0].point.row - 3));
            adjustAlignment(neighbor, cells[gridSize - 1][0], cells[gridSize - 2][0], cells[gridSize - 1][1], false);
            cells[gridSize - 1][0] = neighbor;
        }
    }

    // Adjusts the position of a grid cell based on 3 neighbors and then
    // optionally performs a local search on the bitmap to improve accuracy.
    private void adjustAlignment(LocatedPoint target,
                                 LocatedPoint origin,
                                 LocatedPoint right,
                                 LocatedPoint below,
                                 boolean refine) {
        // Fits an affine map from module offsets to pixel offsets using origin-to-right and
        // origin-to-below; m00 and m01 give pixel x per module column and row, m10 and m11 pixel
        // y.
        int originCol = origin.point.column;
        int originRow = origin.point.row;

        double colRight = right.point.column - originCol;
        double rowRight = right.point.row - originRow;
        double colDown = below.point.column - originCol;
        double rowDown = below.point.row - originRow;

        double det = colDown * rowRight - rowDown * colRight;

        double originCoordX = origin.coordinate.x;
        double originCoordY = origin.coordinate.y;
        double rightCoordX = right.coordinate.x - originCoordX;
        double rightCoordY = right.coordinate.y - originCoordY;
        double downCoordX = below.coordinate.x - originCoordX;
        double downCoordY = below.coordinate.y - originCoordY;

        // Cramer's rule: right 6 modules across at 30 pixels and below 6 modules down at 30 pixels
        // give det -36, m00 = m11 = 5, m01 = m10 = 0.
        double m00 = (downCoordX * rowRight - rightCoordX * rowDown) / det;
        double m01 = (rightCoordX * colDown - downCoordX * colRight) / det;
        double m10 = (downCoordY * rowRight - rightCoordY * rowDown) / det;
        double m11 = (rightCoordY * colDown - downCoordY * colRight) / det;

        int deltaCol = target.point.column - originCol;
        int deltaRow = target.point.row - originRow;

        double baseX = originCoordX + m00 * deltaCol + m01 * deltaRow;
        double baseY = originCoordY + m10 * deltaCol + m11 * deltaRow;

        // Set now so a call with refine false keeps the prediction.
        target.coordinate = new PointDouble(baseX, baseY);

        if (!refine) {
            return;
        }

        // small 5x5 neighborhood search
        PointDouble[][] neighborhood = new PointDouble[5][5];
        int i;
        int j;
        for (i = -2; i <= 2; i++) {
            for (j = -2; j <= 2; j++) {
                neighborhood[i + 2][j + 2] = new PointDouble(
                        originCoordX + m00 * (deltaCol + j) + m01 * (deltaRow + i),
                        originCoordY + m10 * (deltaCol + j) + m11 * (deltaRow + i)
                );
            }
        }

        PointDouble bestPoint = null;
        // Any score beats this start, so the first sample always sets bestPoint.
        int bestScore = -2147483647;
        int searchStep = 0;
        int searchRadius = 1;
        int searchDirection = 0;
        double dx = 0.0;
        double dy = 0.0;

        // Spiral search in half-module steps along the module axes, with legs 1, 1, 2, 2, 3, 3 and
        // so on, until a perfect score or the radius reaches 7.
        for (;;) {
            int local = 0;
            for (i = -2; i <= 2; i++) {
                for (j = -2; j <= 2; j++) {
                    boolean isBlack = image.getPixel((int) (neighborhood[i + 2][j + 2].x + dx),
                            (int) (neighborhood[i + 2][j + 2].y + dy)) < threshold;

                    if (isBlack && (i == -2 || i == 2 || j == -2 || j == 2 || (j == 0 && i == 0))) {
                        local++;
                    } else if (!isBlack && i >= -1 && i <= 1 && j >= -1 && j <= 1 && (j != 0 || i != 0)) {
                        local++;
                    } else {
                        local--;
                    }
                }
            }

            if (local > bestScore) {
                bestScore = local;
                bestPoint = new PointDouble(baseX + dx, baseY + dy);
            }

            if (local == 25) {
                break; // cannot do better
            }

            if (++searchStep > searchRadius) {
                searchStep = 1;
                if (++searchDirection == 4) {
                    searchDirection = 0;
                }
                // The radius grows only on even directions, so each length gets two legs.
                if (searchDirection % 2 == 0) {
                    searchRadius++;
                }
            }

            if (searchDirection == 0) {
                dx += m00 / 2.0;
                dy += m10 / 2.0;
            } else if (searchDirection == 1) {
                dx -= m01 / 2.0;
                dy -= m11 / 2.0;
            } else if (searchDirection == 2) {
                dx -= m00 / 2.0;
                dy -= m10 / 2.0;
            } else if (searchDirection == 3) {
                dx += m01 / 2.0;
                dy += m11 / 2.0;
            }

            if (searchRadius >= 7) {
                break;
            }
        }

        // refine using the centroid of dark pixels around the best point
        // when modules are larger than 3 pixels
        double maxStep = Math.max(Math.abs(m00), Math.abs(m01));
        maxStep = Math.max(Math.abs(maxStep), Math.abs(m10));
        maxStep = Math.max(Math.abs(maxStep), Math.abs(m11));

        // Above 3 pixels per module the best point becomes the centroid of dark pixels within
        // maxStep of it; with no dark pixels it is kept.
        if (maxStep > 3.0) {
            int startRow = (int) (bestPoint.y - maxStep);
            int endRow = (int) (bestPoint.y + maxStep);
            int startCol = (int) (bestPoint.x - maxStep);
            int endCol = (int) (bestPoint.x + maxStep);

            int blackCount = 0;
            int sumX = 0;
            int sumY = 0;
            for (i = startRow; i <= endRow; i++) {
                for (j = startCol; j <= endCol; j++) {
                    if (image.getPixel(j, i) < threshold) {
                        sumX += j;
                        sumY += i;
                        blackCount++;
                    }
                }
            }

            if (blackCount > 0) {
                bestPoint = new PointDouble((double) sumX / (double) blackCount,
                        (double) sumY / (double) blackCount);
            }
        }

        target.coordinate = bestPoint;
    }

    // Maps a point in grid coordinates to image pixel coordinates.
    public Point2 mapPoint(Point2 point, Point2 out, Point2 dimension) {
        // Writes into out when given, else into a new point.
        Point2 result = (out != null) ? out : new Point2();

        // Finder centres sit at module 3, and one module is the finder-to-finder vector over 10 +
        // 4 * version, 14 for version 1.
        if (version == 1) {
            // linear mapping for very small symbols
            double dx = topRight.center.x - topLeft.center.x;
            double dy = topRight.center.y - topLeft.center.y;

            // Without dimension both branches give the same map; when top-left to top-right runs
            // mostly horizontal, dimension.column scales the x correction along that vector and
            // dimension.row the y correction along the bottom-left vector, otherwise the pairing
            // swaps.
            if (Math.abs(dx) > Math.abs(dy)) {
                dx = topRight.center.x - topLeft.center.x;
                dy = topRight.center.y - topLeft.center.y;

                double px2 = bottomLeft.center.x - topLeft.center.x;
                double py2 = bottomLeft.center.y - topLeft.center.y;

                // Example: top-left x 100, top-right x 240 and bottom-left straight below give,
                // for column 10, 100 + 7 * 140 / 14 = 170.
                double tx = topLeft.center.x + (point.column - 3) * dx / (10 + (version << 2))
                        + (point.row - 3) * px2 / (10 + (version << 2));
                double ty = topLeft.center.y + (point.row - 3) * py2 / (10 + (version << 2))
                        + (point.column - 3) * dy / (10 + (version << 2));

                if (dimension != null) {
                    // The correction grows with the module offset and is divided by 2 * 14 * 21 =
                    // 588 for version 1.
                    tx += dimension.column * dx * (point.column - 3)
                            / (2 * (10 + 4 * version) * (17 + 4 * version));
                    ty += dimension.row * py2 * (point.row - 3)
                            / (2 * (10 + 4 * version) * (17 + 4 * version));
                }

                result.column = (int) tx;
                result.row = (int) ty;
                return result;
            }

            dx = bottomLeft.center.x - topLeft.center.x;
            dy = bottomLeft.center.y - topLeft.center.y;

            double px2 = topRight.center.x - topLeft.center.x;
            double py2 = topRight.center.y - topLeft.center.y;

            double tx = topLeft.center.x + (point.row - 3) * dx / (10 + (version << 2))
                    + (point.column - 3) * px2 / (10 + (version << 2));
            double ty = topLeft.center.y + py2 * (point.column - 3) / (10 + (version << 2))
                    + (point.row - 3) * dy / (10 + (version << 2));

            if (dimension != null) {
                tx += dimension.row * dx * (point.row - 3)
                        / (2 * (10 + 4 * version) * (17 + 4 * version));
                ty += dimension.column * py2 * (point.column - 3)
                        / (2 * (10 + 4 * version) * (17 + 4 * version));
            }

            result.column = (int) tx;
            result.row = (int) ty;
            return result;
        }

        int col = 0;
        int row = 0;

        // Versions 2 to 6 have one quad, cells (0,0) to (1,1); for larger versions the scan starts
        // at the second-to-last position, so k + 1 names a later one, and points before the second
        // position fall to 0.
        if (version >= 7) {
            int[] positions = QrTables.alignmentPositions(version);

            for (int k = positions.length - 2; k >= 0; k--) {
                if (point.column > positions[k]) {
                    col = k;
                    break;
                }
            }

            for (int k = positions.length - 2; k >= 0; k--) {
                if (point.row > positions[k]) {
                    row = k;
                    break;
                }
            }
        }

        LocatedPoint pointTL = cells[row][col];
        LocatedPoint pointTR = cells[row][col + 1];
        LocatedPoint pointBL = cells[row + 1][col];
        LocatedPoint pointBR = cells[row + 1][col + 1];

        double xPos = point.column;
        double yPos = point.row;

        double x1 = pointTL.point.column;
        double x2 = pointTR.point.column;
        double y1 = pointTL.point.row;
        double y2 = pointBL.point.row;

        // Fractions across the quad from its top-left cell; points beyond it get values outside 0
        // to 1 and are extrapolated.
        double ptx = (xPos - x1) / (x2 - x1);
        double iptx = 1.0 - ptx;
        double pty = (yPos - y1) / (y2 - y1);
        double ipty = 1.0 - pty;

        // Bilinear blend of the four corners; ptx 0.5 with pty 0 gives the midpoint of the
        // top-left and top-right coordinates.
        double resultX = (pointTL.coordinate.x * iptx + pointTR.coordinate.x * ptx) * ipty
                + (pointBL.coordinate.x * iptx + pointBR.coordinate.x * ptx) * pty;
        double resultY = (pointTL.coordinate.y * ipty + pointBL.coordinate.y * pty) * iptx
                + (pointTR.coordinate.y * ipty + pointBR.coordinate.y * pty) * ptx;

        // The cast truncates toward zero.
        result.column = (int) resultX;
        result.row = (int) resultY;
        return result;
    }
}
