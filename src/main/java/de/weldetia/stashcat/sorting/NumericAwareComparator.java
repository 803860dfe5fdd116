package de.weldetia.stashcat.sorting;

import java.util.Comparator;

/**
 * Compares strings section by section, ordering numeric sections by their
 * value so that "A1" is less than "A35". Objects that are not both strings
 * compare as equal.
 */
public class NumericAwareComparator implements Comparator {
    /**
     * Read a section of a string that is all numeric or all non-numeric and
     * return the string from startIndex to the end of that section.
     *
     * @param pString     The string to read from.
     * @param pLength     Precached length of the string (speed).
     * @param pStartIndex Where to start reading in the string.
     * @return The section of the string.
     */
    private String readChunk(String pString, int pLength, int pStartIndex) {
        // Precondition: pStartIndex < pLength, otherwise charAt throws. The chunk always has at
        // least one character, so the caller's index always advances.
        StringBuilder lReturn = new StringBuilder();

        char lCurrentChar = pString.charAt(pStartIndex);

        lReturn.append(lCurrentChar);

        int lIndex = pStartIndex + 1;

        if (isDigit(lCurrentChar)) {
            while (lIndex < pLength) {
                lCurrentChar = pString.charAt(lIndex);

                if (!isDigit(lCurrentChar)) {
                    break;
                }

                lReturn.append(lCurrentChar);

                lIndex++;
            }
        } else {
            while (lIndex < pLength) {
                lCurrentChar = pString.charAt(lIndex);

                if (isDigit(lCurrentChar)) {
                    break;
                }

                lReturn.append(lCurrentChar);

                lIndex++;
            }
        }

        return lReturn.toString();
    }

    /**
     * Is this character a digit.
     *
     * @param pChar The character.
     * @return True if it is, false if it isn't.
     */
    private boolean isDigit(char pChar) {
        // Only ASCII '0' to '9' count as digits. Other Unicode digits are read as text.
        return pChar >= '0' && pChar <= '9';
    }

    @Override
    public int compare(Object pObject1, Object pObject2) {
        int lReturn = 0;

        // If either object is not a String, the result stays 0, so the two compare as equal.
        if ((pObject1 instanceof String) && (pObject2 instanceof String)) {
            String lString1 = (String) pObject1;
            String lString2 = (String) pObject2;

            int lString1Length = lString1.length();
            int lString2Length = lString2.length();

            int lString1Index = 0;
            int lString2Index = 0;

            // Each pass consumes one chunk from each string. The loop stops as soon as either
            // string runs out.
            while ((lString1Index < lString1Length) && (lString2Index < lString2Length)) {
                String lString1Chunk = readChunk(lString1, lString1Length, lString1Index);

                lString1Index += lString1Chunk.length();

                String lString2Chunk = readChunk(lString2, lString2Length, lString2Index);

                lString2Index += lString2Chunk.length();

                // If both chunks contain numeric characters, sort them numerically
                if (isDigit(lString1Chunk.charAt(0)) && isDigit(lString2Chunk.charAt(0))) {
                    // Simple chunk comparison by length.
                    int lLengthComparison = lString1Chunk.length() - lString2Chunk.length();
                    // If equal, the first different number counts
                    if (lLengthComparison == 0) {
                        for (int i = 0; i < lString1Chunk.length(); i++) {
                            lLengthComparison = lString1Chunk.charAt(i) - lString2Chunk.charAt(i);
                            if (lLengthComparison != 0)
                                return lLengthComparison;
                        }
                    }

                    lReturn = lLengthComparison;
                } else {
                    // A mixed chunk pair ends up here as well. Digits sort before letters because
                    // '1' is less than 'a'.
                    lReturn = String.CASE_INSENSITIVE_ORDER.compare(lString1Chunk,
                                                                    lString2Chunk);
                    // Chunks that match ignoring case fall back to a case-sensitive compare, so
                    // "A" sorts before "a". This keeps the order stable.
                    if (lReturn == 0)
                        lReturn = lString1Chunk.compareTo(lString2Chunk);
                }

                if (lReturn != 0) {
                    break;
                }
            }

            if (lReturn == 0) {
                // Every chunk matched, so the shorter string comes first. For example, "A1"
                // against "A1b" gives 3 - 4 = -1.
                lReturn = lString1Length - lString2Length;
            }
        }

        return lReturn;
    }
}
