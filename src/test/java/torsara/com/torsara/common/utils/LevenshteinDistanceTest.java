package torsara.com.torsara.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevenshteinDistanceTest {

    @Test
    public void countsInsertionsDeletionsAndSubstitutions() {
        assertEquals(3, LevenshteinDistance.compute("kitten", "sitting"));
        assertEquals(2, LevenshteinDistance.compute("flaw", "lawn"));
        assertEquals(4, LevenshteinDistance.compute("", "cafe"));
        assertEquals(4, LevenshteinDistance.compute("cafe", ""));
        assertEquals(0, LevenshteinDistance.compute("Tel Aviv", "Tel Aviv"));
        assertEquals(1, LevenshteinDistance.compute("Haifa", "haifa"));
    }
}
