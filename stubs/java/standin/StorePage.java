package standin;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the store's web site, the details page that GetMarketVersionThread fetches
 * (https://play.google.com/store/apps/details?id=PKG&hl=LANG): 200 and a short page for a package
 * that the store holds, 404 for any other. Every other http or https address fails as with no
 * network. It is reached through the host part, a URL handler factory set once per JVM, so the
 * app's own HttpURLConnection code runs unchanged. The store holds no package until hold() is
 * called.
 */
public class StorePage {
    static final String HOST = "play.google.com";
    static final String PATH = "/store/apps/details";
    private static final Set<String> sHeld = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static boolean sInstalled;

    /** A store that holds nothing, reached from now on by every http and https URL of this JVM. */
    static synchronized void install() {
        sHeld.clear();
        if (!sInstalled) {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") || protocol.equals("https") ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new Page(url);
                }
            } : null);
            sInstalled = true;
        }
    }

    public static void hold(String packageName) {
        sHeld.add(packageName);
    }

    /** The package a details page asks for, from its id parameter; null for any other address. */
    private static String packageOf(URL url) {
        if (!HOST.equals(url.getHost()) || !PATH.equals(url.getPath()) || url.getQuery() == null) {
            return null;
        }
        for (String parameter : url.getQuery().split("&")) {
            if (parameter.startsWith("id=")) {
                return parameter.substring(3);
            }
        }
        return null;
    }

    private static class Page extends HttpURLConnection {
        private byte[] mBody;

        Page(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            String packageName = packageOf(url);
            if (packageName == null) {
                // Every address but a details page fails with UnknownHostException, even one whose
                // real host would answer.
                throw new UnknownHostException(url.getHost());
            }
            connected = true;
            if (sHeld.contains(packageName)) {
                responseCode = HTTP_OK;
                // Only a title, a heading and an Install button, far less than the real page.
                mBody = ("<html><head><title>" + packageName + "</title></head>\n<body><h1>" + packageName
                        + "</h1><button>Install</button></body></html>\n").getBytes(StandardCharsets.UTF_8);
            } else {
                responseCode = HTTP_NOT_FOUND;
            }
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (mBody == null) {
                // An unheld package gives 404 and no body, so this throws FileNotFoundException,
                // as HttpURLConnection does for that code.
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(mBody);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
