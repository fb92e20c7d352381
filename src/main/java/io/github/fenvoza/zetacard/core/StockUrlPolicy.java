/*
 * Decides which stock card art URLs the app may download: HTTPS only, on Google's image hosts.
 */
package io.github.fenvoza.zetacard.core;

import java.net.URI;
import java.util.Locale;

public final class StockUrlPolicy {
    /**
     * A host matches when it equals an entry or ends with a dot plus the entry, so img.gstatic.com
     * passes but xgstatic.com does not.
     */
    private static final String[] HOSTS = {"gstatic.com", "googleusercontent.com", "ggpht.com"};

    private StockUrlPolicy() {
    }

    public static boolean isAllowed(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            // A null host rejects URIs with no server part, and any user info in the authority
            // rejects the URL outright.
            if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null) return false;
            // Here -1 means no port was written, so the only explicit port accepted is 443.
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String allowed : HOSTS) {
                if (host.equals(allowed) || host.endsWith("." + allowed)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
