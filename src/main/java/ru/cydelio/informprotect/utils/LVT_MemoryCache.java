package ru.cydelio.informprotect.utils;

import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Класс для хранения текстового кэша в памяти
 */
public class LVT_MemoryCache {

    private final static String TAG = "TextMemoryCache";

    //Коллекция для хранения кэша
    private Map<String, String> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(10, 1.5f, true));

    //Текущий размер кэша в памяти
    private long size = 0;

    //Лимит кэша
    private long limit = 1000 * 10000; 

    public LVT_MemoryCache() {

        //Определяем лимит MemoryCache 

        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    //Метод для переопределения значения доступной памяти для MemoryCache
    //Если мы ожидаем, что MemoryCache не понадобится вся доступная память
    public void setLimit(long lim) {
        limit = lim;
        Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    //Получение текстового содержимого страницы по ключу
    public String get(String id) {
        try {
            if (!cache.containsKey(id))
                return null;

            //NullPointerException может произойти здесь в java.util.LinkedHashMap.get
            Log.i("TextMemoryCache2","got "+id);
            return cache.get(id);
        } catch (NullPointerException ex) {
            //NPE может быть в теории
            ex.printStackTrace();
            return null;
        }
    }

    //Кладем текстовое содержимое страницы в кэш
    public void put(String id, String text) {
        try {
            if (cache.containsKey(id))
                size -= getSizeInBytes(cache.get(id));
            cache.put(id, text);
            Log.i("TextMemoryCache2","put "+id);
            size += getSizeInBytes(text);
            checkSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    //Удаляем страницу из кэша по ключу
    public void del(String id){
        if (!cache.containsKey(id)) {
            return;
        }

        size -= getSizeInBytes(cache.remove(id));
    }

    //Проверка, что размер кэша не выходит за дозволенный лимит
    private void checkSize() {
        Log.i(TAG, "cache size=" + size + " length=" + cache.size());

        //Проверяем размер кэша и, если размер превышен, чистим кэш
        if (size > limit) {
            //Если размер кэша превышен

            //Получаем итератор по кэшу
            Iterator<Map.Entry<String, String>> iter = cache.entrySet().iterator();

            //Пока размер кэша больше лимита, продолжаем удалять текст
            while (iter.hasNext()) {

                //Получим текст,как Map entry
                Map.Entry<String, String> entry = iter.next();

                //Из размера кэша отнимаем размер удаленного текста
                size -= getSizeInBytes(entry.getValue());

                //Удаляем текст
                iter.remove();

                //Если размер кэша после удаления не превышает лимит,
                //выходим из цикла
                if (size <= limit)
                    break;
            }
            Log.i(TAG, "Clean cache. New size " + cache.size());
        }
    }

    //Чистим кэш
    public void clear() {
        try {
            //NullPointerException может произойти тут в java.util.LinkedHashMap.clear
            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            //NPE может быть в теории
            ex.printStackTrace();
        }
    }

    //Получаем размер строки в байтах.
    long getSizeInBytes(String value) {
        if (value == null)
            return 0;

        return value.getBytes().length;
    }
}
