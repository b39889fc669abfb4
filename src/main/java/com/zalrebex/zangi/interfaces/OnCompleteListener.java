package com.zalrebex.zangi.interfaces;

/**
 * Told once when a background job (for example deleting the whole history) has finished.
 */
public interface OnCompleteListener {
    void onComplete();
}
