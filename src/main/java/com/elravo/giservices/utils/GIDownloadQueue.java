package com.elravo.giservices.utils;

/**
 * The download queue GIServices hands to the ads module.
 */
public class GIDownloadQueue {
}
