/*
 * Callback with one no-argument method that a Button holds and exposes through getTouchEvent.
 */
package com.sr.resounding.objects;

public interface ButtonTouchEvent {
    public abstract void handleTouch();
}
