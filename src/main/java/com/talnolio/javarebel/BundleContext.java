package com.talnolio.javarebel;

import java.util.Locale;

/**
 * Bundle context.
 * <p><em>This is an internal API class. Should not be called.</em></p>
 */
public abstract class BundleContext {

  /**
   * Per thread, so a context set by one thread is invisible to others. Pair each set with
   * clearContext.
   */
  private static final ThreadLocal CONTEXT = new ThreadLocal();
  private ClassLoader loader;
  
  /**
   * Sets thread-local bundle loader context.
   *
   * @param loader Context loader. Shouldn't be <code>null</code>.
   * @param bundleName Name of the resource bundle.
   * @param locale Locale of the bundle.
   * @see #clearContext
   */
  public static void setContext(ClassLoader loader, String bundleName, Locale locale) {
    CONTEXT.set(new LocaleBundleContext(loader, bundleName, locale));
  }
  
  /**
   * Sets thread-local bundle loader context.
   * <p>
   * In contrary to <code>setContext()</code> with <code>Locale</code> this loads
   * only a resource with given <code>bundleName</code>.
   * </p>
   *
   * @param classLoader Context loader. If <code>null</code>, the system class loader is used.
   * @param bundleName Name of the resource bundle; "<code>.</code>" is replaced with "<code>/</code>"
   *                   and "<code>.properties</code>" appended to get the resource name.
   */
  public static void setContext(ClassLoader classLoader, String bundleName) {
    CONTEXT.set(new BundleNameContext(classLoader, bundleName));
  }

  /**
   * The suffix is appended directly: ("msgs", "_en") gives the bundle name "msgs_en".
   */
  public static void setContext(ClassLoader classLoader, String bundleName, String suffix) {
    setContext(classLoader, bundleName + suffix);
  }

  public static BundleContext currentContext() {
    return (BundleContext) CONTEXT.get();
  }

  /**
   * After this, currentContext returns null.
   */
  public static void clearContext() {
    CONTEXT.set(null);    
  }

  protected BundleContext(ClassLoader loader) {
    this.loader = loader;
  }
  
  public ClassLoader getLoader() {
    return this.loader;
  }

  public abstract String getResourceName();


  /**
   * Example: "com.x.Msgs" with Locale("en", "US") gives "com/x/Msgs_en_US.properties".
   */
  static String toResourceName(String bundleName, Locale locale) {
    return appendExtension(appendLocale(bundleName, locale), "properties");
  }

  static String toResourceName(String bundleName) {
    // The extra 11 characters are exactly ".properties"; dot-to-slash replacement keeps the length
    // unchanged.
    StringBuffer buf = new StringBuffer(bundleName.length() + 11);
    buf.append(bundleName.replace('.', '/')).append('.');
    buf.append("properties");
    return buf.toString();
  }

  private static final Locale ROOT_LOCALE = new Locale("");

  /**
   * When a variant is present, all three parts are written even if country is empty, as in
   * "b_en__X". Country alone gives "b_en_US".
   */
  private static String appendLocale(String bundleName, Locale locale) {  
    // the root locale adds no suffix
    if (ROOT_LOCALE.equals(locale))
      return bundleName;

    String language, country, variant;
    language = locale.getLanguage();
    country = locale.getCountry();
    variant = locale.getVariant();  
    if (language == "" && country == "" && variant == "") {
        return bundleName;
    }
    StringBuffer bundle = new StringBuffer(bundleName);

    bundle.append('_');
    if (variant != "")
      bundle.append(language).append('_').append(country).append('_').append(variant);
    else if (country != "")
      bundle.append(language).append('_').append(country);
    else
      bundle.append(language);
    return bundle.toString();
  }

  private static String appendExtension(String baseName, String extension) {
    StringBuffer buf = new StringBuffer(baseName.length() + 1 + extension.length());
    buf.append(baseName.replace('.', '/')).append('.').append(extension);
    return buf.toString();
  }    
}
