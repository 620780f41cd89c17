/*
 * Declares an empty class with no fields or methods.
 */
package torsara.com.torsara.common.utils;

public class BlurScript {
}
