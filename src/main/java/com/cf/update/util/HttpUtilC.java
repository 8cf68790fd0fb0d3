package com.cf.update.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtilC {

    /**
     * 下载文件到 dir/fileName，在当前线程执行，失败时只打印异常
     */
    public static void downloadFile(Context context, String url, String dir, String fileName) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File dirFile = new File(dir);
            dirFile.mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            in = conn.getInputStream();
            out = new FileOutputStream(new File(dirFile, fileName));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
