/*
 * Presents a plain exploded WAR directory as a WAR source: its root, its WEB-INF/classes directory
 * and, when deployed to a web container, a JarSource for each JAR in WEB-INF/lib. All three
 * sources are built once in the constructor.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WarDirSource extends AbstractWarSource {

    private final DirSource rootSource;
    private final DirSource classesSource;
    private final List libSources;

    public WarDirSource(File dir, boolean isDeployedToWebCont) {
        this.rootSource = new DirSource(dir);
        File rootWebInf = new File(dir, "WEB-INF");
        File rootClasses = new File(rootWebInf, "classes");
        this.classesSource = new DirSource(rootClasses);
        this.libSources = new ArrayList();
        // When not deployed to a web container the library list stays empty, so local-resource
        // lookups see only the classes directory.
        if (isDeployedToWebCont) {
            File libDir = new File(rootWebInf, "lib");
            if (libDir.exists()) {
                File[] files = libDir.listFiles(FileUtils.jarFilter);
                for (int i = 0; i < files.length; i++) {
                    this.libSources.add(new JarSource(files[i]));
                }
            }
        }
    }

    public DirSource getSource() {
        return rootSource;
    }

    public DirSource getClassesSource() {
        return classesSource;
    }

    public Collection getLibSources() {
        return libSources;
    }

    public File getDir3() {
        return rootSource.getDir();
    }

    public String toString() {
        return "WAR Dir [" + getDir3().getPath() + "]";
    }

}
