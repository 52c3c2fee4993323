package brirovel.sakuracal;

/**
 * A day of the Chinese lunisolar calendar, as LunarLite.transform gives it.
 */
public class LunarDate {
	/** Day of the lunar month, 1 to 30. */
	public int ld;
	/** Lunar month, 1 to 12. */
	public int lm;
	/** Not 0 in a leap month. */
	public int leap;
	/** The year's earthly branch, 0 (rat) to 11, indexing SakuraCal.animal. */
	public int ydin;
}
