/*
 * Lets a task send status lines and progress numbers to a display.
 */
package com.valbeza.ui;

/**
 * Something that can show a line of status text and the progress of a task.
 */
public interface TextDisplayable {

    void displayText(String text);

    void displayProgress(int progress);
}
