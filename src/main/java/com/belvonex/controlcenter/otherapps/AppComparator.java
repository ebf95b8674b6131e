/*
 * Orders AppEntry rows. After the header check, checked entries come before unchecked ones, and
 * labels then follow String.compareTo order, which is case-sensitive.
 */
package com.belvonex.controlcenter.otherapps;

import java.util.Comparator;

public class AppComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareEntries((AppEntry) o1, (AppEntry) o2);       
    }
    public int compareEntries(AppEntry object1, AppEntry object2) {
        // a header always sorts first
        if (object1.isHeader() || object2.isHeader()){
            // The arguments are swapped so that true sorts first, and two headers compare as
            // equal.
            return Boolean.compare(object2.isHeader(), object1.isHeader());
        }
        int result = Boolean.compare(object2.isChecked(), object1.isChecked());
        if (0 != result) {
            return result;
        }
        result = object1.getLabel().compareTo(object2.getLabel());
        if (0 != result) {
            return result;
        }
        return result;
    }
   
}
