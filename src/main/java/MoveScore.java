public final class MoveScore
{
	private int row;
	private int col;
	private int score;

	/**
	 * After the phase ends, cells nearer the origin score higher. Otherwise higher counts at
	 * indices 2 and 3 and lower at 0 and 1 score higher.
	 */
	private MoveScore(int row, int col, int[] stateCounts, boolean phaseEnded)
	{
		this.row = row;
		this.col = col;
		if (phaseEnded)
			score = (100 - row - col);
		else
			score = (stateCounts[2] + stateCounts[3] + (1000 - stateCounts[0]) + (1000 - stateCounts[1]));
		// Appends row as a tie-break. For example, score 7 at row 3 becomes 703.
		score = (score * 100 + row);
	}

	public static int getCol(MoveScore score)
	{
		return score.col;
	}

	public static int getRow(MoveScore score)
	{
		return score.row;
	}

	public MoveScore(AztecReader search, int row, int col, int[] stateCounts, boolean phaseEnded)
	{
		this(row, col, stateCounts, phaseEnded);
	}
}
