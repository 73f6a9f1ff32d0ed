// Stand-in for the app's backend: a JUnit 4 rule that runs BackendServer for a test and points
// the JVM's standard proxy settings at it, so http://api.example/ and the other hosts reach it,
// and https hosts through its CONNECT tunnel (the test JVM trusts its certificate, see pom.xml).
package com.drarolia.burn.server;

import org.junit.rules.ExternalResource;

public class BackendRule extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.clearProperty("http.nonProxyHosts");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public BackendServer server() {
        return server;
    }
}
