package com.valbeza.JExpress;

/**
 * Constants shared by the updater classes, which implement this interface.
 */
public interface JExpressConstants {
}
