/*
 * Supplies a flat array of alternating display name and file name entries, with the pairs listed
 * in reverse of the order they are written in, so the last pair ("From file..." with a null file)
 * comes first.
 */
package brivatro.firmwares;

public class Firmwares {
    public static Object[] getFirmwares() {
        String[] original = {
            "TOAD4+ 2.0.0-4",
            "TOAD4+ 2.0.0-4.hex",
            "TOAD4+ 2.0.1-4",
            "TOAD4+ 2.0.1-4.hex",
            "TOAD4+ 2.0.2-4",
            "TOAD4+ 2.0.2-4.hex",
            "TOAD4+ 2.0.3-4",
            "TOAD4+ 2.0.3-4.hex",
            "TOAD4+ 2.0.4-4",
            "TOAD4+ 2.0.4-4.hex",
            "TOAD4+ 2.0.5-4",
            "TOAD4+ 2.0.5-4.hex",
            "TOAD4+ 2.0.7-4",
            "TOAD4+ 2.0.7-4.hex",
            "TOAD4+ 2.0.8-4",
            "TOAD4+ 2.0.8-4.hex",
            "TOAD4+ 2.0.9-4",
            "TOAD4+ 2.0.9-4.hex",
            "TOAD4+ 2.0.10-4",
            "TOAD4+ 2.0.10-4.hex",
            "TOAD5  2.0.10-5",
            "TOAD5 2.0.10-5.hex",
            "TOAD5  2.0.11-5",
            "TOAD5 2.0.11-5.hex",

            "From file...",
            null
        };

        // reverse the order of the name/file pairs
        String[] reverse = new String[original.length];
        // Copies pair by pair from the end, keeping name before file: with 26 entries, i=0 takes
        // entries 24 and 25, i=2 takes 22 and 23; the array length must be even or the indexing
        // runs past the ends.
        for (int i = 0; i < original.length; i += 2) {
            reverse[i] = original[original.length - i - 2];
            reverse[i + 1] = original[original.length - i - 1];
        }

        return reverse;
    }
}
