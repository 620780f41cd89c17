package torsara.com.torsara.framework.interfaces;

/**
 * Something a search text can match.
 */
public interface Filtarable {

    boolean filter(String text);
}
