package sellatix.util;

public class ComparisonUtil {
	private ComparisonUtil() {}

	/** @return -1, 0 or 1 as a is less than, equal to or greater than b */
	public static int compare(int a, int b) {
		// Compares instead of subtracting, so far-apart values cannot overflow.
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}
