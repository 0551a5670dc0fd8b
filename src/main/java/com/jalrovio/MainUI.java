/*
 * Declares an empty subclass of com.prilelix.MainUI under this package name.
 */
package com.jalrovio;

public class MainUI extends com.prilelix.MainUI {
}
