package com.mivorio.dev230101.app214410;

/**
 * Observer of the audio cache, held by the soundboard screen.
 */
public interface CacheObserver {
}
