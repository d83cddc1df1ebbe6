/*
 * Holds one upgrade file's path, name and length; FileOperation opens the file by filePath alone.
 */
package com.melvelia.common;

/**
 * 升级文件的路径、名称和长度
 */
public class FileBean {
    private String filePath;
    private String fileName;
    /**
     * Filled in by the caller; nothing here checks it against the file's actual size.
     */
    private int fileLength;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
}
