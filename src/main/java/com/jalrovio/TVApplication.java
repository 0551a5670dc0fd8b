/*
 * Declares an empty subclass of PrileLixApplication, inheriting all its behaviour unchanged.
 */
package com.jalrovio;

import com.prilelix.PrileLixApplication;

public class TVApplication extends PrileLixApplication {
}
