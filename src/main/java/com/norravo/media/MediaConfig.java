/*
 * Holds the width, height and frame rate that the camera capturer uses whenever capture starts or
 * restarts.
 */
package com.norravo.media;

/**
 * Camera capture format for the local session; all fields are public and mutable.
 */
public class MediaConfig {
    public int videoWidth;
    public int videoHeight;
    public int videoFps;

    public MediaConfig(int width, int height, int fps){
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoFps = fps;
    }
}
