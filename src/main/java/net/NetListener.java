/*
 * Receives a transfer's downloaded bytes, finished uploads, tick counts and timeouts.
 */
package net;

/**
 * Callbacks of a network transfer.
 */
public interface NetListener {

    void onDownload(String filename, byte[] data);

    void onUpload(String filename);

    void onTick(int count);

    void onTimeout();
}
