/*
 * Turns the resources element of a rebel.xml into a value object that holds a WAR location, an
 * ordered list of class path items with an optional fallback mode, and web links. read is the
 * entry point. It runs four independent readers over the same element, and each returns null when
 * its part is absent or yields nothing. Errors in resolving or building a single entry are logged
 * through RebelLog with the config location, and that entry is skipped so the rest still load; a
 * war element with both dir and file instead throws IllegalStateException out of read. Include and
 * exclude patterns come from both comma-separated attributes and nested elements, are deduplicated
 * in order, and have one leading slash removed.
 */
package com.talnolio.javarebel.support.resource.conf;

import com.talnolio.javarebel.ArrayUtils;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.XmlNode;
import com.talnolio.javarebel.XmlParser;
import com.talnolio.javarebel.support.resource.conf.resource.DirConf;
import com.talnolio.javarebel.support.resource.conf.resource.DirSetConf;
import com.talnolio.javarebel.support.resource.conf.resource.ItemConf;
import com.talnolio.javarebel.support.resource.conf.resource.JarConf;
import com.talnolio.javarebel.support.resource.conf.resource.JarSetConf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Resource configuration, as defined within <tt>rebel.xml</tt> configuration, composed of
 * three components: a <tt>WAR</tt> file (or directory), class path <tt>JAR</tt>s and/or
 * directories, and web link directories.
 */
public class ResourceConf {

    /**
     * The war element takes its location from exactly one of these two attributes; readWar rejects
     * having both.
     */
    private static final String XML_ELEMENT_WAR = "war";
    private static final String XML_ATTRIBUTE_WAR_FILE = "file";
    private static final String XML_ATTRIBUTE_WAR_DIR = "dir";

    /**
     * Class path children are matched by element name, and a child with any other name is skipped
     * without a message.
     */
    private static final String XML_ELEMENT_CLASSPATH = "classpath";
    private static final String XML_ATTRIBUTE_CLASSPATH_FALLBACK = "fallback";
    private static final String XML_ELEMENT_DIR = "dir";
    private static final String XML_ELEMENT_JAR = "jar";
    private static final String XML_ELEMENT_JARSET = "jarset";
    private static final String XML_ELEMENT_DIRSET = "dirset";

    /**
     * Web links are read from link children of web; the target attribute is optional and
     * VirtualLink normalizes it.
     */
    private static final String XML_ELEMENT_WEB = "web";
    private static final String XML_ELEMENT_WEB_LINK = "link";
    private static final String XML_ATTRIBUTE_WEB_LINK_TARGET = "target";

    // common tags
    private static final String XML_ATTRIBUTE_NAME = "name";
    /**
     * This is the same attribute string as the war dir attribute, here naming the base directory
     * of dirset and jarset entries.
     */
    private static final String XML_ATTRIBUTE_BASEDIR = "dir";
    private static final String XML_ELEMENT_INCLUDE = "include";
    private static final String XML_ELEMENT_EXCLUDE = "exclude";
    private static final String XML_ATTRIBUTE_INCLUDES = "includes";
    private static final String XML_ATTRIBUTE_EXCLUDES = "excludes";

    /**
     * These are matched against the lower-cased fallback attribute, so TRUE or None are accepted;
     * true is an alias for default and false for none.
     */
    private static final String STRING_FALLBACK_ALL = "all";
    private static final String STRING_FALLBACK_DEFAULT = "default";
    private static final String STRING_FALLBACK_TRUE = "true";
    private static final String STRING_FALLBACK_NONE = "none";
    private static final String STRING_FALLBACK_FALSE = "false";

    /**
     * These are the codes stored in classpathFallback; fallbackToString maps them back to the
     * canonical names.
     */
    public static final int FALLBACK_ALL = 0;
    public static final int FALLBACK_DEFAULT = 1;
    public static final int FALLBACK_NONE = 2;
    /**
     * Converts fallback integer value to String.
     */
    public static String fallbackToString(int val) {
        // A value outside the three codes is rendered as its decimal digits rather than failing,
        // e.g. 7 gives "7".
        switch (val) {
            case FALLBACK_ALL:
                return STRING_FALLBACK_ALL;
            case FALLBACK_DEFAULT:
                return STRING_FALLBACK_DEFAULT;
            case FALLBACK_NONE:
                return STRING_FALLBACK_NONE;
            default:
                return String.valueOf(val);
        }
    }

