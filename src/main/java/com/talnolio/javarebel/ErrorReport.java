/*
 * Collects ordinary and critical throwables in two public lists and turns them into a map of their
 * descriptions.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErrorReport {
    public List errors = new ArrayList();
    public List criticalErrors = new ArrayList();
    
    public boolean hasNoErrors() {
        return errors.isEmpty() && criticalErrors.isEmpty();
    }
    
    public Map toMap() {
        Map map = new LinkedHashMap();
        // LinkedHashMap keeps errors before critical in iteration order.
        map.put("errors", convertThrowables(errors));
        map.put("critical", convertThrowables(criticalErrors));

        return map;
    }
    
    private List convertThrowables(List throwables) {
        // A null or empty list is returned as the same object rather than as a new list; any
        // element that is not a Throwable throws ClassCastException.
        if (throwables == null || throwables.isEmpty()) {
            return throwables;
        }
        List list = new ArrayList();
        for (Iterator it = throwables.iterator() ; it.hasNext();) {
            Throwable t = (Throwable)it.next();
            list.add(ThrowableUtil.describe(t));
        }
        return list;
    }
}
