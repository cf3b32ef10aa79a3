package com.talnolio.javarebel;

/**
 * Wraps the sink in a class renaming filter when class renaming is allowed.
 */
public class RebelClassWriter extends ClassFilterVisitor {
  /**
   * @param classSink the sink the output is passed to.
   * @param mapper maps class names to renamed class names.
   */
  public RebelClassWriter(ClassSink classSink, NameMapper mapper) {
    // When class renaming is not allowed, output goes straight to the sink with no renaming
    // filter.
    super(ProductInfo.isAllowClassRename() ? new RenameClassFilter(classSink, new NameMapperAdapter(mapper)) : classSink);
  }
}
