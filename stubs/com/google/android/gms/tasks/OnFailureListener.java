/*
 * Stand-in for Play services' task failure listener (outside code).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
