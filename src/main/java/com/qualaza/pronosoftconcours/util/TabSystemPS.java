package com.qualaza.pronosoftconcours.util;

import java.util.ArrayList;

/**
 * Combination tables of the sports-betting systems. For a ticket of n matches (3 to 6), the
 * system of row i plays every combination of i + 2 of the n matches.
 */
public class TabSystemPS {

    private static int[][][][] systemArrays;

    /**
     * Indexed by row, then n - 3, then combination, then match: a 1 marks a match included in the
     * combination. For n = 4, row 0 holds the C(4, 2) = 6 pairs, the first being {1, 1, 0, 0}.
     * Rows past n - 3 are empty. The table is built once and shared.
     */
    public static int[][][][] getSystemArrays() {
        if (systemArrays == null) {
            int[][][][] arrays = new int[4][4][][];
            for (int i = 0; i < 4; i++) {
                for (int n = 3; n < 7; n++) {
                    ArrayList<int[]> combos = new ArrayList<int[]>();
                    if (i <= n - 3) {
                        addCombinations(combos, new int[n], 0, i + 2);
                    }
                    arrays[i][n - 3] = combos.toArray(new int[combos.size()][]);
                }
            }
            systemArrays = arrays;
        }
        return systemArrays;
    }

    /**
     * Adds every way to mark left more matches from index start on, in lexicographic order.
     */
    private static void addCombinations(ArrayList<int[]> combos, int[] current, int start, int left) {
        if (left == 0) {
            combos.add(current.clone());
            return;
        }
        for (int j = start; j <= current.length - left; j++) {
            current[j] = 1;
            addCombinations(combos, current, j + 1, left - 1);
            current[j] = 0;
        }
    }
}
