/*
 * Turns the attributes of one layout XML element into ConstraintLayout.LayoutParams values in two
 * phases. XmlConstraintParser reads attributes one at a time from an XmlResourceParser into a
 * LayoutAttributes object whose boxed fields stay null until the XML supplies them. build() then
 * fills the fields it needs that are still null, from a style (through a SparseArray cache that
 * can be shared between parsers) or from fixed defaults, and marks the object resolved. The
 * returned XmlConstraint holds the view id and that same LayoutAttributes object, whose applyTo
 * copies the values into LayoutParams and refuses to run before resolution. Most parse helpers log
 * a bad literal and fall back to a default instead of throwing.
 */
package com.belvonex.controlcenter.views.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.R;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Utility class for parsing constraint xml layouts
 */
final class XmlConstraint {
  /**
   * String forms of the size constants, compared against the raw attribute text in
   * parseLayoutDimension; for example a width stored as the number -1 reads back as "-1" and
   * matches MATCH_PARENT_VALUE.
   */
  private final static String MATCH_PARENT_VALUE = String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT);
  private final static String WRAP_CONTENT_VALUE = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
  private final static String MATCH_CONSTRAINT_VALUE = String.valueOf(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
  /**
   * The text "0", which parseConstraintId maps straight to id 0 without a resource lookup.
   */
  private final static String ZERO_VALUE = String.valueOf(0);
  /**
   * View id the parser held when build() ran; 0 when setViewId was never called.
   */
  private final int constraintId;
  /**
   * The parser's own object is passed in, not a copy, so it is the same instance build() resolves;
   * null when the parser was created with addAttrs false, which makes applyTo a no-op and
   * visibility VISIBLE.
   */
  private final LayoutAttributes attributes;

  /**
   * Private, so only code inside this class, here build(), creates instances.
   */
  private XmlConstraint(int constraintId, LayoutAttributes attributes) {
    this.constraintId = constraintId;
    this.attributes = attributes;
  }

  /**
   * Apply this constraint to the supplied LayoutParams
   * @param params The LayoutParams to modify
   */
  void applyTo(ConstraintLayout.LayoutParams params) {
    // Without attributes there is nothing to copy and the params stay untouched.
    if (attributes != null) {
      attributes.applyTo(params);
    }
  }

  public int getVisibility() {
    // build() resolves visibility before it returns the constraint, so the unboxing here sees a
    // value; only a constraint without attributes falls back to VISIBLE.
    return attributes != null ? attributes.visibility : View.VISIBLE;
  }

  public void setVisibility(int visibility) {
    // The value lives only in attributes; applyTo does not copy visibility into LayoutParams, so
    // callers read it back through getVisibility. Ignored when there are no attributes.
    if (attributes != null) {
      attributes.visibility = visibility;
    }
  }

  /**
   * Implementation class for holding layout attributes internally
   */
  private final static class LayoutAttributes {
    /**
     * Every field is boxed so that null means the XML gave no value; build() replaces those nulls
     * with style or default values before applyTo unboxes them. Sizes and margins are in pixels
     * and constraint targets are view ids, with -1 when unset.
     */
    Integer layoutWidth;
    Integer layoutHeight;
    Integer guideBegin;
    Integer guideEnd;
    Float guidePercent;
    Integer leftToLeft;
    Integer leftToRight;
    Integer rightToLeft;
    Integer rightToRight;
    Integer topToTop;
    Integer topToBottom;
    Integer bottomToTop;
    Integer bottomToBottom;
    Integer baselineToBaseline;
    Integer startToEnd;
    Integer startToStart;
    Integer endToStart;
    Integer endToEnd;
    Integer marginLeft;
    Integer marginRight;
    Integer marginTop;
    Integer marginBottom;
    Integer marginStart;
    Integer marginEnd;
    Float horizontalBias;
    Float verticalBias;
    String dimensionRatio;
    Integer circleConstraint;
    Integer circleRadius;
    Float circleAngle;
    Integer goneMarginLeft;
    Integer goneMarginTop;
    Integer goneMarginRight;
    Integer goneMarginBottom;
    Integer goneMarginStart;
    Integer goneMarginEnd;
    Float verticalWeight;
    Float horizontalWeight;
    Integer horizontalChainStyle;
    Integer verticalChainStyle;
    Boolean constrainedWidth;
    Boolean constrainedHeight;
    Integer widthDefault;
    Integer heightDefault;
    Integer widthMax;
    Integer heightMax;
    Integer widthMin;
    Integer heightMin;
    Float widthPercent;
    Float heightPercent;
    Integer orientation;
    /**
     * parseVisibility stores a View constant here; it is never copied into LayoutParams and is
     * exposed through XmlConstraint instead.
     */
    Integer visibility;
    /**
     * Combined layout_margin; when set, build() copies it over all four sides (and start/end on
     * API 17+), overriding any per-side values.
     */
    Integer margin;
    /**
     * Set by build() once the fields applyTo reads have values; applyTo throws while it is false.
     */
    private boolean resolved = false;

    private void applyTo(ConstraintLayout.LayoutParams params) {
      // Each assignment unboxes a field, which is why unresolved (null) fields must never reach
      // this code.
      if (resolved) {
        params.leftToLeft = leftToLeft;
        params.leftToRight = leftToRight;
        params.rightToLeft = rightToLeft;
        params.rightToRight = rightToRight;
        params.topToTop = topToTop;
        params.topToBottom = topToBottom;
        params.bottomToTop = bottomToTop;
        params.bottomToBottom = bottomToBottom;
        params.baselineToBaseline = baselineToBaseline;
        params.startToEnd = startToEnd;
        params.startToStart = startToStart;
        params.endToStart = endToStart;
        params.endToEnd = endToEnd;
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;
        params.goneLeftMargin = goneMarginLeft;
        params.goneTopMargin = goneMarginTop;
        params.goneRightMargin = goneMarginRight;
        params.goneBottomMargin = goneMarginBottom;
        params.goneStartMargin = goneMarginStart;
        params.goneEndMargin = goneMarginEnd;
        params.horizontalBias = horizontalBias;
        params.verticalBias = verticalBias;
        params.circleConstraint = circleConstraint;
        params.circleRadius = circleRadius;
        params.circleAngle = circleAngle;
        params.dimensionRatio = dimensionRatio;
        params.verticalWeight = verticalWeight;
        params.horizontalWeight = horizontalWeight;
        params.verticalChainStyle = verticalChainStyle;
        params.horizontalChainStyle = horizontalChainStyle;
        params.constrainedWidth = constrainedWidth;
        params.constrainedHeight = constrainedHeight;
        params.matchConstraintDefaultWidth = widthDefault;
        params.matchConstraintDefaultHeight = heightDefault;
        params.matchConstraintMaxWidth = widthMax;
        params.matchConstraintMaxHeight = heightMax;
        params.matchConstraintMinWidth = widthMin;
        params.matchConstraintMinHeight = heightMin;
        params.matchConstraintPercentWidth = widthPercent;
        params.matchConstraintPercentHeight = heightPercent;
        params.orientation = orientation;
        params.guidePercent = guidePercent;
        params.guideBegin = guideBegin;
        params.guideEnd = guideEnd;
        params.width = layoutWidth;
        params.height = layoutHeight;

        // marginStart and marginEnd are only resolved on API 17 and up, so on older versions they
        // stay null and must not be unboxed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          params.setMarginStart(marginStart);
          params.setMarginEnd(marginEnd);
        }

        // validate() derives ConstraintLayout's internal state from the public fields, so it has
        // to come after every assignment above.
        params.validate();

      } else {
        throw new IllegalStateException("Must resolve missing attributes before applying");
      }
    }
  }

  /**
   * Builder for one element: callers set viewId, defStyleAttr and optionally a shared cache, offer
   * each attribute index to parseLayoutAttribute or parseConstraintAttribute, then call build().
   * It keeps mutable scratch fields, so one instance must not be used from two threads at once.
   */
  static class XmlConstraintParser {
    /**
     * Null when constructed with addAttrs false; every parse method then returns at once and
     * build() yields a constraint without attributes.
     */
    final LayoutAttributes attributes;
    private final Context context;

    /**
     * Maps attribute id to the value read from the style, so a style is read once per attribute;
     * setCache lets parsers share it, and build() creates a private one when a style is set and
     * none was given.
     */
    private SparseArray<Object> cache;

    /**
     * 0 means no view id, as hasViewId checks.
     */
    private int viewId = 0;
    /**
     * Style resource the resolve helpers read from; when it is 0 and no cache was supplied,
     * build() creates no cache and unset fields take fixed defaults.
     */
    private int defStyleAttr = 0;

    /**
     * Scratch values reused by the parse helpers; each helper writes the ones it needs and returns
     * right away, so nothing carries over between calls.
     */
    private TypedValue typedValue = new TypedValue();
    private boolean booleanValue;
    private int intValue;
    private int resourceId;
    private String stringValue;
    private float floatValue;

    public XmlConstraintParser(Context context, boolean addAttrs) {
      this.context = context;
      // With addAttrs false the parser only tracks id, style and cache, and skips attribute
      // parsing entirely.
      if (addAttrs) {
        this.attributes = new LayoutAttributes();
      } else {
        this.attributes = null;
      }
    }

    /**
     * Returns this for chaining, like setViewId; setCache does not.
     */
    public XmlConstraintParser setDefStyleAttr(int defStyleAttr) {
      this.defStyleAttr = defStyleAttr;
      return this;
    }

    public void setCache(SparseArray<Object> cache) {
      this.cache = cache;
    }

    public XmlConstraintParser setViewId(int viewId) {
      this.viewId = viewId;
      return this;
    }

    public int getViewId() {
      return this.viewId;
    }

    boolean hasViewId() {
      return viewId != 0;
    }

    public int getDefStyleAttr() {
      return defStyleAttr;
    }

    public SparseArray<Object> getCache() {
      return cache;
    }

    /**
     * @param reader XML reader to parse attribute for
     * @param index  Index of the current attribute in the parser
     */
    public XmlConstraintParser parseLayoutAttribute(XmlResourceParser reader, int index) {
      // Matched on the attribute's name only; names not listed are skipped without error, so every
      // attribute of an element can be offered to both parse methods.
      if (attributes == null) { return this; }
      switch (reader.getAttributeName(index)) {
        case "layout_width":
          attributes.layoutWidth = parseLayoutDimension(reader, index); break;
        case "layout_height":
          attributes.layoutHeight = parseLayoutDimension(reader, index); break;
        case "orientation":
          attributes.orientation = parseInt(reader, index); break;
        case "layout_margin":
          // Kept apart from the per-side margins; build() decides which one wins.
          attributes.margin = parseDimensionPixelSize(reader, index); break;
        case "layout_marginLeft":
          attributes.marginLeft = parseDimensionPixelSize(reader, index); break;
        case "layout_marginRight":
          attributes.marginRight = parseDimensionPixelSize(reader, index); break;
        case "layout_marginTop":
          attributes.marginTop = parseDimensionPixelSize(reader, index); break;
        case "layout_marginBottom":
          attributes.marginBottom = parseDimensionPixelSize(reader, index); break;
        case "layout_marginEnd":
          attributes.marginEnd = parseDimensionPixelSize(reader, index); break;
        case "layout_marginStart":
          attributes.marginStart = parseDimensionPixelSize(reader, index); break;
        case "visibility":
          // Stored as a View constant, not the raw XML number.
          attributes.visibility = parseVisibility(reader, index); break;
      }
      return this;
    }

    /**
     * @param reader XML reader to parse attributes for
     * @param index  Index of the current attribute in the reader
     */
    public XmlConstraintParser parseConstraintAttribute(XmlResourceParser reader, int index) {
      // Same pattern as parseLayoutAttribute: a no-op without attributes, unknown names ignored.
      if (attributes == null) { return this; }
      switch (reader.getAttributeName(index)) {
        case "layout_constraintGuide_begin":
          attributes.guideBegin = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintGuide_end":
          attributes.guideEnd = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintGuide_percent":
          // 0.5 is only the fallback for an unreadable literal; an absent attribute is resolved in
          // build() with -1 instead.
          attributes.guidePercent = parseFloat(reader, index, 0.5f); break;
        case "layout_constraintLeft_toLeftOf":
          // Targets become view ids, 0 for the parent and -1 for an empty reference; see
          // parseConstraintId.
          attributes.leftToLeft = parseConstraintId(reader, index); break;
        case "layout_constraintLeft_toRightOf":
          attributes.leftToRight = parseConstraintId(reader, index); break;
        case "layout_constraintRight_toRightOf":
          attributes.rightToRight = parseConstraintId(reader, index); break;
        case "layout_constraintRight_toLeftOf":
          attributes.rightToLeft = parseConstraintId(reader, index); break;
        case "layout_constraintTop_toTopOf":
          attributes.topToTop = parseConstraintId(reader, index); break;
        case "layout_constraintTop_toBottomOf":
          attributes.topToBottom = parseConstraintId(reader, index); break;
        case "layout_constraintBottom_toTopOf":
          attributes.bottomToTop = parseConstraintId(reader, index); break;
        case "layout_constraintBottom_toBottomOf":
          attributes.bottomToBottom = parseConstraintId(reader, index); break;
        case "layout_constraintBaseline_toBaselineOf":
          attributes.baselineToBaseline = parseConstraintId(reader, index); break;
        case "layout_constraintStart_toEndOf":
          attributes.startToEnd = parseConstraintId(reader, index); break;
        case "layout_constraintStart_toStartOf":
          attributes.startToStart = parseConstraintId(reader, index); break;
        case "layout_constraintEnd_toStartOf":
          attributes.endToStart = parseConstraintId(reader, index); break;
        case "layout_constraintEnd_toEndOf":
          attributes.endToEnd = parseConstraintId(reader, index); break;
        case "layout_constraintHorizontal_bias":
          attributes.horizontalBias = parseFloat(reader, index, 0.5f); break;
        case "layout_constraintVertical_bias":
          attributes.verticalBias = parseFloat(reader, index, 0.5f); break;
        case "layout_constraintDimensionRatio":
          // Kept as text; a string resource reference is replaced by the string's value.
          attributes.dimensionRatio = parseString(reader, index); break;
        case "layout_constraintCircle":
          attributes.circleConstraint = parseConstraintId(reader, index); break;
        case "layout_constraintCircleRadius":
          attributes.circleRadius = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintCircleAngle":
          attributes.circleAngle = parseFloat(reader, index, 0f); break;
        case "layout_goneMarginLeft":
          attributes.goneMarginLeft = parseDimensionPixelSize(reader, index); break;
        case "layout_goneMarginTop":
          attributes.goneMarginTop = parseDimensionPixelSize(reader, index); break;
        case "layout_goneMarginRight":
          attributes.goneMarginRight = parseDimensionPixelSize(reader, index); break;
        case "layout_goneMarginBottom":
          attributes.goneMarginBottom = parseDimensionPixelSize(reader, index); break;
        case "layout_goneMarginStart":
          attributes.goneMarginStart = parseDimensionPixelSize(reader, index); break;
        case "layout_goneMarginEnd":
          attributes.goneMarginEnd = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintVertical_weight":
          attributes.verticalWeight = parseFloat(reader, index, 0f); break;
        case "layout_constraintHorizontal_weight":
          attributes.horizontalWeight = parseFloat(reader, index, 0f); break;
        case "layout_constraintHorizontal_chainStyle":
          attributes.horizontalChainStyle = parseInt(reader, index); break;
        case "layout_constraintVertical_chainStyle":
          attributes.verticalChainStyle = parseInt(reader, index); break;
        case "layout_constrainedWidth":
          // Stored boxed, so build() can tell an explicit false from an absent attribute.
          attributes.constrainedWidth = parseBoolean(reader, index); break;
        case "layout_constrainedHeight":
          attributes.constrainedHeight = parseBoolean(reader, index); break;
        case "layout_constraintWidth_default":
          attributes.widthDefault = parseInt(reader, index); break;
        case "layout_constraintHeight_default":
          attributes.heightDefault = parseInt(reader, index); break;
        case "layout_constraintWidth_max":
          attributes.widthMax = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintHeight_max":
          attributes.heightMax = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintWidth_min":
          attributes.widthMin = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintHeight_min":
          attributes.heightMin = parseDimensionPixelSize(reader, index); break;
        case "layout_constraintWidth_percent":
          attributes.widthPercent = parseFloat(reader, index, 1f); break;
        case "layout_constraintHeight_percent":
          attributes.heightPercent = parseFloat(reader, index, 1f); break;
      }
      return this;
    }

    private int parseConstraintId(XmlResourceParser reader, int index) {
      // Checks the raw text first: "0" is the parent, which ConstraintLayout identifies by id 0,
      // and "@0" is an empty reference mapped to -1, the same value build() uses for no
      // constraint. Anything else is read as a resource reference such as an @id value, with -1
      // when it is not one.
      stringValue = reader.getAttributeValue(index);
      if (stringValue.equals(ZERO_VALUE)) {
        return 0;
      } else if (stringValue.equals("@0")) {
        return -1;
      } else {
        return reader.getAttributeResourceValue(index, -1);
      }
    }

    private float parseFloat(XmlResourceParser reader, int index, float defaultValue) {
      // A resource id of 0 means a literal rather than a reference; the literal is read with
      // defaultValue as the fallback, and one that throws is logged and also gives defaultValue.
      resourceId = reader.getAttributeResourceValue(index, 0);
      if (resourceId == 0) {
        try {
          floatValue = reader.getAttributeFloatValue(index, defaultValue);
        } catch (RuntimeException ex) {
          Log.e("ConstraintX", "xmlFloat: invalid resource and float value");
          floatValue = defaultValue;
        }
      } else {
        typedValue.type = TypedValue.TYPE_FLOAT;
        // resolveRefs true follows chained references to the final value before it is read as a
        // float.
        context.getResources().getValue(resourceId, typedValue, true);
        floatValue = typedValue.getFloat();
      }
      return floatValue;
    }

    private int parseInt(XmlResourceParser reader, int index) {
      // Same literal-or-reference split as parseFloat, with 0 as the fallback for an unreadable
      // literal; a reference is read as an integer resource.
      resourceId = reader.getAttributeResourceValue(index, 0);
      if (resourceId == 0) {
        try {
          intValue = reader.getAttributeIntValue(index, 0);
        } catch (RuntimeException ex) {
          Log.e("ConstraintX", "xmlInt: invalid resource and int value");
          intValue = 0;
        }
      } else {
        intValue = context.getResources().getInteger(resourceId);
      }
      return intValue;
    }

    private int parseVisibility(XmlResourceParser reader, int index) {
      // Maps the XML enum order visible=0, invisible=1, gone=2 to View constants; for example
      // "gone", stored as 2, becomes View.GONE. Any other number, including the 0 from a failed
      // read, gives VISIBLE.
      intValue = parseInt(reader, index);
      switch (intValue) {
        case 1: return View.INVISIBLE;
        case 2: return View.GONE;
        default: return View.VISIBLE;
      }
    }

    private boolean parseBoolean(XmlResourceParser reader, int index) {
      // Same split again; an unreadable literal gives false.
      resourceId = reader.getAttributeResourceValue(index, 0);
      if (resourceId == 0) {
        try {
          booleanValue = reader.getAttributeBooleanValue(index, false);
        } catch (RuntimeException ex) {
          Log.e("ConstraintX", "xmlInt: invalid resource and boolean value");
          booleanValue = false;
        }
      } else {
        booleanValue = context.getResources().getBoolean(resourceId);
      }
      return booleanValue;
    }

    private String parseString(XmlResourceParser reader, int index) {
      // A literal comes back as its text and a reference goes through getString; an exception
      // while reading the literal yields null, which parseLayoutDimension then catches.
      resourceId = reader.getAttributeResourceValue(index, 0);
      if (resourceId == 0) {
        try {
          stringValue = reader.getAttributeValue(index);
        } catch (RuntimeException ex) {
          Log.e("ConstraintX", "xmlInt: invalid resource and string value");
          stringValue = null;
        }
      } else {
        stringValue = context.getResources().getString(resourceId);
      }
      return stringValue;
    }

    private int parseLayoutDimension(XmlResourceParser reader, int index) {
      // Converts the text by suffix: "dp" and "dip" are scaled by display density and truncated,
      // so "16dp" at density 2.0 gives 32 and "1.5dp" at density 1.0 gives 1; "px" is parsed and
      // truncated. Size keywords read as their numeric text and match the three constants;
      // anything else, a null string or a bad number, is logged and yields 0.
      stringValue = parseString(reader, index);
      try {
        // A "dip" ending does not end in "dp", so this branch and the next never overlap.
        if (stringValue.endsWith("dp")) {
          floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 2));
          intValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floatValue, context.getResources().getDisplayMetrics());
        } else if (stringValue.endsWith("dip")) {
          floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 3));
          intValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floatValue, context.getResources().getDisplayMetrics());
        } else if (stringValue.endsWith("px")) {
          floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 2));
          intValue = (int) floatValue;
        } else if (stringValue.equals(MATCH_PARENT_VALUE)) {
          intValue = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (stringValue.equals(WRAP_CONTENT_VALUE)) {
          intValue = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (stringValue.equals(MATCH_CONSTRAINT_VALUE)) {
          intValue = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
        } else {
          Log.e("ConstraintX", "xmlLayoutDimensions: unknown dimensions for " + stringValue + ". using match parent instead");
          intValue = 0;
        }
      } catch (RuntimeException ex) {
        Log.e("ConstraintX", "xmlLayoutDimensions: invalid resource and dimension value for " + stringValue + ", using match parent instead");
        intValue = 0;
      }
      return intValue;
    }

    private int parseDimensionPixelSize(XmlResourceParser reader, int index) {
      // A referenced dimension is converted by getDimensionPixelSize; a literal goes through the
      // same dp, dip and px suffix handling as parseLayoutDimension, but without the size
      // keywords.
      resourceId = reader.getAttributeResourceValue(index, 0);
      if (resourceId == 0) {
        try {
          stringValue = reader.getAttributeValue(index);
          if (stringValue.endsWith("dp")) {
            floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 2));
            intValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floatValue, context.getResources().getDisplayMetrics());
          } else if (stringValue.endsWith("dip")) {
            floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 3));
            intValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, floatValue, context.getResources().getDisplayMetrics());
          } else if (stringValue.endsWith("px")) {
            floatValue = Float.parseFloat(stringValue.substring(0, stringValue.length() - 2));
            intValue = (int) floatValue;
          } else {
            // A literal with no dp, dip or px ending, for example "5", gives 0 instead of an
            // error.
            intValue = 0;
          }
        } catch (RuntimeException ex) {
          Log.e("ConstraintX", "xmlInt: invalid resource and dimension value");
          intValue = 0;
        }
      } else {
        intValue = context.getResources().getDimensionPixelSize(resourceId);
      }
      return intValue;
    }

    private float resolveFloat(Float value, int attr, float defaultValue) {
      // Order shared by every resolve helper: a parsed value wins; otherwise, when a cache exists,
      // a cached value of the right type is returned, or the attribute is read from the style
      // resource defStyleAttr, cached under its id and returned; without a cache the default is
      // returned and no style is read.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        if (cached instanceof Float) {
          return (Float) cached;
        } else {
          // Reads a single attribute from the style; the array must be recycled afterwards because
          // TypedArray instances are pooled.
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          float result = array.getFloat(0, defaultValue);
          array.recycle();

          // Cached even when the style lacks the attribute, so the same default is not looked up
          // again.
          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    private int resolveLayoutDimension(Integer value, int attr, int defaultValue) {
      // Same order as resolveFloat, but read as a layout dimension, so a style may give
      // match_parent or wrap_content as well as a size.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        // Integer entries are shared by the int-based helpers, but in build() each attribute id
        // goes through only one of them, so a cached Integer always has the right meaning.
        if (cached instanceof Integer) {
          return (Integer) cached;
        } else {
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          int result = array.getLayoutDimension(0, defaultValue);
          array.recycle();

          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    private int resolveDimensionPixelSize(Integer value, int attr, int defaultValue) {
      // Same order as resolveFloat, with the style value converted to whole pixels.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        if (cached instanceof Integer) {
          return (Integer) cached;
        } else {
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          int result = array.getDimensionPixelSize(0, defaultValue);
          array.recycle();

          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    private int resolveInt(Integer value, int attr, int defaultValue) {
      // Same order as resolveFloat, reading a plain integer or enum value from the style.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        if (cached instanceof Integer) {
          return (Integer) cached;
        } else {
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          int result = array.getInt(0, defaultValue);
          array.recycle();

          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    private Boolean resolveBoolean(Boolean value, int attr, boolean defaultValue) {
      // Returns a boxed Boolean so the result can go straight back into the boxed field.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        if (cached instanceof Boolean) {
          return (Boolean) cached;
        } else {
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          Boolean result = array.getBoolean(0, defaultValue);
          array.recycle();

          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    private String resolveString(String value, int attr, String defaultValue) {
      // Once a cache exists, defaultValue is never used here: a style without the attribute gives
      // null from getString.
      if (value != null) {
        return value;
      } else if (cache != null) {
        Object cached = cache.get(attr);
        if (cached instanceof String) {
          return (String) cached;
        } else {
          TypedArray array = context.obtainStyledAttributes(defStyleAttr, new int[]{attr});
          String result = array.getString(0);
          array.recycle();

          // A null result is stored but fails the instanceof test above, so that attribute is read
          // from the style again on the next lookup.
          cache.put(attr, result);

          return result;
        }
      } else {
        return defaultValue;
      }
    }

    XmlConstraint build() {
      // Without a supplied cache, a private one is created only when a style is set; with neither,
      // every unset field falls to its fixed default.
      if (cache == null) {
        if (defStyleAttr != 0) {
          cache = new SparseArray<>();
        }
      }

      // Created before resolution but sharing the same attributes object, so the filling below is
      // visible through the returned constraint.
      XmlConstraint constraint = new XmlConstraint(viewId, attributes);

      // Skipped when already resolved, so a second build() call returns a new constraint over the
      // same, unchanged values.
      if (attributes != null && !attributes.resolved) {
        // Fallbacks when neither XML nor style gives a value: 0 for width and height, -1 for
        // targets and guide positions, 0.5 for biases and 1 for percent sizes.
        attributes.layoutWidth = resolveLayoutDimension(attributes.layoutWidth, android.R.attr.layout_width, 0);
        attributes.layoutHeight = resolveLayoutDimension(attributes.layoutHeight, android.R.attr.layout_height, 0);
        attributes.guideBegin = resolveDimensionPixelSize(attributes.guideBegin, R.attr.layout_constraintGuide_begin, -1);
        attributes.guideEnd = resolveDimensionPixelSize(attributes.guideEnd, R.attr.layout_constraintGuide_end, -1);
        attributes.guidePercent = resolveFloat(attributes.guidePercent, R.attr.layout_constraintGuide_percent, -1f);
        attributes.leftToLeft = resolveInt(attributes.leftToLeft, R.attr.layout_constraintLeft_toLeftOf, -1);
        attributes.leftToRight = resolveInt(attributes.leftToRight, R.attr.layout_constraintLeft_toRightOf, -1);
        attributes.rightToLeft = resolveInt(attributes.rightToLeft, R.attr.layout_constraintRight_toLeftOf, -1);
        attributes.rightToRight = resolveInt(attributes.rightToRight, R.attr.layout_constraintRight_toRightOf, -1);
        attributes.topToTop = resolveInt(attributes.topToTop, R.attr.layout_constraintTop_toTopOf, -1);
        attributes.topToBottom = resolveInt(attributes.topToBottom, R.attr.layout_constraintTop_toBottomOf, -1);
        attributes.bottomToTop = resolveInt(attributes.bottomToTop, R.attr.layout_constraintBottom_toTopOf, -1);
        attributes.bottomToBottom = resolveInt(attributes.bottomToBottom, R.attr.layout_constraintBottom_toBottomOf, -1);
        attributes.baselineToBaseline = resolveInt(attributes.baselineToBaseline, R.attr.layout_constraintBaseline_toBaselineOf, -1);
        attributes.startToEnd = resolveInt(attributes.startToEnd, R.attr.layout_constraintStart_toEndOf, -1);
        attributes.startToStart = resolveInt(attributes.startToStart, R.attr.layout_constraintStart_toStartOf, -1);
        attributes.endToStart = resolveInt(attributes.endToStart, R.attr.layout_constraintEnd_toStartOf, -1);
        attributes.endToEnd = resolveInt(attributes.endToEnd, R.attr.layout_constraintEnd_toEndOf, -1);
        attributes.horizontalBias = resolveFloat(attributes.horizontalBias, R.attr.layout_constraintHorizontal_bias, 0.5f);
        attributes.verticalBias = resolveFloat(attributes.verticalBias, R.attr.layout_constraintVertical_bias, 0.5f);
        attributes.dimensionRatio = resolveString(attributes.dimensionRatio, R.attr.layout_constraintDimensionRatio, null);
        attributes.circleConstraint = resolveInt(attributes.circleConstraint, R.attr.layout_constraintCircle, -1);
        attributes.circleRadius = resolveDimensionPixelSize(attributes.circleRadius, R.attr.layout_constraintCircleRadius, 0);
        attributes.circleAngle = resolveFloat(attributes.circleAngle, R.attr.layout_constraintCircleAngle, 0f);
        attributes.widthPercent = resolveFloat(attributes.widthPercent, R.attr.layout_constraintWidth_percent, 1f);
        attributes.heightPercent = resolveFloat(attributes.heightPercent, R.attr.layout_constraintHeight_percent, 1f);
        attributes.orientation = resolveInt(attributes.orientation, android.R.attr.orientation, -1);

        // An all-sides margin overrides per-side values; for example layout_margin="8px" with
        // layout_marginLeft="4px" gives 8 on the left as well.
        if (attributes.margin != null) {
          attributes.marginLeft = attributes.margin;
          attributes.marginTop = attributes.margin;
          attributes.marginRight = attributes.margin;
          attributes.marginBottom = attributes.margin;

          // Start and end are only filled on API 17+, matching where applyTo reads them.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            attributes.marginStart = attributes.marginEnd = attributes.margin;
          }
        } else {
          attributes.marginLeft = resolveDimensionPixelSize(attributes.marginLeft, android.R.attr.layout_marginLeft, 0);
          attributes.marginTop = resolveDimensionPixelSize(attributes.marginTop, android.R.attr.layout_marginTop, 0);
          attributes.marginRight = resolveDimensionPixelSize(attributes.marginRight, android.R.attr.layout_marginRight, 0);
          attributes.marginBottom = resolveDimensionPixelSize(attributes.marginBottom, android.R.attr.layout_marginBottom, 0);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            attributes.marginStart = resolveDimensionPixelSize(attributes.marginStart, android.R.attr.layout_marginStart, 0);
            attributes.marginEnd = resolveDimensionPixelSize(attributes.marginEnd, android.R.attr.layout_marginEnd, 0);
          }
        }

        attributes.visibility = resolveInt(attributes.visibility, android.R.attr.visibility, 0);
        attributes.goneMarginLeft = resolveDimensionPixelSize(attributes.goneMarginLeft, R.attr.layout_goneMarginLeft, -1);
        attributes.goneMarginTop = resolveDimensionPixelSize(attributes.goneMarginTop, R.attr.layout_goneMarginTop, -1);
        attributes.goneMarginRight = resolveDimensionPixelSize(attributes.goneMarginRight, R.attr.layout_goneMarginRight, -1);
        attributes.goneMarginBottom = resolveDimensionPixelSize(attributes.goneMarginBottom, R.attr.layout_goneMarginBottom, -1);
        attributes.goneMarginEnd = resolveDimensionPixelSize(attributes.goneMarginEnd, R.attr.layout_goneMarginEnd, 0);
        attributes.goneMarginStart = resolveDimensionPixelSize(attributes.goneMarginStart, R.attr.layout_goneMarginStart, 0);
        attributes.verticalWeight = resolveFloat(attributes.verticalWeight, R.attr.layout_constraintVertical_weight, 0f);
        attributes.horizontalWeight = resolveFloat(attributes.horizontalWeight, R.attr.layout_constraintHorizontal_weight, 0f);
        attributes.horizontalChainStyle = resolveInt(attributes.horizontalChainStyle, R.attr.layout_constraintHorizontal_chainStyle, 0);
        attributes.verticalChainStyle = resolveInt(attributes.verticalChainStyle, R.attr.layout_constraintVertical_chainStyle, 0);
        // Booleans default to false when neither XML nor style sets them.
        attributes.constrainedWidth = resolveBoolean(attributes.constrainedWidth, R.attr.layout_constrainedWidth, false);
        attributes.constrainedHeight = resolveBoolean(attributes.constrainedHeight, R.attr.layout_constrainedHeight, false);
        attributes.widthDefault = resolveInt(attributes.widthDefault, R.attr.layout_constraintWidth_default, 0);
        attributes.heightDefault = resolveInt(attributes.heightDefault, R.attr.layout_constraintHeight_default, 0);
        attributes.widthMax = resolveDimensionPixelSize(attributes.widthMax, R.attr.layout_constraintWidth_max, 0);
        attributes.heightMax = resolveDimensionPixelSize(attributes.heightMax, R.attr.layout_constraintHeight_max, 0);
        attributes.widthMin = resolveDimensionPixelSize(attributes.widthMin, R.attr.layout_constraintWidth_min, 0);
        attributes.heightMin = resolveDimensionPixelSize(attributes.heightMin, R.attr.layout_constraintHeight_min, 0);

        // Set last, after every field applyTo unboxes has a value; from here on applyTo no longer
        // throws.
        attributes.resolved = true;
      }

      return constraint;
    }


  }


}
