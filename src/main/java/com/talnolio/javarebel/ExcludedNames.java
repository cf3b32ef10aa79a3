package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract interface ExcludedNames
{
  /**
   * Both file names are computed once, when the interface initialises, from the product's
   * specification title.
   */
  public static final String INFO_FILE_NAME = ProductInfo.getSpecificationTitle2() + ".info";
  public static final String INFO_TMP_FILE_NAME = ProductInfo.getSpecificationTitle2() + ".info.tmp";

  public static final String FIELD_VALUES_DESCRIPTOR = DescriptorUtil.getDescriptorOf(JrFieldValues.class);
  /**
   * A method descriptor with no parameters returning JrFieldValues; e.g. Lp/C; becomes ()Lp/C;.
   */
  public static final String FIELD_VALUES_GETTER_DESCRIPTOR = "()" + FIELD_VALUES_DESCRIPTOR;
  public static final String STATIC_FIELD_VALUES_GETTER_DESCRIPTOR = "()" + FIELD_VALUES_DESCRIPTOR;
  /**
   * Describes a void method taking a ConstructorMarker, an int and an Object array.
   */
  public static final String CALLBACK_DESCRIPTOR = new StringBuilder().append("(").append(DescriptorUtil.getDescriptorOf(ConstructorMarker.class)).append("I[Ljava/lang/Object;)V").toString();

  // Method and field names reserved for members added to instrumented classes
  public static final Set RESERVED_METHOD_NAMES = new HashSet(Arrays.asList(new String[] { "__init__", "__rebel_clinit", "__jr_selector__", "__jr_static_selector__", "__jr_check__", "__jr_update__", "__JR_STATIC_FIELDS__" }));
  /**
   * __JR_STATIC_FIELDS__ appears in both sets, so it is reserved as a method and a field name.
   */
  public static final Set RESERVED_FIELD_NAMES = new HashSet(Arrays.asList(new String[] { "__JR_ACCESSOR__", "__JR_FIELDS__", "__JR_STATIC_FIELDS__", "__JR_CLASS_MANAGER__", "_JR_CHECK_COUNTER_", "__JR_HOTSWAP__" }));
}
