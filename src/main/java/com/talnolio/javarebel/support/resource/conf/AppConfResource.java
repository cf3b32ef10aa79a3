/*
 * Pairs a located configuration Resource with its parsed AppConf. The resource is required, but
 * the conf may be null, as AppConfUtil.find does for empty files.
 */
package com.talnolio.javarebel.support.resource.conf;

import org.zeroturnaround.javarebel.Resource;

public class AppConfResource {
    private final Resource resource;
    private final AppConf conf;

    public AppConfResource(Resource resource, AppConf conf) {
        if (resource == null) throw new IllegalArgumentException("Resource is required");
        this.resource = resource;
        this.conf = conf;
    }

    public Resource getResource() {
        return resource;
    }

    public AppConf getConf() {
        return conf;
    }

    public String toString() {
        return new StringBuffer().append(resource).append(": ").append(conf).toString();
    }
}
