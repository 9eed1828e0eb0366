/*
 * Copies one file's bytes to another, creating missing parent folders for both, and reports
 * success as a boolean instead of throwing.
 */
package com.zb.facechanger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    
    /**
     * 拷贝文件到指定位置
     * @param from 源文件
     * @param to 目标文件
     */
    public static boolean copyFile(File from, File to) {
        boolean isSucceed = false;
        try {
            if (!from.getParentFile().exists()) from.getParentFile().mkdirs();
            if (!to.getParentFile().exists()) to.getParentFile().mkdirs();

            // A missing source is created empty, so copying it produces an empty target and
            // returns true.
            from.createNewFile();
            to.createNewFile();

            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[1024];
                int readCount = -1;
                while ((readCount = in.read(buffer)) > 0) {
                    out.write(buffer, 0, readCount);
                }
            }
            // Reached only when every step above finished without an exception; both streams are
            // closed first.
            isSucceed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucceed;
    }

}
