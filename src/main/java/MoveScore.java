public final class MoveScore
{
	private int sizeIndex;
	private int corner;
	private int score;

	/**
	 * In compact mode, lower size indexes and corners score higher. Otherwise higher densities at
	 * indices 2 and 3 and lower at 0 and 1 score higher.
	 */
	private MoveScore(int sizeIndex, int corner, int[] densities, boolean compact)
	{
		this.sizeIndex = sizeIndex;
		this.corner = corner;
		if (compact)
			score = (100 - sizeIndex - corner);
		else
			score = (densities[2] + densities[3] + (1000 - densities[0]) + (1000 - densities[1]));
		// Appends sizeIndex as a tie-break. For example, score 7 at size index 3 becomes 703.
		score = (score * 100 + sizeIndex);
	}

	public static int getCorner(MoveScore score)
	{
		return score.corner;
	}

	public static int getSizeIndex(MoveScore score)
	{
		return score.sizeIndex;
	}

	public MoveScore(AztecReader reader, int sizeIndex, int corner, int[] densities, boolean compact)
	{
		this(sizeIndex, corner, densities, compact);
	}
}
