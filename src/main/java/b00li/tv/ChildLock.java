/*
 * Guards content with a password kept in AppSettings under "childlock.password". A successful
 * validation is remembered for a session window measured with System.nanoTime. A settings listener
 * ends the session whenever that key changes, so a new password must be entered again. destroy
 * unregisters the listener once.
 */
package b00li.tv;

import b00li.listener.IListener1;
import b00li.settings.AppSettings;

public class ChildLock {
    private AppSettings settings;
    private long lastValidateAt;
    private int eventHandle;

    public ChildLock(AppSettings settings) {
        this.settings = settings;
        this.eventHandle = settings.addUpdateListener(new IListener1<String>(){
            @Override
            public void onListen(String key) {
                if (key.equals("childlock.password"))
                    lastValidateAt = 0;
            }
        });
    }

    public void destroy() {
        if (eventHandle == -1)
            return;
        settings.removeUpdateListener(eventHandle);
        eventHandle = -1;
    }

    public boolean requireChildLock() {
        return requireChildLock(3600 /*an hour*/);
    }

    public boolean requireChildLock(long sessionTime) {
        // lastValidateAt of 0 means no session; e.g. validated 1800 s ago with a 3600 s session,
        // no prompt is needed.
        if (lastValidateAt != 0 && (System.nanoTime() - lastValidateAt) / 1000000000L < sessionTime)
            return false;

        // An empty stored password means the lock is off.
        return !settings.getString("childlock.password").equals("");
    }

    public boolean validateChildLock(String pwd) {
        String currentPassword = settings.getString("childlock.password");

        // With no password set any input passes, and no session is recorded.
        if (currentPassword.isEmpty()) {
            lastValidateAt = 0;
            return true;
        }

        if (currentPassword.equals(pwd)) {
            lastValidateAt = System.nanoTime();
            return true;
        }

        return false;
    }

    public void clearValidateSession() {
        lastValidateAt = 0;
    }

    public void saveChildLockPassword(String newPassword) {
        settings.putString("childlock.password", newPassword);
    }
}
