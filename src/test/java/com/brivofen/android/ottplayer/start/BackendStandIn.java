package com.brivofen.android.ottplayer.start;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs the backend stand-in (stubs/backend) once per test JVM on a free local port, and stops it at exit. */
public final class BackendStandIn {
    private static String url;

    private BackendStandIn() { }

    /** The stand-in's base address, e.g. http://127.0.0.1:PORT; started on first use. */
    public static synchronized String url() throws Exception {
        if (url != null) return url;
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(root, "stubs/backend").isDirectory()) root = root.getParentFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String java = System.getProperty("java.home") + "/bin/java";
        Process p = new ProcessBuilder(java, "stubs/backend/BackendStub.java", String.valueOf(port))
            .directory(root).redirectErrorStream(true)
            .redirectOutput(new File(root, "app/target/backend-stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 1200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                url = "http://127.0.0.1:" + port;
                return url;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("backend stand-in did not start");
    }
}
