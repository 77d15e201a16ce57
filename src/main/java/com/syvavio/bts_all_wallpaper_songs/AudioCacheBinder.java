/*
 * Wraps a service object so a bound client can get it back with getService; the binder keeps that
 * reference for its whole life.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.os.Binder;

/**
 * The binder that AudioCacheService returns from onBind; a bound client of the app reaches the
 * service through it.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    public AudioCacheBinder(final T service) { this.service = service; }

    public T getService() { return service; }
}
