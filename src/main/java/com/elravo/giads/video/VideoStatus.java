package com.elravo.giads.video;

/**
 * Whether a network has a video to offer.
 */
public enum VideoStatus {
    NO_VIDEO,
    HAS_VIDEO
}
