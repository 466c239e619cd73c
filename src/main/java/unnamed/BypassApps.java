package unnamed;

import java.util.Collections;
import java.util.Set;

/**
 * Packages that never use the tunnel, in either proxy mode (the blacklist beside the GMS list in
 * CharonVpnService, TcpConnection and Hy2Connection). This version names none, so the set is empty.
 */
public final class BypassApps {
    public static final Set<String> packages = Collections.emptySet();
}
