/*
 * Wraps a local File and exposes its name and absolute path, together with a remote path that
 * stays null until setRemoteFilePath is called.
 */
package com.syrarel.cordova.model;

import java.io.File;

public class FileModel {
    /**
     * 存储原始的文件路径
     */
    private String mRemoteFilePath;

    private File mFile;

    public FileModel(File mFile) {
        super();
        this.mFile = mFile;
    }

    public String getRemoteFilePath() {
        return mRemoteFilePath;
    }

    public void setRemoteFilePath(final String pRemoteFilePath) {
        this.mRemoteFilePath = pRemoteFilePath;
    }

    /**
     * The name and path come straight from the wrapped File, so a null file given to the
     * constructor makes these getters throw.
     */
    public String getFileName() {
        return mFile.getName();
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    public File getFile() {
        return mFile;
    }
}
