/*
 * Holds a single public string constant, NETWROK_ERROR, for shared use.
 */
package torsara.com.torsara.common.utils;

public class ConstStrings {

    public static final String NETWROK_ERROR = "NETWROK ERROR";
}
