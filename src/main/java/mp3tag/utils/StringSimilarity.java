package mp3tag.utils;

/**
 * Similarity of two texts from their edit (Levenshtein) distance, ignoring case.
 */
public final class StringSimilarity {

    /**
     * @return 0..1: 1 for texts equal ignoring case (a null text counts as empty), else
     * (length of the longer - edit distance) / length of the longer
     */
    public static double similarity(String a, String b) {
        String longer = a == null ? "" : a.toLowerCase();
        String shorter = b == null ? "" : b.toLowerCase();
        if (longer.length() < shorter.length()) {
            String swap = longer;
            longer = shorter;
            shorter = swap;
        }
        if (longer.isEmpty()) {
            return 1.0;
        }
        return (longer.length() - levenshtein(longer, shorter)) / (double) longer.length();
    }

    private static int levenshtein(String s, String t) {
        int[] costs = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            int diagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int above = costs[j];
                costs[j] = Math.min(Math.min(costs[j] + 1, costs[j - 1] + 1), diagonal + (s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return costs[t.length()];
    }
}
