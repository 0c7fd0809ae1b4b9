public final class AztecReader {
	private static final int[] layerSizes = { 10, 12, 14, 16, 18, 20, 22, 24,
			26, 32, 36, 40, 44, 48, 52, 64, 72, 80, 88, 96, 104, 120, 132, 144 };
	private static final int[] shortSides = new int[] { 8, 12, 16 };
	private static final int[] longSides = new int[] { 18, 32, 26, 36, 48 };
	private static final int[][] gridDims = { { 8, 8 }, { 10, 10 }, { 12, 12 },
			{ 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 },
			{ 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 },
			{ 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 },
			{ 18, 18 }, { 20, 20 }, { 22, 22 }, { 6, 16 }, { 6, 14 }, { 10, 24 },
			{ 10, 16 }, { 14, 16 }, { 14, 22 } };

	private static final int[][] layerDims = { { 8, 8 }, { 10, 10 }, { 12, 12 },
			{ 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 },
			{ 28, 28 }, { 32, 32 }, { 36, 36 }, { 40, 40 }, { 44, 44 }, { 48, 48 },
			{ 56, 56 }, { 64, 64 }, { 72, 72 }, { 80, 80 }, { 88, 88 }, { 96, 96 },
			{ 108, 108 }, { 120, 120 }, { 132, 132 }, { 6, 16 }, { 6, 28 },
			{ 10, 24 }, { 10, 32 }, { 14, 32 }, { 14, 44 } };

	private static final int[] layerWordCounts = new int[] { 8, 12, 18, 24, 32,
			40, 50, 60, 72, 98, 128, 162, 200, 242, 288, 392, 512, 648, 800, 968,
			1152, 1458, 1800, 2178, 12, 21, 30, 40, 56, 77 };

	private static final int[] layerRowCounts = new int[] { 3, 5, 8, 12, 18, 22,
			30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136,
			175, 163, 156, 5, 10, 16, 22, 32, 49 };

	private static final int[] layerColumnCounts = new int[] { 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1,
			1, 1 };

	private static short[][][] cellLayers = new short[30][][];
	private int layerWidth;
	private int layerHeight;

	public int startCorner;
	public int[] parameters;
	public String resultText;
	public Rectangle bounds;

	public Boundary[][] blocks;
	private CyclicPointSet detection;
	private boolean compactMode;
	private boolean wideSide;

	private BitMatrix sourceImage;
	private BchDecoder errorCorrector;
	private int blackThreshold;

	private static int pairToLayer(int sideA, int sideB) {
		int order;

		if (sideA == sideB) {
			for (order = 0; order < layerSizes.length; order++)
				if (layerSizes[order] == sideA)
					return order;
		} else if (sideA == 8 && sideB == 18)
			return 24;
		else if (sideA == 8 && sideB == 32)
			return 25;
		else if (sideA == 12 && sideB == 26)
			return 26;
		else if (sideA == 12 && sideB == 36)
			return 27;
		else if (sideA == 16 && sideB == 36)
			return 28;
		else if (sideA == 16 && sideB == 48)
			return 29;

		return -1;
	}

	public final void release() {
		if (blocks != null) {
			for (int i = 0; i < blocks.length; i++)
				for (int y = 0; y < blocks[0].length; y++) {
					blocks[i][y].release();
					blocks[i][y] = null;
				}
		}

		blocks = null;
		detection = null;
		bounds = null;
		resultText = null;
		errorCorrector = null;
	}

	public AztecReader(CyclicPointSet detection, BitMatrix image, int threshold,
			boolean compact, Placeholder unused) {
		this.detection = detection;
		bounds = detection.getBounds();
		sourceImage = image;
		blackThreshold = threshold;
		compactMode = compact;

		PointDouble corner0 = new PointDouble(detection.xs[0], detection.ys[0]);
		PointDouble corner1 = new PointDouble(detection.xs[1], detection.ys[1]);
		PointDouble corner2 = new PointDouble(detection.xs[2], detection.ys[2]);
		double side1 = corner0.distanceTo(corner1);
		double side2 = corner1.distanceTo(corner2);

		wideSide = Math.max(side1, side2) / Math.min(side1, side2) > 1.3D;
	}

	public final boolean decode() {
		EnumerationIterator iterator;

		if (compactMode) {
			ResultList moves = new ResultList();

			int base = 0;
			int nextCorner = 1;
			int oppositeCorner = 3;
			int[] candidate = new int[4];

			for (int offset = 1; offset <= 3; offset++) {
				for (int side = 0; side < 4; side++) {
					boolean horizontal = Math.abs(detection.xs[base]
							- detection.xs[oppositeCorner]) > Math.abs(detection.ys[base]
							- detection.ys[oppositeCorner]);

					int stepX;
					int stepY;

					if (horizontal) {
						if (detection.xs[base] > detection.xs[oppositeCorner])
							stepX = -offset;
						else
							stepX = offset;

						stepY = 0;
					} else {
						stepX = 0;

						if (detection.ys[base] < detection.ys[oppositeCorner])
							stepY = offset;
						else
							stepY = -offset;
					}

					Point2 start = new Point2(detection.xs[base] + stepX,
							detection.ys[base] + stepY);
					Point2 end = new Point2(detection.xs[nextCorner] + stepX,
							detection.ys[nextCorner] + stepY);

					int runX = Math.abs(start.column - end.column);
					int runY = Math.abs(start.row - end.row);

					// sample the image along the line from start to end (Bresenham)
					boolean xMajor = runX > runY;
					int majorRun;
					int minorRun;

					if (xMajor) {
						majorRun = runX;
						minorRun = runY;
					} else {
						majorRun = runY;
						minorRun = runX;
					}

					int err = majorRun / 2;
					int[] samples = new int[xMajor ? runX + 1 : runY + 1];
					int currentX = start.column;
					int currentY = start.row;

					while (true) {
						int pixel = sourceImage.getPixel(currentX, currentY);
						samples[Math.abs(xMajor ? currentX - start.column
								: currentY - start.row)] = pixel;
						err -= minorRun;

						boolean minorStep = false;
						if (err < 0) {
							minorStep = true;
							err += majorRun;
						}

						if (xMajor) {
							if (currentX == end.column)
								break;
							currentX += end.column > start.column ? 1 : -1;
							if (minorStep)
								currentY += end.row > start.row ? 1 : -1;
						} else {
							if (currentY == end.row)
								break;
							currentY += end.row > start.row ? 1 : -1;
							if (minorStep)
								currentX += end.column > start.column ? 1 : -1;
						}
					}

					// moving average over a quarter of the samples serves as threshold
					int sum = 0;
					int half = samples.length / 8;
					int span = half * 2 + 1;
					int[] averages = new int[samples.length];
					int i;

					for (i = 0; i < span; i++)
						sum += samples[i];

					for (i = 0; i < half; i++)
						averages[i] = sum;

					int tail = samples.length - half - 1;
					int outIndex = 0;
					int inIndex = span;

					for (i = half; i < tail; i++) {
						averages[i] = sum;
						sum = sum - samples[outIndex++] + samples[inIndex++];
					}

					for (i = tail; i < samples.length; i++)
						averages[i] = sum;

					for (i = 0; i < samples.length; i++)
						averages[i] /= span;

					int falls = 0;
					int rises = 0;

					for (i = 1; i < samples.length; i++)
						if (samples[i - 1] > averages[i - 1]
								&& samples[i] <= averages[i])
							falls++;
						else if (samples[i - 1] <= averages[i - 1]
								&& samples[i] > averages[i])
							rises++;

					int measured = -1;

					if (falls >= 2 && rises >= 2) {
						int[] fallAt = new int[falls];
						int[] riseAt = new int[rises];

						falls = 0;
						rises = 0;

						for (i = 1; i < samples.length; i++)
							if (samples[i - 1] > averages[i - 1]
									&& samples[i] <= averages[i])
								fallAt[falls++] = i;
							else if (samples[i - 1] <= averages[i - 1]
									&& samples[i] > averages[i])
								riseAt[rises++] = i;

						int[] spacing = new int[falls - 1 + rises - 1];

						for (i = 0; i < falls - 1; i++)
							spacing[i] = (fallAt[i + 1] - fallAt[i]) * 100;

						for (i = 0; i < rises - 1; i++)
							spacing[i + falls - 1] = (riseAt[i + 1] - riseAt[i]) * 100;

						// drop outlying spacings until the average is stable
						while (true) {
							int total = 0;
							int count = 0;

							for (i = 0; i < spacing.length; i++)
								if (spacing[i] != -1) {
									total += spacing[i];
									count++;
								}

							if (count == 0)
								break;

							int avg = total / count;
							int outliers = 0;
							int tolerance = Math.max(200, avg / 4);

							for (i = 0; i < spacing.length; i++)
								if (spacing[i] != -1
										&& Math.abs(spacing[i] - avg) > tolerance) {
									spacing[i] = -1;
									outliers++;
								}

							if (outliers != 0)
								continue;

							int modules = samples.length * 100 / avg;
							if (samples.length * 100 % avg > avg * 3 / 4)
								modules++;

							modules <<= 1;
							if (!wideSide) {
								for (i = 0; i < layerSizes.length; i++) {
									if (modules == layerSizes[i]) {
										measured = modules;
										break;
									}
									if (modules < layerSizes[i])
										break;
								}
							} else if (modules == 8 || modules == 12
									|| modules == 16 || modules == 18
									|| modules == 26 || modules == 32
									|| modules == 36 || modules == 48) {
								measured = modules;
							}
							break;
						}
					}

					candidate[side] = measured;

					if (++base == 4)
						base -= 4;
					if (++nextCorner == 4)
						nextCorner -= 4;
					if (++oppositeCorner == 4)
						oppositeCorner -= 4;
				}

				if (!wideSide) {
					for (int side = 0; side < 4; side++) {
						int next = side == 3 ? 0 : side + 1;
						if (candidate[side] == candidate[next]
								&& candidate[side] != -1) {
							int corner = next + 2;
							if (corner > 3)
								corner -= 4;

							MoveScore move = new MoveScore(this,
									pairToLayer(candidate[side],
											candidate[next]), corner,
									null, compactMode);

							moves.add(move);
						}
					}
				} else {
					for (int side = 0; side < 4; side++) {
						int size = -1;
						int next = side == 3 ? 0 : side + 1;

						if (candidate[side] == 18 && candidate[next] == 8)
							size = 24;
						else if (candidate[side] == 32 && candidate[next] == 8)
							size = 25;
						else if (candidate[side] == 26 && candidate[next] == 12)
							size = 26;
						else if (candidate[side] == 36 && candidate[next] == 12)
							size = 27;
						else if (candidate[side] == 36 && candidate[next] == 16)
							size = 28;
						else if (candidate[side] == 48 && candidate[next] == 16)
							size = 29;

						if (size != -1) {
							int corner = next + 2;
							if (corner > 3)
								corner -= 4;

							MoveScore move = new MoveScore(this, size,
									corner, null, compactMode);

							moves.add(move);
						}
					}
				}

				if (!moves.isEmpty())
					break;
			}

			iterator = moves.iterator();
		} else {
			ResultList moves = new ResultList();

			int[][] alignments = new int[4][];
			int[] cells = new int[4];

			int currentOffset;

			if (!wideSide) {
				alignments[0] = sampleDensities(0, 1, layerSizes);
				alignments[1] = sampleDensities(1, 2, layerSizes);
				alignments[2] = sampleDensities(2, 3, layerSizes);
				alignments[3] = sampleDensities(3, 0, layerSizes);

				for (currentOffset = 0; currentOffset < alignments[0].length; currentOffset++) {
					for (int side = 0; side < 4; side++) {
						int p1 = side == 3 ? 0 : side + 1;
						int p2 = p1 == 3 ? 0 : p1 + 1;
						int p3 = p2 == 3 ? 0 : p2 + 1;

						cells[0] = alignments[side][currentOffset];
						cells[1] = alignments[p1][currentOffset];
						cells[2] = alignments[p2][currentOffset];
						cells[3] = alignments[p3][currentOffset];

						if ((Math.abs(cells[0]) < 400
								|| Math.abs(cells[1]) < 400)
								&& cells[2] > 800 && cells[3] > 800) {
							int corner = p1 + 2;
							if (corner > 3)
								corner -= 4;

							MoveScore move = new MoveScore(this,
									currentOffset, corner, cells, compactMode);

							moves.add(move);
						}
					}
				}
			} else {
				if (cornerDistance(0, 1) < cornerDistance(1, 2)) {
					currentOffset = 1;

					alignments[0] = sampleDensities(0, 1, shortSides);
					alignments[1] = sampleDensities(1, 2, longSides);
					alignments[2] = sampleDensities(2, 3, shortSides);
					alignments[3] = sampleDensities(3, 0, longSides);
				} else {
					currentOffset = 0;

					alignments[0] = sampleDensities(1, 2, shortSides);
					alignments[1] = sampleDensities(2, 3, longSides);
					alignments[2] = sampleDensities(3, 0, shortSides);
					alignments[3] = sampleDensities(0, 1, longSides);
				}

				cells[0] = alignments[0][0];
				cells[1] = alignments[3][0];
				cells[2] = alignments[2][0];
				cells[3] = alignments[1][0];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 24,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][0];
				cells[1] = alignments[1][0];
				cells[2] = alignments[0][0];
				cells[3] = alignments[3][0];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 24,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[0][0];
				cells[1] = alignments[3][1];
				cells[2] = alignments[2][0];
				cells[3] = alignments[1][1];
				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 25,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][0];
				cells[1] = alignments[1][1];
				cells[2] = alignments[0][0];
				cells[3] = alignments[3][1];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 25,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[0][1];
				cells[1] = alignments[3][2];
				cells[2] = alignments[2][1];
				cells[3] = alignments[1][2];
				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 26,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][1];
				cells[1] = alignments[1][2];
				cells[2] = alignments[0][1];
				cells[3] = alignments[3][2];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 26,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[0][1];
				cells[1] = alignments[3][3];
				cells[2] = alignments[2][1];
				cells[3] = alignments[1][3];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 27,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][1];
				cells[1] = alignments[1][3];
				cells[2] = alignments[0][1];
				cells[3] = alignments[3][3];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 27,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[0][2];
				cells[1] = alignments[3][3];
				cells[2] = alignments[2][2];
				cells[3] = alignments[1][3];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 28,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][2];
				cells[1] = alignments[1][3];
				cells[2] = alignments[0][2];
				cells[3] = alignments[3][3];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 28,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[0][2];
				cells[1] = alignments[3][4];
				cells[2] = alignments[2][2];
				cells[3] = alignments[1][4];
				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 29,
							3 - currentOffset, cells, compactMode);

					moves.add(move);
				}

				cells[0] = alignments[2][2];
				cells[1] = alignments[1][4];
				cells[2] = alignments[0][2];
				cells[3] = alignments[3][4];

				if (Math.abs(cells[0]) < 300 && Math.abs(cells[1]) < 300
						&& cells[2] > 700 && cells[3] > 700) {
					MoveScore move = new MoveScore(this, 29,
							1 - currentOffset, cells, compactMode);

					moves.add(move);
				}
			}

			iterator = moves.iterator();
		}
		while (iterator.hasNext()) {
			MoveScore move = (MoveScore) iterator.next();

			startCorner = MoveScore.getCorner(move);

			int x;
			int y;

			if (MoveScore.getSizeIndex(move) < 9) {
				y = 1;
				x = 1;
			} else if (MoveScore.getSizeIndex(move) < 15) {
				y = 2;
				x = 2;
			} else if (MoveScore.getSizeIndex(move) < 21) {
				y = 4;
				x = 4;
			} else if (MoveScore.getSizeIndex(move) < 24) {
				y = 6;
				x = 6;
			} else {
				x = 2;
				y = 1;
				if (MoveScore.getSizeIndex(move) == 24
						|| MoveScore.getSizeIndex(move) == 26)
					x = 1;
			}
			int shortSide;
			int longSide;
			switch (MoveScore.getSizeIndex(move)) {
			case 24:
				shortSide = 8;
				longSide = 18;
				break;

			case 25:
				shortSide = 8;
				longSide = 32;
				break;

			case 26:
				shortSide = 12;
				longSide = 26;
				break;

			case 27:
				shortSide = 12;
				longSide = 36;
				break;

			case 28:
				shortSide = 16;
				longSide = 36;
				break;

			case 29:
				shortSide = 16;
				longSide = 48;
				break;
			default:
				longSide = shortSide = layerSizes[MoveScore.getSizeIndex(move)];
				break;
			}
			double[] xPoint = new double[4];
			double[] yPoint = new double[4];
			for (int i = 0; i < 4; i++) {
				int corner = MoveScore.getCorner(move) + i;
				if (corner > 3)
					corner -= 4;

				xPoint[i] = detection.xs[corner];
				yPoint[i] = detection.ys[corner];
			}
			double dx = (xPoint[3] - xPoint[0]) / (longSide * 2)
					- (xPoint[3] - xPoint[2])
					/ (shortSide * 2);

			double dy = (yPoint[1] - yPoint[0]) / (shortSide * 2)
					- (yPoint[1] - yPoint[2])
					/ (longSide * 2);

			Boundary[][] newBoundary = new Boundary[x][];

			for (int i = 0; i < newBoundary.length; i++)
				newBoundary[i] = new Boundary[y];

			Point gridSize = new Point(x, y);
			PointDouble[][] p = new PointDouble[x + 1][];

			for (int i = 0; i < x + 1; i++)
				p[i] = new PointDouble[y + 1];

			// grid points are the intersections of lines between opposite sides
			for (int i = 0; i <= y; i++) {
				double topX = xPoint[0] + (xPoint[1] - xPoint[0]) * i
						/ y;
				double topY = yPoint[0] + (yPoint[1] - yPoint[0]) * i
						/ y;
				double bottomX = xPoint[3] + (xPoint[2] - xPoint[3])
						* i / y;
				double bottomY = yPoint[3] + (yPoint[2] - yPoint[3])
						* i / y;

				for (int run = 0; run <= x; run++) {
					double leftX = xPoint[0] + (xPoint[3] - xPoint[0])
							* run / x;

					double leftY = yPoint[0] + (yPoint[3] - yPoint[0])
							* run / x;

					double rightX = xPoint[1] + (xPoint[2] - xPoint[1])
							* run / x;

					double rightY = yPoint[1] + (yPoint[2] - yPoint[1])
							* run / x;

					PointDouble[] newList = p[run];
					newList[i] = new PointDouble(
							((bottomX - topX) * (leftX * rightY - rightX * leftY) - (rightX - leftX)
									* (topX * bottomY - bottomX * topY))
									/ ((topX - bottomX) * (leftY - rightY) - (topY - bottomY)
											* (leftX - rightX)),
							((leftY - rightY) * (topX * bottomY - bottomX * topY) - (topY - bottomY)
									* (leftX * rightY - rightX * leftY))
									/ ((topX - bottomX) * (leftY - rightY) - (topY - bottomY)
											* (leftX - rightX)));

					p[run][i].x += dx;
					p[run][i].y += dy;
				}
			}

			for (int i = 0; i < y; i++)
				for (int run = 0; run < x; run++) {
					PointDouble[] corners = new PointDouble[] {
							p[run][i], p[run][i + 1],
							p[run + 1][i + 1], p[run + 1][i] };

					newBoundary[run][i] = new Boundary(this, sourceImage,
							blackThreshold, corners, gridSize, run, i);
				}

			blocks = newBoundary;

			newBoundary = blocks;
			int sizeIndex = MoveScore.getSizeIndex(move);

			int blockWidth = gridDims[sizeIndex][1];
			int blockHeight = gridDims[sizeIndex][0];
			int cellSize = (int) Math.max(Math.abs(newBoundary[0][0].points[0].x
					- newBoundary[0][0].points[1].x), Math.abs(newBoundary[0][0].points[0].y
					- newBoundary[0][0].points[1].y))
					/ blockWidth;

			int col;

			for (int row = 0; row < newBoundary.length; row++)
				for (col = 0; col < newBoundary[row].length; col++) {
					Boundary thisBlock = newBoundary[row][col];
					thisBlock.refine(blockWidth, blockHeight, cellSize);

					// share refined corners with the neighbouring blocks
					if (col < newBoundary[0].length - 1
							&& row < newBoundary.length - 1) {
						newBoundary[row + 1][col + 1].points[0].x = thisBlock.points[2].x;
						newBoundary[row + 1][col + 1].points[0].y = thisBlock.points[2].y;

						if (row == 0) {
							newBoundary[0][col + 1].points[0].x = thisBlock.points[1].x;
							newBoundary[0][col + 1].points[0].y = thisBlock.points[1].y;
						}

						if (col == 0) {
							newBoundary[row + 1][0].points[0].x = thisBlock.points[3].x;
							newBoundary[row + 1][0].points[0].y = thisBlock.points[3].y;
						}

					}
					if (col < newBoundary[0].length - 1) {
						newBoundary[row][col + 1].points[3].x = thisBlock.points[2].x;
						newBoundary[row][col + 1].points[3].y = thisBlock.points[2].y;
					}
					if (row < newBoundary.length - 1) {
						newBoundary[row + 1][col].points[1].x = thisBlock.points[2].x;
						newBoundary[row + 1][col].points[1].y = thisBlock.points[2].y;
					}
				}

			layerWidth = layerDims[sizeIndex][1];
			layerHeight = layerDims[sizeIndex][0];

			for (int row = 0; row < newBoundary.length; row++)
				for (col = 0; col < newBoundary[0].length; col++) {
					Boundary thisBlock = newBoundary[row][col];

					if (compactMode) {
						thisBlock.buildMask(blockWidth, blockHeight);
					} else {
						thisBlock.traceSeam(true, blockWidth, blockHeight);
						thisBlock.traceSeam(false, blockWidth, blockHeight);
					}
				}

			layerWidth = layerDims[sizeIndex][1];
			layerHeight = layerDims[sizeIndex][0];

			if (cellLayers[sizeIndex] == null) {
				cellLayers[sizeIndex] = new short[layerHeight][];

				for (int row = 0; row < layerHeight; row++)
					cellLayers[sizeIndex][row] = new short[layerWidth];

				short sectionId = 1;

				short thisSectionId;

				// walk the symbol diagonally and assign each word its eight cells
				int row = 4;
				col = 0;

				while (true) {
					if (row == layerHeight && col == 0) {
						thisSectionId = sectionId++;

						setCell(sizeIndex, layerHeight - 1, 0, thisSectionId,
								1);

						setCell(sizeIndex, layerHeight - 1, 1, thisSectionId,
								2);

						setCell(sizeIndex, layerHeight - 1, 2, thisSectionId,
								3);

						setCell(sizeIndex, 0, layerWidth - 2, thisSectionId,
								4);

						setCell(sizeIndex, 0, layerWidth - 1, thisSectionId,
								5);

						setCell(sizeIndex, 1, layerWidth - 1, thisSectionId,
								6);

						setCell(sizeIndex, 2, layerWidth - 1, thisSectionId,
								7);

						setCell(sizeIndex, 3, layerWidth - 1, thisSectionId,
								8);
					}

					if (row == layerHeight - 2 && col == 0
							&& layerWidth % 4 != 0) {
						thisSectionId = sectionId++;

						setCell(sizeIndex, layerHeight - 3, 0, thisSectionId,
								1);

						setCell(sizeIndex, layerHeight - 2, 0, thisSectionId,
								2);

						setCell(sizeIndex, layerHeight - 1, 0, thisSectionId,
								3);

						setCell(sizeIndex, 0, layerWidth - 4, thisSectionId,
								4);

						setCell(sizeIndex, 0, layerWidth - 3, thisSectionId,
								5);

						setCell(sizeIndex, 0, layerWidth - 2, thisSectionId,
								6);

						setCell(sizeIndex, 0, layerWidth - 1, thisSectionId,
								7);

						setCell(sizeIndex, 1, layerWidth - 1, thisSectionId,
								8);
					}

					if (row == layerHeight - 2 && col == 0
							&& layerWidth % 8 == 4) {
						thisSectionId = sectionId++;

						setCell(sizeIndex, layerHeight - 3, 0, thisSectionId,
								1);

						setCell(sizeIndex, layerHeight - 2, 0, thisSectionId,
								2);

						setCell(sizeIndex, layerHeight - 1, 0, thisSectionId,
								3);

						setCell(sizeIndex, 0, layerWidth - 2, thisSectionId,
								4);

						setCell(sizeIndex, 0, layerWidth - 1, thisSectionId,
								5);

						setCell(sizeIndex, 1, layerWidth - 1, thisSectionId,
								6);

						setCell(sizeIndex, 2, layerWidth - 1, thisSectionId,
								7);

						setCell(sizeIndex, 3, layerWidth - 1, thisSectionId,
								8);
					}

					if (row == layerHeight + 4 && col == 2
							&& layerWidth % 8 == 0) {
						thisSectionId = sectionId++;

						setCell(sizeIndex, layerHeight - 1, 0, thisSectionId,
								1);

						setCell(sizeIndex, layerHeight - 1, layerWidth - 1,
								thisSectionId, 2);

						setCell(sizeIndex, 0, layerWidth - 3, thisSectionId,
								3);

						setCell(sizeIndex, 0, layerWidth - 2, thisSectionId,
								4);

						setCell(sizeIndex, 0, layerWidth - 1, thisSectionId,
								5);

						setCell(sizeIndex, 1, layerWidth - 3, thisSectionId,
								6);

						setCell(sizeIndex, 1, layerWidth - 2, thisSectionId,
								7);

						setCell(sizeIndex, 1, layerWidth - 1, thisSectionId,
								8);
					}

					do {
						if (row < layerHeight && col >= 0
								&& cellLayers[sizeIndex][row][col] == 0) {
							thisSectionId = sectionId++;

							markNeighbours(sizeIndex, row, col, thisSectionId);
						}

						row -= 2;
						col += 2;
					} while (row >= 0 && col < layerWidth);
					row += 1;
					col += 3;
					do {
						if (row >= 0 && col < layerWidth
								&& cellLayers[sizeIndex][row][col] == 0) {
							thisSectionId = sectionId++;

							markNeighbours(sizeIndex, row, col, thisSectionId);
						}

						row += 2;
						col -= 2;
					} while (row < layerHeight && col >= 0);
					row += 3;
					col += 1;

					if (row >= layerHeight && col >= layerWidth) {
						if (cellLayers[sizeIndex][layerHeight - 1][layerWidth - 1] == 0) {
							cellLayers[sizeIndex][layerHeight - 2][layerWidth - 2] = 1;

							cellLayers[sizeIndex][layerHeight - 1][layerWidth - 1] = 1;
						}

						break;
					}
				}

			}

			if (errorCorrector == null)
				errorCorrector = new BchDecoder(5);

			int[] rawBits = readLayerWords(sizeIndex, blockWidth,
					blockHeight, false);

			int bitTotal = 0;
			for (int i = 0; i < rawBits.length; i++)
				bitTotal += rawBits[i];

			boolean isInvalid = false;
			if (bitTotal != 0) {

				if (errorCorrector.decode(rawBits, sizeIndex) < 0) {

					if (compactMode)
						isInvalid = true;
					else {

						rawBits = readLayerWords(sizeIndex, blockWidth,
								blockHeight, true);

						if (errorCorrector.decode(rawBits, sizeIndex) < 0)
							isInvalid = true;
					}
				}
			} else
				isInvalid = true;

			if (isInvalid)
				continue;

			int[] finalBits = rawBits;

			// 0 ASCII, 1 C40, 2 Text, 3 X12, 4 EDIFACT, 5 Base 256
			int mode = 0;
			int shiftSet = -1;
			int upperShift = 0;
			int macro = 0;
			StringBuffer incomingData = new StringBuffer();

			int wordCount = layerRowCounts[sizeIndex] * layerColumnCounts[sizeIndex];

			if (sizeIndex == 23)
				wordCount -= 2;

			for (int i = 0; i < wordCount; i++) {
				int word = valueAt(i, finalBits);

				if (mode != 0 && (mode != 1 || i != wordCount - 1)
						&& (mode != 2 || i != wordCount - 1)
						&& (mode != 3 || i != wordCount - 1)
						&& (mode != 4 || i < wordCount - 2)) {
					if (mode != 1 && mode != 2) {
						if (mode == 3) {
							if (word != 254) {
								i++;
								int run = (word << 8) + valueAt(i, finalBits) - 1;
								int c1 = run / (40 * 40);
								run -= c1 * 40 * 40;
								int c2 = run / 40;
								int c3 = run % 40;

								if (c1 == 0)
									incomingData.append('\r');
								else if (c1 == 1)
									incomingData.append('*');
								else if (c1 == 2)
									incomingData.append('>');
								else if (c1 == 3)
									incomingData.append(' ');
								else if (c1 <= 13)
									incomingData.append((char) (48 + c1 - 4));
								else
									incomingData.append((char) (65 + c1 - 14));

								if (c2 == 0)
									incomingData.append('\r');
								else if (c2 == 1)
									incomingData.append('*');
								else if (c2 == 2)
									incomingData.append('>');
								else if (c2 == 3)
									incomingData.append(' ');
								else if (c2 <= 13)
									incomingData.append((char) (48 + c2 - 4));
								else
									incomingData.append((char) (65 + c2 - 14));

								if (c3 == 0)
									incomingData.append('\r');
								else if (c3 == 1)
									incomingData.append('*');
								else if (c3 == 2)
									incomingData.append('>');
								else if (c3 == 3)
									incomingData.append(' ');
								else if (c3 <= 13)
									incomingData.append((char) (48 + c3 - 4));
								else
									incomingData.append((char) (65 + c3 - 14));
								continue;
							}
						} else if (mode == 4) {
							// four 6-bit values in three words; 31 unlatches
							int code = word >>> 2;
							if (code != 31) {
								incomingData.append(code > 31 ? (char) code : (char) (code + 64));
								i++;
								int nextcode = valueAt(i, finalBits);
								code = ((word & 3) << 4) + (nextcode >>> 4);
								if (code != 31) {
									incomingData.append(code > 31 ? (char) code : (char) (code + 64));
									i++;
									int lastcode = valueAt(i, finalBits);
									code = ((nextcode & 0xF) << 2) + (lastcode >>> 6);
									if (code != 31) {
										incomingData.append(code > 31 ? (char) code : (char) (code + 64));
										code = lastcode & 0x3F;
										if (code != 31) {
											incomingData.append(code > 31 ? (char) code : (char) (code + 64));
											continue;
										}
									}
								}
							}
						} else {
							if (mode != 5)
								continue;

							// Base 256 words are randomized by their position
							int run = word - (149 * (i + 1) % 255 + 1);
							if (run < 0)
								run += 256;
							if (run == 0) {
								run = wordCount - i - 1;
							} else if (run >= 250) {
								i++;
								int second = valueAt(i, finalBits) - (149 * (i + 1) % 255 + 1);
								if (second < 0)
									second += 256;
								run = (run - 249) * 250 + second;
							}

							for (int tc = 0; tc < run; tc++) {
								i++;
								int c = valueAt(i, finalBits) - (149 * (i + 1) % 255 + 1);
								if (c < 0)
									c += 256;
								incomingData.append((char) c);
							}
						}
					} else {
						int superShift;
						int shift3Base;
						if (mode == 1) {
							superShift = 65;
							shift3Base = 97;
						} else {
							superShift = 97;
							shift3Base = 65;
						}
						if (word != 254) {
							// three values in two words
							i++;
							int run = (word << 8) + valueAt(i, finalBits) - 1;

							int[] temp = new int[3];
							temp[2] = run % 40;
							run /= 40;
							temp[1] = run % 40;
							temp[0] = run / 40;

							for (int j = 0; j < 3; j++) {
								int value = temp[j];
								if (shiftSet == -1) {
									if (value <= 2)
										shiftSet = value;
									else if (value == 3) {
										incomingData.append((char) (upperShift + 32));
										upperShift = 0;
									} else if (value >= 4 && value <= 13) {
										incomingData.append((char) (value + 48 - 4 + upperShift));
										upperShift = 0;
									} else {
										incomingData.append((char) (superShift + value - 14 + upperShift));
										upperShift = 0;
									}
								} else {
									if (shiftSet == 0) {
										incomingData.append((char) (value + upperShift));
									} else {
										if (shiftSet == 1) {
											if (value <= 14) {
												incomingData.append((char) (value + 33 + upperShift));
												upperShift = 0;
											} else if (value <= 21) {
												incomingData.append((char) (value + 43 + upperShift));
												upperShift = 0;
											} else if (value <= 26) {
												incomingData.append((char) (value + 69 + upperShift));
												upperShift = 0;
											} else if (value == 27) {
												incomingData.append('\u00e8');
												upperShift = 0;
											} else if (value == 30) {
												upperShift = 128;
											}
											shiftSet = -1;
											continue;
										}
										if (shiftSet != 2)
											continue;
										if (value == 0)
											incomingData.append((char) (upperShift + 96));
										else if (value <= 26)
											incomingData.append((char) (shift3Base + value - 1 + upperShift));
										else
											incomingData.append((char) (value + 96 + upperShift));
									}
									shiftSet = -1;
									upperShift = 0;
								}
							}
							continue;
						}
					}
					mode = 0;
				} else if (word > 0 && word <= 128) {
					incomingData.append((char) (word - 1));
				} else {
					if (word == 129)
						break;
					if (word >= 130 && word <= 229) {
						int digits = word - 130;
						incomingData.append((char) (48 + digits / 10));
						incomingData.append((char) (48 + digits % 10));
					} else if (word == 230) {
						mode = 1;
						shiftSet = -1;
					} else if (word == 231)
						mode = 5;
					else if (word == 232)
						incomingData.append((char) word);
					else if (word == 233) {
						parameters = new int[3];

						i++;
						int run = valueAt(i, finalBits);

						parameters[0] = ((run & 0xf0) >> 4) + 1;
						parameters[1] = 17 - (run & 0xf);

						i++;
						run = valueAt(i, finalBits) * 254;

						i++;
						parameters[2] = run + valueAt(i, finalBits);
					} else if (word == 234)
						incomingData.append((char) word);
					else if (word == 235) {
						i++;
						incomingData.append((char) (valueAt(i, finalBits) + 127));
					} else if (word == 236) {
						if (i == 0) {
							incomingData.append("[)>\u001E05\u001D");
							macro = 5;
						}
					} else if (word == 237) {
						if (i == 0) {
							incomingData.append("[)>\u001E06\u001D");
							macro = 6;
						}
					} else if (word == 238)
						mode = 3;
					else if (word == 239) {
						mode = 2;
						shiftSet = -1;
					} else if (word == 240)
						mode = 4;
					else if (word == 241) {
						incomingData.append((char) word);
						i++;
						int nc = valueAt(i, finalBits);
						incomingData.append((char) nc);
						if (nc >= 128) {
							i++;
							incomingData.append((char) valueAt(i, finalBits));
							if (nc >= 192) {
								i++;
								incomingData.append((char) valueAt(i, finalBits));
							}
						}
					}
				}
			}
			if (macro != 0)
				incomingData.append("\u001E\u0004");

			resultText = new String(incomingData);

			return true;
		}

		return false;
	}

	private int[] readLayerWords(int layerIndex, int blockWidth,
			int blockHeight, boolean inverse) {
		int[] words = new int[layerWordCounts[layerIndex]];

		for (int row = 0; row < layerHeight; row++)
			for (int col = 0; col < layerWidth; col++) {
				short sect = cellLayers[layerIndex][layerHeight - row - 1][col];

				if (sect != 0 && sect != 1) {
					int wordNumber = sect / 10;
					int wordOffset = sect % 10;

					if (blocks[col / blockWidth][row / blockHeight].isInk(
							row % blockHeight, col % blockWidth, blockWidth,
							blockHeight, inverse) == 1)
						words[wordNumber - 1] |= 256 >>> wordOffset;
				}
			}

		return words;
	}

	private static int valueAt(int index, int[] words) {
		return words[index];
	}

	private void setCell(int layerIndex, int row, int col, int sectionID,
			int cellInSection) {
		if (row < 0) {
			row += layerHeight;
			col += 4 - (layerHeight + 4) % 8;
		}

		if (col < 0) {
			col += layerWidth;
			row += 4 - (layerWidth + 4) % 8;
		}

		cellLayers[layerIndex][row][col] = (short) (sectionID * 10 + cellInSection);
	}

	private void markNeighbours(int layer, int row, int col, int sector) {
		setCell(layer, row - 2, col - 2, sector, 1);
		setCell(layer, row - 2, col - 1, sector, 2);
		setCell(layer, row - 1, col - 2, sector, 3);
		setCell(layer, row - 1, col - 1, sector, 4);
		setCell(layer, row - 1, col, sector, 5);
		setCell(layer, row, col - 2, sector, 6);
		setCell(layer, row, col - 1, sector, 7);
		setCell(layer, row, col, sector, 8);
	}

	private int[] sampleDensities(int cornerA, int cornerB, int[] layers) {
		int[] results = new int[layers.length];

		int cornerC = cornerA + 2;
		if (cornerC > 3)
			cornerC -= 4;

		int cornerD = cornerB + 2;
		if (cornerD > 3)
			cornerD -= 4;

		int sideLength = cornerDistance(cornerA, cornerB);

		int sideStep1X;
		int sideStep2X;
		int sideStep1Y;
		int sideStep2Y;
		int dx;
		int dy;

		if (!wideSide) {
			sideStep1X = (detection.xs[cornerC] - detection.xs[cornerA]) / 2;

			sideStep1Y = (detection.ys[cornerC] - detection.ys[cornerA]) / 2;

			sideStep2X = (detection.xs[cornerD] - detection.xs[cornerB]) / 2;

			sideStep2Y = (detection.ys[cornerD] - detection.ys[cornerB]) / 2;
		} else {
			dx = (detection.xs[cornerA] - detection.xs[cornerB]) / 2;

			dy = (detection.ys[cornerA] - detection.ys[cornerB]) / 2;

			sideStep1X = -dx + dy;
			sideStep1Y = -dx - dy;
			sideStep2X = dx + dy;
			sideStep2Y = -dx + dy;
		}

		for (int i = 0; i < layers.length; i++) {

			if (sideLength < layers[i] << 1)
				break;

			int ax = detection.xs[cornerA] + sideStep1X
					/ layers[i];

			int ay = detection.ys[cornerA] + sideStep1Y
					/ layers[i];

			int bx = detection.xs[cornerB] + sideStep2X
					/ layers[i];

			int by = detection.ys[cornerB] + sideStep2Y
					/ layers[i];

			// counts neighbouring samples of equal colour
			int n = 0;
			boolean wasBlack = true;

			for (int j = 0; j < layers[i]; j++) {
				dx = (ax * (layers[i] - 1 - j) + j
						* bx)
						/ (layers[i] - 1)
						- bounds.x;

				if (dx < 0 || dx >= bounds.width)
					continue;

				dy = (ay * (layers[i] - 1 - j) + j
						* by)
						/ (layers[i] - 1)
						- bounds.y;

				if (dy < 0 || dy >= bounds.height)
					continue;

				boolean thisBlack = sourceImage.getPixel(bounds.x + dx, bounds.y
						+ dy) < blackThreshold;

				if (thisBlack == wasBlack && j > 0)
					n++;

				wasBlack = thisBlack;
			}

			results[i] = n * 1000 / (layers[i] - 1);
		}

		return results;
	}

	private int cornerDistance(int cornerA, int cornerB) {
		int cornerB2 = cornerB;

		if (cornerB < 0)
			cornerB2 += 4;
		else if (cornerB > 3)
			cornerB2 -= 4;

		int dx = detection.xs[cornerA] - detection.xs[cornerB2];

		int dy = detection.ys[cornerA] - detection.ys[cornerB2];

		return (int) Math.sqrt(dx * dx + dy * dy);
	}
}
