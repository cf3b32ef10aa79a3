/*
 * Copies file-system events into the owner's currentModified: a deletion sets it to zero, and a
 * modification stores the resource's current timestamp.
 */
package com.talnolio.javarebel;

class FileChangeListener extends FileListenerAdapter {
    private final ReloadableClass owner;

    FileChangeListener(ReloadableClass owner) {
        this.owner = owner;
    }

    public void fileDeleted(int watchID, String rootDirectory, String filePath) {
        owner.currentModified = 0;
    }

    public void fileModified(int watchID, String rootDirectory, String filePath) {
        owner.currentModified = owner.resource.lastModified();
    }
}
