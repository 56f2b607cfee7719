package ru.cydelio.informprotect.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Класс для хранения текстового кэша в файлах
 */
public class LVT_FileCache {

    private final static String TAG = "TextFileCache";

    //Папка с файлами кэша
    private File cacheDir;

    //Содержимое из кэша и время его сохранения (мс), 0 - если его нет
    public static class FileCache {
        public String content = "";
        public long date = 0;
    }

    public LVT_FileCache(File dir) {
        cacheDir = new File(dir, "text_cache");
        cacheDir.mkdirs();
    }

    //Файл для ключа: ключ содержит ссылку и параметры, поэтому имя - его md5
    private File getFile(String id) {
        return new File(cacheDir, Utils.md5(id));
    }

    //Кладем текст в кэш
    public synchronized void putContent(String id, String content) {
        cacheDir.mkdirs();
        try (OutputStream out = new FileOutputStream(getFile(id))) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "put " + id + ": " + e.getMessage());
        }
    }

    //Получаем текст из кэша по ключу; пустой текст, если его нет
    public synchronized FileCache getContent(String id) {
        FileCache res = new FileCache();
        File file = getFile(id);
        if (!file.exists()) return res;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) bytes.write(buf, 0, len);
            res.content = bytes.toString("UTF-8");
            res.date = file.lastModified();
        } catch (Exception e) {
            Log.e(TAG, "get " + id + ": " + e.getMessage());
        }
        return res;
    }

    //Чистим кэш
    public synchronized void clearAll() {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }
}
