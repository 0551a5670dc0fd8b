/*
 * Declares an empty class, used as the owner type Download stores in _mgr.
 */
package b00li.tv;

public class DownloadManager {
}
