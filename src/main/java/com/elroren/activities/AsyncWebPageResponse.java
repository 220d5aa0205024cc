/*
 * Callback with one method that is handed a String output when some work finishes.
 */
package com.elroren.activities;

public interface AsyncWebPageResponse {
    void processFinish(String output);
}
