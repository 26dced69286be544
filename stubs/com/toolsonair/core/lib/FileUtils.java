// Stand-in for the host library's FileUtils (the library can't be had): file name helpers.
package com.toolsonair.core.lib;

import com.toolsonair.core.workflow.model.Workflow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileUtils {
    private FileUtils() {
    }

    /** The path as the workflow gives it: "" for none. */
    public static String checkPath(String _path, Workflow _workflow) {
        return _path == null ? "" : _path;
    }

    /** The file's name without its extension. */
    public static String getNameOfFile(String _path) {
        String name = new File(_path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static String getFileExtensionLowerCase(String _path) {
        String name = new File(_path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** "clip.mp4" -> "clip_&lt;milliseconds&gt;.mp4" */
    public static String extendFilenameWithTimestamp(String _filename) {
        return extendFilename(_filename, String.valueOf(System.currentTimeMillis()));
    }

    /** "clip.mp4" -> "clip_&lt;yyyyMMdd_HHmmss&gt;.mp4" */
    public static String extendFilenameWithDateTime(String _filename) {
        return extendFilename(_filename, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
    }

    private static String extendFilename(String _filename, String _postfix) {
        int dot = _filename.lastIndexOf('.');
        return _filename.substring(0, dot) + "_" + _postfix + _filename.substring(dot);
    }
}
