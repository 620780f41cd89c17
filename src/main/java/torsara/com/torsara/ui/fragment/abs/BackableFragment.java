package torsara.com.torsara.ui.fragment.abs;

/**
 * Implemented by fragments that may take a back press before the host activity handles it.
 */
public interface BackableFragment {
    /**
     * Lets the fragment handle a back press itself.
     *
     * @return true if the back press should be handled as usual,
     * false if the fragment consumed it
     */
    public boolean allowBackPressed();
}