    /**
     * WAR file or exploded web application directory.
     */
    private final File war;

    /**
     * Elements that are part of the class path.
     */
    private final ItemConf[] classpath;

    /**
     * Class path fallback mode, one of the <tt>FALLBACK_*</tt> constants, or <tt>null</tt> when not set.
     */
    private final Integer classpathFallback;

    /**
     * Virtual links that make up the web root files of the application.
     */
    private final VirtualLink[] web;

    /**
     * The arrays are stored as given and any argument may be null; read never passes an empty
     * array and uses null for an absent part.
     */
    public ResourceConf(File war, ItemConf[] classpath, Integer classpathFallback, VirtualLink[] web) {
        this.war = war;
        this.classpath = classpath;
        this.classpathFallback = classpathFallback;
        this.web = web;
    }

    public File getWar() {
        return war;
    }

    public ItemConf[] getClasspath() {
        return classpath;
    }

    public Integer getClasspathFallback() {
        return classpathFallback;
    }

    public VirtualLink[] getWeb() {
        return web;
    }

    /**
     * Only non-null parts are printed and the fallback shows as its numeric code, e.g. a WAR-only
     * config prints Resources war=[path].
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("Resources");
        if (war != null) {
            buf.append(" war=[").append(war).append("]");
        }
        if (classpath != null) {
            buf.append(" classpath=").append(Arrays.asList(classpath));
        }
        if (classpathFallback != null) {
            buf.append(" fallback=").append(classpathFallback);
        }
        if (web != null) {
            buf.append(" web=").append(Arrays.asList(web));
        }

        return buf.toString();
    }

    /**
     * Folds the four fields that equals compares into one value with multiplier 31; a null war or
     * fallback contributes 0.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ArrayUtils.hashArray(classpath);
        result = prime * result + ((classpathFallback == null) ? 0 : classpathFallback.hashCode());
        result = prime * result + ((war == null) ? 0 : war.hashCode());
        result = prime * result + ArrayUtils.hashArray(web);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ResourceConf other = (ResourceConf) obj;
        // The class path and web arrays are compared element by element in order, so the same
        // items listed in another order make the configs unequal.
        if (!Arrays.equals(classpath, other.classpath))
            return false;
        if (classpathFallback == null) {
            if (other.classpathFallback != null)
                return false;
        } else if (!classpathFallback.equals(other.classpathFallback))
            return false;
        if (war == null) {
            if (other.war != null)
                return false;
        } else if (!war.equals(other.war))
            return false;
        if (!Arrays.equals(web, other.web))
            return false;
        return true;
    }

    /**
     * Builds {@link ResourceConf} from <tt>resources</tt> root element.
     *
     * @param resources       <tt>resources</tt> root element
     * @param resolvedLocation       Resolved location
     */
    static ResourceConf read(XmlNode resources, String resolvedLocation) {
        // Each reader looks up its own child of resources, so these elements can appear in any
        // order; the IllegalStateException from readWar is not caught here.
        File war = readWar(resources, resolvedLocation);
        ItemConf[] classpath = readClsspath(resources, resolvedLocation);
        Integer classpathFallback = readClsspathFallback(resources, resolvedLocation);
        VirtualLink[] web = readWeb(resources, resolvedLocation);
        // The fallback does not count as content: a classpath element with fallback="all" but no
        // usable entries, and nothing else, makes read return null and the fallback is lost.
        if (war == null && classpath == null && web == null) {
            return null;
        }
        return new ResourceConf(war, classpath, classpathFallback, web);
    }

