/*
 * Deletes a file or a whole directory tree depth-first, removing children before their directory
 * because a non-empty directory cannot be deleted.
 */
package cn.com.nornerel.stmms.ms.commons.utils;

import java.io.File;

/**
 * @Description: 文件操作
 */
public class FileUtil {

    /**
     * 递归删除文件或目录
     */
    public static boolean deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable directory, and that null is
        // what ends the recursion. A child that fails to delete is ignored here, but it then makes
        // the parent's delete return false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
