// Stand-in for the app's backend: a JUnit 4 rule that runs BackendServer for a test and points
// the JVM's standard proxy setting at it, so http://api.example/ and the other hosts reach it.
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
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public BackendServer server() {
        return server;
    }
}
