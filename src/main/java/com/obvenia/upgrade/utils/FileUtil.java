/*
 * File helpers for an upgrade flow: checking paths, copying with a sync afterwards, reading raw
 * binary or Intel HEX data into byte arrays, extracting one zip entry to a path, and deleting
 * files. Failures are logged and reported as false or as an empty array rather than thrown; only
 * the File overload of copyFile throws. Streams are released through closeQuietly in finally
 * blocks, so one failing close does not stop the others.
 */
package com.obvenia.upgrade.utils;

import android.os.FileUtils;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * @ClassName: FileUtil
 * @Description: 文件工具类
 */

public class FileUtil {

    private FileUtil() {
    }

    public static boolean isFileExist(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Returns false when the source is missing or the copy throws; otherwise the result is whether
     * the destination exists afterwards.
     */
    public static boolean copyFile(String srcFilePath, String dstFilePath) {
        try {
            File srcFile = new File(srcFilePath);
            File desFile = new File(dstFilePath);
            if (srcFile.exists()) {
                copyFile(srcFile, desFile);
                // The overload returns quietly without copying when it cannot create the parent
                // directory, so the existence check is what decides the result here.
                return desFile.exists();
            }
        } catch (IOException e) {
            CommonLog.e(e);
        }
        return false;
    }

    /**
     * 给路径 path 授予可读权限.
     * @param path path of file
     * @return true授权成功，false授权失败
     */
    public static boolean setReadableIfNecessary(String path) {
        if (isFileExist(path)) {
            File file = new File(path);
            // An already readable file returns true without change; otherwise the result of
            // setReadable(true), which sets the owner's read permission only.
            return file.canRead() || file.setReadable(true);
        }
        return false;
    }

    /**
     * 读取bin文件.
     * @param binPath bin文件的路径
     * @return bin文件的字节数组，如果为空，表示读取失败
     */
    public static byte[] readBin(String binPath) {
        if (!TextUtils.isEmpty(binPath)) {
            File binFile = new File(binPath);
            if(binFile.exists()) {
                // Sized from the file length narrowed to int, before the file is opened.
                byte[] bin = new byte[(int) binFile.length()];
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(binFile);
                    // A single read may return fewer bytes than asked for; a short read is only
                    // logged and the array is still returned, with its unread tail left as zeros.
                    int num = fis.read(bin);
                    if (num != bin.length) {
                        CommonLog.e("Error reading bin(" + binPath + "), wrong buffer length.");
                    }
                    return bin;
                } catch (IOException ioException) {
                    CommonLog.e(ioException);
                    // An empty array is the failure signal, the same value returned for a missing
                    // path.
                    return new byte[0];
                } finally {
                    closeQuietly(fis);
                }
            }
        }
        return new byte[0];
    }

