package nl.ixvodex.fews.pi;

/**
 * File names of the grids of a map stack.
 */
public final class PiMapStackUtils {

    /**
     * No instances; the class only holds static helpers.
     */
    private PiMapStackUtils() {
    }

    /**
     * Fills the '?' characters of the pattern, read as one number across the dot, with index + 1
     * zero-padded: "rain????.???" with index 0 gives "rain0000.001", with index 11 "rain0000.012".
     *
     * @param pattern file name with '?' characters
     * @param index   content time position of the grid
     * @param count   number of times, must fit in the '?' characters
     */
    public static String replacePattern(String pattern, int index, int count) {
        // All '?' characters count, wherever they sit. The dot and other characters in between are
        // skipped, so "rain????.???" has 7 digits.
        int digitCount = 0;
        for (int i = 0, n = pattern.length(); i < n; i++) {
            if (pattern.charAt(i) == '?') digitCount++;
        }
        // Only count is checked, so index must stay below count. Example: count 1000 needs 4 '?'
        // characters. A pattern without '?' is always refused.
        if (Integer.toString(count).length() > digitCount)
            throw new IllegalArgumentException("Number of times " + count + " does not fit in pattern " + pattern);

        String number = Integer.toString(index + 1);
        char[] chars = pattern.toCharArray();
        // The last digit goes to the last '?'; the '?' characters left over become zeros.
        int j = number.length() - 1;
        for (int i = chars.length - 1; i >= 0; i--) {
            if (chars[i] != '?') continue;
            chars[i] = j >= 0 ? number.charAt(j--) : '0';
        }
        return new String(chars);
    }
}
