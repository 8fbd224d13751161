/*
 * Static helpers for reading a stream into bytes, measuring free space in a hidden app directory
 * on external storage, fetching the app's PackageInfo and formatting a course/page key. The three
 * space methods resolve the directory through getSpaceDirectory, which creates it on first use.
 * They then turn StatFs block counts into whole megabytes, and differ in their threshold and in
 * whether a toast is shown.
 */
package com.syrarel.leiapp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * @Description: 常用操作
 *
 */
public class ApplicationUtil {

    /**
     * 将inputstream 转成 byte[]
     * @param inputStream
     * @return
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) {
        // Null input and any exception during reading both return null, so callers cannot tell
        // them apart; the input stream is not closed here.
        if(inputStream == null){
            return null;
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int ch;
            while ((ch = inputStream.read()) != -1) {
                byteStream.write(ch);
            }
            byte bytes[] = byteStream.toByteArray();
            byteStream.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取当前存储设备空间大小
     * @param context
     * @return
     */
    public static long getFreeSpace(Context context) {
        String path = ApplicationUtil.getSpaceDirectory(context);
        long freeSpace = 0;
        if (path != null) {
            StatFs fs = new StatFs(path);
            // 可用区块数
            long availableBlocks = (long) fs.getAvailableBlocks();
            // 每个区块的大小
            long blockSize = (long) fs.getBlockSize();
            // Integer division truncates: 1,000 free blocks of 4,096 bytes are 4,096,000 bytes,
            // giving 3 MB rather than 3.9. With no directory the result stays 0.
            freeSpace =  (availableBlocks * blockSize) / (1024 * 1024);
        }
        return freeSpace;
    }

    /**
     * 存储空间大小
     * @param context
     * @return  最小5M
     */
    public static boolean checkSpaceAvailability(Context context) {
        String path = ApplicationUtil.getSpaceDirectory(context);
        long freeSpace = 0;
        if (path != null) {
            StatFs fs = new StatFs(path);
            // 可用区块数
            long availableBlocks = (long) fs.getAvailableBlocks();
            // 每个区块的大小
            long blockSize = (long) fs.getBlockSize();
            freeSpace =  (availableBlocks * blockSize) / (1024 * 1024);
            // 可用空间大小小于5M时提示
            if (freeSpace < 5) {
                // Under 5 MB this shows a toast and returns false; a null directory returns false
                // with no toast from this method.
                Toast.makeText(context,R.string.my_store_course_internal_space_full,Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 存储空间大小不提示文案
     * @param context
     * @return true 表示空间不小于50M
     */
    public static boolean checkSpaceAvailabilityNoMsg(Context context) {
        String path = ApplicationUtil.getSpaceDirectory(context);
        long freeSpace = 0;
        if (path != null) {
            StatFs fs = new StatFs(path);
            // 可用区块数
            long availableBlocks = (long) fs.getAvailableBlocks();
            // 每个区块的大小
            long blockSize = (long) fs.getBlockSize();
            freeSpace =  (availableBlocks * blockSize) / (1024 * 1024);
            // The threshold here is 50 MB; the unmounted-storage toast from getSpaceDirectory can
            // still appear.
            if (freeSpace >= 50) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取软件时间缓存目录，需要sd卡
     */
    public static String getSpaceDirectory(Context context) {
        String destDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The leading dot hides the directory. mkdir creates only this last level, and a
            // failed creation or unmounted storage yields null.
            destDir = Environment.getExternalStorageDirectory().toString() + "/.lei";
            File file = new File(destDir);
            if (!file.exists()) {
                if (!file.mkdir()) {// 如果不存在，就建一个
                    destDir = null;
                }
            }
        }else{
            Toast.makeText(context, "请检查SD卡是否插好！", Toast.LENGTH_LONG).show();
        }
        return destDir;
    }

    public static PackageInfo getPackageInfo() {
        PackageManager packageManager = LEIApplication.getInstance().getPackageManager();
        PackageInfo packInfo = null;
        try {
            // On NameNotFoundException the method returns null.
            packInfo = packageManager.getPackageInfo(LEIApplication.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }


    public static String getPageErWeiMaKey(String courseID, String pageID) {
        // For "c1" and "p2" this yields "courseID:c1;pageID:p2"; a null argument appears as the
        // text null.
        return String.format("courseID:%s;pageID:%s", courseID, pageID);
    }
}
