/*
 * Gives a WAR layout one view over its root directory, its classes directory and its library
 * sources, which subclasses supply through the three abstract getters. Path, URL and byte lookups
 * go straight to the root source. Local-resource and rebel-source lookups search the classes
 * source first, then each library in the order getLibSources iterates. Subclasses decide where the
 * three sources come from and may swap the library collection between calls.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public abstract class AbstractWarSource implements VirtualSource,
        RebelSourceProvider {

    /**
     * Read once from ConfigChecks when the class is initialised; changing the setting afterwards
     * does not update this flag.
     */
    protected static final boolean debug = ConfigChecks.isEnabled();

    protected abstract DirSource getSource();

    public abstract DirSource getClassesSource();

    /**
     * Elements are cast to ResourceSource in the local-resource lookups and to JarSource in
     * getRebelSources, so every element must be castable to the type each method uses.
     */
    protected abstract Collection getLibSources();

    public VirtualResource getResource3(String name) {
        return getSource().getResource3(name);
    }

    public boolean hasResource(String name) {
        return getSource().hasResource(name);
    }

    public byte[] readBytes(String name) {
        return getSource().readBytes(name);
    }

    public URL findURL(String name) {
        return getSource().findURL(name);
    }

    public String getRealPath2(String name) {
        return getSource().getRealPath2(name);
    }

    public String getPath2(String name) {
        return getSource().getPath2(name);
    }

    public RebelSource[] getSources() {
        return getSource().getSources();
    }

    public Set getAllPaths() {
        return getSource().getAllPaths();
    }

    public Set getPathsIn(String dir) {
        return getSource().getPathsIn(dir);
    }

    /**
     * First hit wins: a name present both in the classes directory and in a library resolves to
     * the classes copy, and among libraries to the earliest one in iteration order.
     */
    public Resource getLocalResource(String name) {
        Resource resource = getClassesSource().getLocalResource(name);
        if (resource != null) {
            return resource;
        }
        Iterator libIt = getLibSources().iterator();
        while (libIt.hasNext()) {
            ResourceSource jarSource = (ResourceSource) libIt.next();
            resource = jarSource.getLocalResource(name);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Collects matches from every source, classes first, then libraries in iteration order; a null
     * array from any source is skipped.
     */
    public Resource[] getLocalResources(String name) {
        List resources = new ArrayList();

        Resource[] classesResources = getClassesSource().getLocalResources(
            name);
        if (classesResources != null) {
            resources.addAll(Arrays.asList(classesResources));
        }

        Iterator libIt = getLibSources().iterator();
        while (libIt.hasNext()) {
            ResourceSource jarSource = (ResourceSource) libIt.next();
            Resource[] jarResources = jarSource.getLocalResources(name);
            if (jarResources != null) {
                resources.addAll(Arrays.asList(jarResources));
            }
        }

        // Returns null rather than an empty array when neither the classes source nor any library
        // yields a match.
        if (resources.isEmpty()) {
            return null;
        }

        return (Resource[]) resources
            .toArray(new Resource[resources.size()]);
    }

    public RebelSource[] getRebelSources() {
        List rebelSources = new ArrayList();

        RebelSource[] classesResources = getClassesSource().getRebelSources();
        if (classesResources != null) {
            rebelSources.addAll(Arrays.asList(classesResources));
        }

        Iterator libIt = getLibSources().iterator();
        while (libIt.hasNext()) {
            JarSource jarSource = (JarSource) libIt.next();
            RebelSource[] jarResources = jarSource.getRebelSources();
            if (jarResources != null) {
                rebelSources.addAll(Arrays.asList(jarResources));
            }
        }

        if (rebelSources.isEmpty()) {
            return null;
        }

        return (RebelSource[]) rebelSources
            .toArray(new RebelSource[rebelSources.size()]);
    }

    public String toString() {
        return "WAR [" + getSource().getDir().getPath() + "]";
    }

}