    private static File readWar(XmlNode resources, String resolvedLocation) {
        File war = null;
        XmlNode elem = XmlParser.findChild(resources, XML_ELEMENT_WAR);
        if (elem != null) {
            String dirString = XmlParser.getAttribute(elem, XML_ATTRIBUTE_WAR_DIR);
            String fileString = XmlParser.getAttribute(elem, XML_ATTRIBUTE_WAR_FILE);
            // Having both attributes is thrown as a conflict, unlike the other errors in this
            // reader, which are only logged.
            if (dirString != null && fileString != null) {
                throw new IllegalStateException("'dir' and 'file' both cannot be defined at the same time");
            } else if (dirString != null) {
                try {
                    // Placeholder resolution and DirConf construction both sit inside the try, so
                    // an unknown ${...} property or an IllegalArgumentException from DirConf is
                    // logged and war stays null.
                    DirConf dirConf = new DirConf(SysPropUtil.resolve(dirString), null, null);
                    war = dirConf.getFile();
                } catch (IllegalArgumentException exc) {
                    RebelLog.echo();
                    RebelLog.echoPrefix("Error! Invalid WAR dir defined in rebel.xml (" + resolvedLocation + "): " + exc.getMessage());
                    RebelLog.echo();
                }
            } else if (fileString != null) {
                try {
                    // The file form goes through JarConf the same way; a failure leaves war null
                    // and read carries on with the other parts.
                    JarConf warFileConf = new JarConf(SysPropUtil.resolve(fileString), null, null);
                    war = warFileConf.getFile();
                } catch (IllegalArgumentException exc) {
                    RebelLog.echo();
                    RebelLog.echoPrefix("Error! Invalid WAR file defined in rebel.xml (" + resolvedLocation + "): " + exc.getMessage());
                    RebelLog.echo();
                }
            }
        }
        return war;
    }

    private static ItemConf[] readClsspath(XmlNode resources, String resolvedLocation) {
        ItemConf[] classpath = null;
        XmlNode classpathElem = XmlParser.findChild(resources, XML_ELEMENT_CLASSPATH);
        if (classpathElem != null) {
            classpath = readClsspathContents(classpathElem, resolvedLocation);
        }
        return classpath;
    }

    private static Integer readClsspathFallback(XmlNode resources, String resolvedLocation) {
        Integer classpathFallback = null;
        // Looks up the classpath element again, independently of readClsspath, so the fallback is
        // read even when the element has no valid children.
        XmlNode classpathElem = XmlParser.findChild(resources, XML_ELEMENT_CLASSPATH);
        if (classpathElem != null) {
            String fallbackRaw = XmlParser.getAttribute(classpathElem, XML_ATTRIBUTE_CLASSPATH_FALLBACK);
            if (fallbackRaw != null) {
                // Lower-casing makes the match case-insensitive, e.g. "FALSE" becomes "false" and
                // maps to FALLBACK_NONE.
                String fallback = fallbackRaw.toLowerCase();
                if (STRING_FALLBACK_ALL.equals(fallback)) {
                    classpathFallback =  new Integer(FALLBACK_ALL);
                } else if (STRING_FALLBACK_DEFAULT.equals(fallback) || STRING_FALLBACK_TRUE.equals(fallback)) {
                    classpathFallback = new Integer(FALLBACK_DEFAULT);
                } else if (STRING_FALLBACK_NONE.equals(fallback) || STRING_FALLBACK_FALSE.equals(fallback)) {
                    classpathFallback = new Integer(FALLBACK_NONE);
                } else {
                    // An unrecognized value is logged and leaves the fallback null, the same as an
                    // absent attribute.
                    RebelLog.echo();
                    RebelLog.echoPrefix("Error! Invalid '" + XML_ATTRIBUTE_CLASSPATH_FALLBACK + "' defined in class path of rebel.xml (" + resolvedLocation + ")" +
                        ": Supported values are '" + STRING_FALLBACK_ALL + "', '" + STRING_FALLBACK_DEFAULT + "' and '" + STRING_FALLBACK_NONE + "'.");
                    RebelLog.echo();
                }
            }
        }

        return classpathFallback;
    }

