/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package torsara.com.torsara;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "torsara.com.torsara.permission.C2D_MESSAGE";
    }
}
