/*
 * Computes the distance row by row, keeping just two rows of b.length() + 1 cells, so memory grows
 * only with the second text.
 */
package torsara.com.torsara.common.utils;

/**
 * Edit distance: the fewest single-character insertions, deletions and substitutions that turn
 * one text into the other.
 */
public class LevenshteinDistance {

    public static int compute(CharSequence a, CharSequence b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // Takes the cheapest of match or substitution, deleting a's character
                // (previous[j]) or inserting b's (current[j - 1]).
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // After the last swap the final row sits in previous; for an empty a this is the first
        // row, giving b.length().
        return previous[b.length()];
    }
}
