package com.zalrebex.zangi.core.model.sms.info;

import java.io.Serializable;

/**
 * Name parts of a file sent in a file message: "report.pdf" gives file name "report" and file
 * type "pdf".
 */
public class ZangiFileInfo implements Serializable {

    private final String fileName;
    private final String fileType;

    public ZangiFileInfo(String fileName, String fileType) {
        this.fileName = fileName;
        this.fileType = fileType;
    }

    /** Splits at the last dot; a name without a dot has an empty type. */
    public static ZangiFileInfo fromFullName(String fullName) {
        if (fullName == null) {
            return null;
        }
        int dot = fullName.lastIndexOf('.');
        if (dot < 0) {
            return new ZangiFileInfo(fullName, "");
        }
        return new ZangiFileInfo(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFullFileName() {
        return fileType == null || fileType.isEmpty() ? fileName : fileName + "." + fileType;
    }
}
