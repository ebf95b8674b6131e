/*
 * Builds per-view constraints by reading a ConstraintLayout's layout XML resource, and applies
 * them to the children of a live layout. loadLayout drives a recursive parse that follows include
 * tags, makes an XmlConstraint builder for each element that has attributes, and keeps the built
 * result by view id. applyTo matches each child by id, writes the stored constraint into its
 * layout params and sets its visibility. The fromXml flag chooses between this path and the
 * inherited ConstraintSet behaviour: loadLayout sets it, clone clears it, and applyTo and
 * setVisibility branch on it.
 */
package com.belvonex.controlcenter.views.constraint;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewConstraintSet extends ConstraintSet {
    private final SparseArray<XmlConstraint> constraintsById = new SparseArray<>();
    /**
     * Shared across recursive parseLayout calls, so the builder for an included layout's root
     * outlives the nested call and is completed by the include tag's own attributes.
     */
    private XmlConstraint.XmlConstraintParser currentBuilder;
    /**
     * 1 while reading the top-level layout and above 1 inside an included one; the finally block
     * keeps it balanced.
     */
    private int loadDepth = 0;
    /**
     * Keyed by style resource id, so views that share a style reuse one cache.
     */
    private final SparseArray<SparseArray<Object>> styleCaches = new SparseArray<>();
    private boolean fromXml = false;
    private int includeLayoutId ;

    @Override
    public void clone(ConstraintLayout constraintLayout) {
        super.clone(constraintLayout);
        // Switches applyTo and setVisibility back to the inherited ConstraintSet behaviour.
        fromXml = false;
    }

    public void loadLayout(Context context, int layoutId) {
        constraintsById.clear();
        fromXml = true;
        try {
            loadDepth = 0;
            parseLayout(context, layoutId, true);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        // Drops any entry stored under id 0, in both this map and the superclass.
        clear(0);
    }

    private void parseLayout(Context context, int layoutId, boolean isRoot) throws XmlPullParserException, IOException {
        try (final XmlResourceParser xmlResourceParser = context.getResources().getLayout(layoutId)) {
            // A parser from getLayout starts at START_DOCUMENT, so any other event means the
            // resource cannot be read this way.
            if (xmlResourceParser.getEventType() != XmlPullParser.START_DOCUMENT) {
                throw new IOException("Invalid xml - no start document tag found");
            }
            loadDepth++;
            boolean constraintLayout = true;
            xmlResourceParser.next();
            while (xmlResourceParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                    currentBuilder = null;
                    // Depth 1 inside an included file is that file's root element.
                    if (loadDepth > 1 && xmlResourceParser.getDepth() == 1) {
                        if (xmlResourceParser.getName().equals("merge")) {
                            // A merge root is skipped, and its children, at depth 2, are built and
                            // stored like ordinary views.
                            xmlResourceParser.next();
                            continue;
                        }
                        constraintLayout = false;
                        currentBuilder = new XmlConstraint.XmlConstraintParser(context, isRoot);
                    }
                    // Tags with no attributes get no builder and are never stored.
                    if (xmlResourceParser.getAttributeCount() > 0) {
                        if (xmlResourceParser.getName().equals("include")) {
                            // Read without a namespace and defaulting to 0, so an include with no
                            // layout attribute is not followed.
                            includeLayoutId = xmlResourceParser.getAttributeResourceValue(null, "layout", 0);
                            if (includeLayoutId > 0) {
                                parseLayout(context, includeLayoutId, isRoot);
                            }
                        }
                        if (currentBuilder == null) {
                            // After a non-merge include returns, currentBuilder still holds that
                            // layout's root, so this only creates a builder when none was left
                            // over.
                            currentBuilder = new XmlConstraint.XmlConstraintParser(context, isRoot);
                        }
                        for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                            switch (xmlResourceParser.getAttributeNamespace(i)) {
                                case "http://schemas.android.com/apk/res/android":
                                    switch (xmlResourceParser.getAttributeName(i)) {
                                        case "id":
                                            currentBuilder.setViewId(xmlResourceParser.getAttributeResourceValue(i, 0));
                                            break;
                                        default:
                                            // 布局属性
                                            currentBuilder.parseLayoutAttribute(xmlResourceParser, i);
                                            // Moves on to the next attribute, the same as break
                                            // would here.
                                            continue;
                                    }
                                    break;
                                case "http://schemas.android.com/apk/res-auto":
                                    currentBuilder.parseConstraintAttribute(xmlResourceParser, i);
                                    break;
                                // The style attribute carries no namespace, which the parser
                                // reports as an empty string.
                                case "":
                                    if (xmlResourceParser.getAttributeName(i).equals("style"))
                                        currentBuilder.setDefStyleAttr(xmlResourceParser.getAttributeResourceValue(i, 0));
                                    break;
                            }
                        }
                        if (!constraintLayout) {
                            // the root of an included layout is left in currentBuilder
                            // so the attributes of its include tag complete it
                            return;
                        }
                        // Elements without android:id are discarded.
                        if (currentBuilder.hasViewId()) {
                            int defStyleAttr = currentBuilder.getDefStyleAttr();
                            if (defStyleAttr != 0) {
                                // Hands in the cache from an earlier view with the same style
                                // before building; the builder's cache is stored back afterwards.
                                currentBuilder.setCache(styleCaches.get(defStyleAttr));
                            }
                            constraintsById.put(currentBuilder.getViewId(), currentBuilder.build());
                            if (defStyleAttr != 0) {
                                styleCaches.put(defStyleAttr, currentBuilder.getCache());
                            }
                        }
                        currentBuilder = null;
                    }
                }
                xmlResourceParser.next();
            }
        } finally {
            loadDepth--;
        }
    }

    @Override
    public void clear(int viewId) {
        super.clear(viewId);
        constraintsById.remove(viewId);
    }

    @Override
    public void applyTo(ConstraintLayout layout) {
        // With XML constraints, the layout's own set is cleared and every child is written
        // directly below.
        if (fromXml) layout.setConstraintSet(null);
        else super.applyTo(layout);
        if (constraintsById.size() < 1) {
            Log.i("ConstraintSetX", "applyTo: constraintSet is empty");
            return;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            final View childAt = layout.getChildAt(i);
            final XmlConstraint xmlConstraint = constraintsById.get(childAt.getId());
            if (xmlConstraint == null) {
                Log.e("ConstraintSetX", "There's are no layout param for " + childAt);
            } else {
                // Each matched child must have ConstraintLayout.LayoutParams, or this cast throws.
                final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) childAt.getLayoutParams();
                xmlConstraint.applyTo(layoutParams);
                childAt.setVisibility(xmlConstraint.getVisibility());
                // Re-setting the mutated params makes the view pick up the changes.
                childAt.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void setVisibility(int viewId, int visibility) {
        if (fromXml) {
            final XmlConstraint xmlConstraint = constraintsById.get(viewId);
            // The new visibility is only recorded, so it shows on the next applyTo; unknown ids
            // are ignored.
            if (xmlConstraint != null) xmlConstraint.setVisibility(visibility);
        } else super.setVisibility(viewId, visibility);
    }
}