    /**
     * 读取hex文件.
     * @param hexPath hex文件的路径
     * @return hex文件的字节数组，如果为空，表示读取失败
     */
    public static byte[] readHex(String hexPath) {
        // Fixed buffer of 512 * 256 = 131072 bytes; more data is a read failure.
        ByteBuffer bb = ByteBuffer.allocate(512 * 256);
        // Counts data bytes put into the buffer; the result is the first bfSize bytes of its
        // backing array.
        int bfSize = 0;
        if (!TextUtils.isEmpty(hexPath)) {
            File hexFile = new File(hexPath);
            if (hexFile.exists()) {
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(hexPath);
                    bufferedReader = new BufferedReader(fileReader);
                    // 逐行读取
                    String line;
                    // Each line is an Intel HEX record ":LLAAAATT<data>CC". LL is the byte count,
                    // TT the type, and data starts at char 9. For example, ":0300000001020330F7"
                    // gives length 3, type 00 and bytes 01 02 03. Address and checksum are not
                    // read. Data is joined in file order. A short line or non-hex digits are a read
                    // failure.
                    while ((line = bufferedReader.readLine()) != null) {
                        // 每行数值都是以:开始，不是的话证明格式异常，读取失败
                        if (line.startsWith(":")) {
                            // 文件结束
                            if (Integer.parseInt(line.substring(7, 9), 16) == 0x01) {
                                // Record type 01 ends parsing, so any lines after it are ignored.
                                break;
                            }
                            // 数据
                            else if (Integer.parseInt(line.substring(7, 9), 16) == 0x00) {
                                int length = Integer.parseInt(line.substring(1, 3), 16);
                                // 逐个字节入数组
                                for (int i = 0; i < length; i++) {
                                    // Data byte i occupies characters 9+2i and 10+2i; with length
                                    // 3 that is 9–10, 11–12 and 13–14.
                                    bb.put((byte) Integer.parseInt(line.substring(i * 2 + 9, i * 2 + 11), 16));
                                }
                                bfSize += length;
                            }
                        } else {
                            CommonLog.e("HEX Format Error , First Char is not ':'");
                            return new byte[0];
                        }
                    }
                } catch (IOException | NumberFormatException | IndexOutOfBoundsException | BufferOverflowException e) {
                    CommonLog.e("Read HEX fail!", e);
                    return new byte[0];
                } finally {
                    closeQuietly(fileReader);
                    closeQuietly(bufferedReader);
                }
                // Reached at the end record or at end of file; a file with no data records also
                // yields an empty array.
                return Arrays.copyOfRange(bb.array(), 0, bfSize);
            }
        }
        return new byte[0];
    }

    /**
     * 解压
     * @param zipFilePath zip路径
     * @param relativePath 相对路径
     * @param tmpFilePath 解压文件的路径
     * @return true解压成功，false解压失败
     */
    public static boolean unzip(String zipFilePath, String relativePath, String tmpFilePath) {
        // Extracts only the single entry named by relativePath and writes it to tmpFilePath.
        if (isFileExist(zipFilePath)) {
            String realFile = relativePath;
            // 去掉开头的 /
            if (relativePath.startsWith("/") && relativePath.length() > 1) {
                realFile = relativePath.substring(1);
            }
            ZipFile zipFile = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                zipFile = new ZipFile(zipFilePath);
                ZipEntry zipEntry = zipFile.getEntry(realFile);
                if (zipEntry == null) {
                    CommonLog.e(realFile + " does not exist.");
                    return false;
                }
                // The result is not checked: createFile returns false for a file that already
                // exists, and the FileOutputStream below then truncates it.
                createFile(tmpFilePath);
                inputStream = zipFile.getInputStream(zipEntry);
                fileOutputStream = new FileOutputStream(tmpFilePath);
                int len;
                byte[] arr = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1.
                while ((len = inputStream.read(arr)) != -1) {
                    fileOutputStream.write(arr, 0, len);
                }
                return true;
            } catch (IOException e) {
                CommonLog.e(e);
                return false;
            } finally {
                // Runs on every path, including the early return for a missing entry.
                closeQuietly(zipFile);
                closeQuietly(inputStream);
                closeQuietly(fileOutputStream);
            }
        }
        // Also reached when zipFilePath is null or empty.
        CommonLog.e("zip file does not exist.");
        return false;
    }

    /**
     * 删除文件.
     * @param filePath 文件路径
     */
    public static void deleteFileIfExists(String filePath) {
        // A failed delete is silent; the broad catch also logs runtime exceptions raised by the
        // file calls.
        try {
            if(!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            CommonLog.e(e);
        }
    }

    /**
     * Null is accepted, and close errors are logged rather than thrown, so a finally block can
     * close several resources in sequence.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            CommonLog.e(ioe);
        }
    }

    /**
     * Creates missing parent directories first; if that fails it returns without copying and
     * without throwing. A false result from FileUtils.copyFile becomes an IOException. After a
     * successful copy it runs the sync command to flush written data, and that command's outcome
     * is not checked.
     */
    public static void copyFile(File srcFile, File desFile) throws IOException {
        File parentFile = desFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return;
            }
        }
        boolean isSucceed = FileUtils.copyFile(srcFile, desFile);
        if (!isSucceed) {
            throw new IOException();
        }
        CommonUtils.executeCommand("sync");
    }

    /**
     * 在指定路径下创建文件.
     *
     * @param filePathAndName 文件路径
     * @return true创建成功，false创建失败
     */
    private static boolean createFile(String filePathAndName) {
        // Returns true only when a new file is created; a failed mkdirs, an existing file or an
        // IOException all give false.
        File file = new File(filePathAndName);
        File fileParent = file.getParentFile();

        if (fileParent != null && !fileParent.exists()) {
            if (!fileParent.mkdirs()) {
                return false;
            }
        }
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                CommonLog.e(e);
            }
        }
        return false;
    }
}
