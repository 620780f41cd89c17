/*
 * Declares a FragmentLoader class that has no fields or methods.
 */
package torsara.com.torsara.ui.fragment.abs;

public class FragmentLoader {
}