    private static ItemConf[] readClsspathContents(XmlNode classpathElem, String resolvedLocation) {
        ItemConf[] classpath = null;
        List classpathList = new ArrayList();
        XmlNode[] children = XmlParser.getChildren(classpathElem);
        for (int i = 0; i < children.length; i++) {
            XmlNode child = children[i];
            try {
                // Patterns are read before the element name is checked, even for children that end
                // up ignored.
                String[] includes = readIncludes(child);
                String[] excludes = readExcludes(child);
                // Each recognized child resolves ${...} placeholders in its path before the item
                // is built; an IllegalArgumentException from resolution or from the item
                // constructor drops only this child.
                if (XML_ELEMENT_DIR.equals(child.getName())) {
                    String name = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_NAME);
                    String resolvedName = SysPropUtil.resolve(name);
                    classpathList.add(new DirConf(resolvedName, includes, excludes));
                } else if (XML_ELEMENT_JAR.equals(child.getName())) {
                    String name = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_NAME);
                    String resolvedName = SysPropUtil.resolve(name);
                    classpathList.add(new JarConf(resolvedName, includes, excludes));
                } else if (XML_ELEMENT_DIRSET.equals(child.getName())) {
                    String baseDir = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_BASEDIR);
                    String resolvedName = SysPropUtil.resolve(baseDir);
                    classpathList.add(new DirSetConf(resolvedName, includes, excludes));
                } else if (XML_ELEMENT_JARSET.equals(child.getName())) {
                    String baseDir = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_BASEDIR);
                    String resolvedName = SysPropUtil.resolve(baseDir);
                    classpathList.add(new JarSetConf(resolvedName, includes, excludes));
                }
            } catch (IllegalArgumentException exc) {
                RebelLog.echo();
                RebelLog.echoPrefix("Error! Invalid '" + child.getName() + "' defined in class path of " + "rebel.xml" + " (" + resolvedLocation + ")" +
                        ": " + exc.getMessage());
                RebelLog.echo();
            }
            // The array is rebuilt from the list after each child, so the final value holds every
            // accepted item in document order, or null if none was accepted.
            if (!classpathList.isEmpty()) {
                classpath = (ItemConf[]) classpathList.toArray(new ItemConf[classpathList.size()]);
            }
        }
        return classpath;
    }

    private static VirtualLink[] readWeb(XmlNode resources, String resolvedLocation) {
        VirtualLink[] web = null;
        XmlNode webElem = XmlParser.findChild(resources, XML_ELEMENT_WEB);
        if (webElem != null) {
            // Only link children are considered; a link whose readLink result is null is left out,
            // and when no link survives the result is null.
            XmlNode[] linkElems = XmlParser.findChildren(webElem, XML_ELEMENT_WEB_LINK);
            List webList = new ArrayList();
            for (int i = 0; i < linkElems.length; i++) {
                VirtualLink resourceLink = readLink(linkElems[i], resolvedLocation);
                if (resourceLink != null) {
                    webList.add(resourceLink);
                }
            }
            if (!webList.isEmpty()) {
                web =(VirtualLink[]) webList.toArray(new VirtualLink[webList.size()]);
            }
        }
        return web;
    }

    private static VirtualLink readLink(XmlNode linkElem, String resolvedLocation) {
        // A missing target is passed on as null; VirtualLink turns it into an empty path, and
        // otherwise strips one leading slash and adds a trailing one, e.g. "/css" becomes "css/".
        String target = XmlParser.getAttribute(linkElem, XML_ATTRIBUTE_WEB_LINK_TARGET);
        ItemConf[] source = readLinkContents(linkElem, resolvedLocation);
        // Returning null here stops VirtualLink from rejecting an empty source, so a link with no
        // valid dir or jar child is dropped quietly.
        if (source == null) {
            return null;
        }
        return new VirtualLink(target, source);
    }

    private static ItemConf[] readLinkContents(XmlNode linkElem, String resolvedLocation) {
        ItemConf[] source = null;
        List sourceList = new ArrayList();
        // Unlike the class path, a link accepts only dir and jar children; a dirset or jarset here
        // is ignored.
        XmlNode[] children = XmlParser.getChildren(linkElem);
        for (int i = 0; i < children.length; i++) {
            XmlNode child = children[i];
            try {
                String[] includes = readIncludes(child);
                String[] excludes = readExcludes(child);
                if (XML_ELEMENT_DIR.equals(child.getName())) {
                    String name = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_NAME);
                    String resolvedName = SysPropUtil.resolve(name);
                    sourceList.add(new DirConf(resolvedName, includes, excludes));
                } else if (XML_ELEMENT_JAR.equals(child.getName())) {
                    String name = XmlParser.getRequiredAttribute(child, XML_ATTRIBUTE_NAME);
                    String resolvedName = SysPropUtil.resolve(name);
                    sourceList.add(new JarConf(resolvedName, includes, excludes));
                }
            } catch (IllegalArgumentException exc) {
                RebelLog.echo();
                RebelLog.echoPrefix("Error! Invalid '" + child.getName() + "' defined in web link of " + "rebel.xml" + " (" + resolvedLocation + ")" +
                        ": " + exc.getMessage());
                RebelLog.echo();
            }
            // As in the class path reader, the result is null when no child was accepted.
            if (!sourceList.isEmpty()) {
                source = (ItemConf[]) sourceList.toArray(new ItemConf[sourceList.size()]);
            }
       }
       return source;
    }

    private static String[] readIncludes(XmlNode elem) {
        String[] includes = null;
        // A LinkedHashSet keeps the first occurrence of each pattern in order, with attribute
        // tokens first and then include elements.
        Collection includesList = new LinkedHashSet();

        // handle all attribute values first
        String includesAttr = XmlParser.getAttribute(elem, XML_ATTRIBUTE_INCLUDES);
        if (includesAttr != null) {
            // Tokens are split on commas, trimmed, and have one leading slash removed before
            // insertion, so "/a, a" yields the single pattern a.
            for (StringTokenizer tokenizer = new StringTokenizer(includesAttr, ","); tokenizer.hasMoreTokens(); ) {
                String token = tokenizer.nextToken().trim();
                includesList.add(removeLeadingSlash(token));
            }
        }

        // handle elements then
        XmlNode[] includeElems = XmlParser.findChildren(elem, XML_ELEMENT_INCLUDE);
        for (int i = 0; i < includeElems.length; i++) {
            String name = XmlParser.getRequiredAttribute(includeElems[i], XML_ATTRIBUTE_NAME);
            includesList.add(removeLeadingSlash(name));
        }

        // form result
        if (!includesList.isEmpty()) {
            // Null rather than an empty array signals that no includes were given.
            includes = (String[]) includesList.toArray(new String[includesList.size()]);
        }

        return includes;
    }

    private static String[] readExcludes(XmlNode elem) {
        String[] excludes = null;
        Collection excludesList = new LinkedHashSet();

        // handle all attribute values first
        String excludesAttr = XmlParser.getAttribute(elem, XML_ATTRIBUTE_EXCLUDES);
        if (excludesAttr != null) {
            for (StringTokenizer tokenizer = new StringTokenizer(excludesAttr, ","); tokenizer.hasMoreTokens(); ) {
                String token = tokenizer.nextToken().trim();
                // Unlike includes, exclude tokens are added before the slash is removed, so
                // duplicates are judged on the raw text: "/a,a" gives two entries a.
                excludesList.add(token);
            }
        }

        // handle elements then
        XmlNode[] excludeElems = XmlParser.findChildren(elem, XML_ELEMENT_EXCLUDE);
        for (int i = 0; i < excludeElems.length; i++) {
            String name = XmlParser.getRequiredAttribute(excludeElems[i], XML_ATTRIBUTE_NAME);
            excludesList.add(name);
        }

        // form result
        if (!excludesList.isEmpty()) {
            // Normalization runs after deduplication and copies the set into a list of patterns,
            // each without one leading slash.
            List normalized = new ArrayList();
            for (Iterator i = excludesList.iterator(); i.hasNext(); ) {
                String exclude = (String) i.next();
                normalized.add(removeLeadingSlash(exclude));
            }
            excludes = (String[]) normalized.toArray(new String[normalized.size()]);
        }

        return excludes;
    }

    private static String removeLeadingSlash(String str) {
        // Only a single slash is removed, e.g. "//x" becomes "/x".
        if (str.startsWith("/")) {
            return str.substring(1);
        }
        return str;
    }

}
