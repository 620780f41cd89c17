// Stand-in for the QuickBlox SDK's list-request builder (not served here): a lower bound per field,
// a descending sort field and a page limit, read by the in-process chat store.
package com.quickblox.core.request;

import java.util.HashMap;
import java.util.Map;

public class QBRequestGetBuilder {

    private final Map<String, Object> lowerBounds = new HashMap<>();
    private String sortDescField;
    private int pagesLimit;

    public void gte(String field, Object value) {
        lowerBounds.put(field, value);
    }

    public void sortDesc(String field) {
        sortDescField = field;
    }

    public void setPagesLimit(int limit) {
        pagesLimit = limit;
    }

    /** The lower bound set for the field, or null. */
    public Object getGte(String field) {
        return lowerBounds.get(field);
    }

    public String getSortDesc() {
        return sortDescField;
    }

    /** 0 when no limit was set. */
    public int getPagesLimit() {
        return pagesLimit;
    }
}
