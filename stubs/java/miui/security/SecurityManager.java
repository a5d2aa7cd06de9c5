// Stand-in for the MIUI framework's miui.security.SecurityManager (the "security" system service,
// not served anywhere): app lock (access control) is never set here, so no package is locked.
package miui.security;

public class SecurityManager {

    public boolean getApplicationAccessControlEnabled(String packageName) {
        return false;
    }

    public boolean checkAccessControlPass(String packageName) {
        return true;
    }
}
