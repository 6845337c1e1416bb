package com.obtezo.comicreader;

import android.app.Application;

/**
 * The app's Application; gives the data models a context that outlives any activity.
 */
public class ComicReaderApplication extends Application
{
    private static ComicReaderApplication sInstance;

    /**
     * Null until onCreate has run; only onCreate sets it.
     */
    public static ComicReaderApplication getInstance()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
    }
}
