/*
 * Holds one row of the app picker: an app's label and package name, plus flags for checked state,
 * header role and header divider. Equality looks only at the package name, while natural ordering
 * looks only at the label.
 */
package com.belvonex.controlcenter.otherapps;

public class AppEntry implements Comparable{
     private String label;
     private String packageName;
     private boolean checked = false;
     private boolean showDivider = false;
     private boolean header = false;

     public AppEntry(String label, String packageName) {
          this.label = label;
          this.packageName = packageName;
     }
    
     public boolean isHeader() {
          return header;
     }

     public boolean isShowDivider() {
          return showDivider;
     }

     public void setShowDivider(boolean showDivider) {
          this.showDivider = showDivider;
     }

     public void setHeader(boolean header) {
          this.header = header;
     }

     public String getLabel() {
          return label;
     }

     public String getPackageName() {
          return packageName;
     }

     public void setChecked(boolean checked) {
          this.checked = checked;
     }

     public boolean isChecked() {
          return checked;
     }

     @Override
     public boolean equals(Object obj) {
          // Matching by package name lets list lookups such as contains, indexOf and remove find
          // an entry that was built as a separate AppEntry object for the same app.
          AppEntry that = (AppEntry) obj;
          return getPackageName().equals(that.getPackageName());
     }

     @Override
     public int compareTo(Object obj) {
          AppEntry that = (AppEntry) obj;
          return label.compareTo(that.getLabel());
     }
}
