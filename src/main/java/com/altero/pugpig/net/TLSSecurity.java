/*
 * Holds the process-wide SSL socket factory and hostname verifier used for HTTPS connections. On
 * the first call that has an application context, checkSecurity tries to install the Play services
 * security provider. If that succeeds, the custom factory is dropped to null. Otherwise, on API 16
 * to 20, a wrapper factory forces TLSv1.2 on each SSL socket. On other API levels the wrapper
 * yields null. The getter and the setter both run checkSecurity first, so the provider check
 * always happens before a factory is read or replaced.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TLSSecurity {
    // Singleton
    private static TLSSecurity StaticSharedManager;
    /**
     * Set only once a context exists, so calls made without a context retry the check later.
     */
    private boolean checkedSecurity = false;
    /**
     * Once true, passing null to setSSLSocketFactory keeps the factory null instead of falling
     * back to the wrapper.
     */
    private boolean securedViaGoogle = false;
    // Forces TLSv1.2 on sockets for API levels 16 to 20
    private DeprecatedTLSSocketFactory deprecatedTLSSocketFactory = new DeprecatedTLSSocketFactory(null);
    /**
     * Starts as the wrapper on API 16 to 20 and as null elsewhere; it becomes null once the
     * provider is installed.
     */
    private SSLSocketFactory sslSocketFactory = deprecatedTLSSocketFactory.getSSLSocketFactory();
    /**
     * Null until setHostnameVerifier stores one.
     */
    private HostnameVerifier hostnameVerifier = null;

    private TLSSecurity() {
    }

    public static TLSSecurity sharedManager() {
        if (StaticSharedManager == null) {
            StaticSharedManager = new TLSSecurity();
        }
        return StaticSharedManager;
    }

    void checkSecurity() {
        if (!checkedSecurity) {
            // Without a context the flag stays false, so a later call tries again.
            if (Application.context() != null) {
                checkedSecurity = true;
                try {
                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                    int status = googleApiAvailability.isGooglePlayServicesAvailable(Application.context());
                    // Installation is also tried when an update is required or in progress. If it
                    // throws, the catch below leaves securedViaGoogle false and the factory
                    // unchanged.
                    if ((status == ConnectionResult.SUCCESS) || (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) || (status == ConnectionResult.SERVICE_UPDATING)) {
                        // Install the GMS security provider, which is more up to date than the stock
                        // security provider of older Android devices.
                        ProviderInstaller.installIfNeeded(Application.context());
                        securedViaGoogle = true;
                        // The installed provider handles modern TLS itself, so the TLSv1.2 wrapper
                        // is dropped.
                        sslSocketFactory = null;
                        Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: done: %s", status);
                    } else {
                        Log.log("TLSSecurity: checkSecurity: ProviderInstaller.installIfNeeded: unavailable: %s", status);
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so a missing Play services library at runtime is also
                    // logged and the current factory stays in place.
                    Log.log("TLSSecurity: checkSecurity: ERROR: %s", e.getLocalizedMessage());
                }
            } else {
                Log.log("TLSSecurity: No context available!");
            }
        }
    }

    HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    SSLSocketFactory getSSLSocketFactory() {
        // Runs the provider check so the first read reflects its outcome.
        checkSecurity();
        return sslSocketFactory;
    }

    void setDeprecatedSslSocketFactory(TrustManager[] trustManagers) {
        // Rebuilds the wrapper with the given trust managers, so later null fallbacks in
        // setSSLSocketFactory use them too. Outside API 16 to 20 the result is still null.
        deprecatedTLSSocketFactory = new DeprecatedTLSSocketFactory(trustManagers);
        setSSLSocketFactory(deprecatedTLSSocketFactory.getSSLSocketFactory());
    }

    void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Null means "use the default": the wrapper if no provider was installed, otherwise null. For
     * example, on API 19 without the provider, null becomes the wrapper; with the provider
     * installed, it stays null. A non-null factory is stored as given.
     */
    void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        checkSecurity();
        if (sslSocketFactory == null) {
            if (!securedViaGoogle) {
                sslSocketFactory = deprecatedTLSSocketFactory.getSSLSocketFactory();
            } else {
                sslSocketFactory = null;
            }
        }
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Delegates to a platform TLS factory and limits every SSL socket it returns to TLSv1.2.
     */
    private class DeprecatedTLSSocketFactory extends javax.net.ssl.SSLSocketFactory {
        private javax.net.ssl.SSLSocketFactory internalSSLSocketFactory;

        DeprecatedTLSSocketFactory(TrustManager[] trustManagers) {
            try {
                // The delegate is built only on API 16 to 20, so on other levels it stays null.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Null key managers and random source select the defaults; null trust managers
                    // select the default trust store.
                    context.init(null, trustManagers, null);
                    internalSSLSocketFactory = context.getSocketFactory();
                }
            } catch (Exception exception) {
                Log.log("DeprecatedTLSSocketFactory: Failed to create DeprecatedTLSSocketFactory: %s", exception.getLocalizedMessage());
            }
        }

        /**
         * Null and non-SSL sockets pass through unchanged. If restricting the protocols fails, the
         * socket is returned with its default protocols.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                try {
                    ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
                } catch (Exception e) {
                    Log.log("DeprecatedTLSSocketFactory: ERROR: %s", e.getLocalizedMessage());
                }
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Each create overload delegates and then applies the TLSv1.2 restriction.
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        SSLSocketFactory getSSLSocketFactory() {
            // Returns null when the delegate was never built, so callers never receive a wrapper
            // with no delegate.
            return (internalSSLSocketFactory != null) ? this : null;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }
    }
}
