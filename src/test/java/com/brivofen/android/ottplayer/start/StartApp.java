package com.brivofen.android.ottplayer.start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test: surefire excludes it). Launches the app on the Host against the backend
 * stand-in in -Dstart.backend and feeds it a user's actions, one per line, from the file in -Dstart.script
 * (or standard input).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host host = new Host(RuntimeEnvironment.getApplication());
        host.launch(System.getProperty("start.backend", ""));
        String script = System.getProperty("start.script", "-");
        BufferedReader in = new BufferedReader(script.equals("-")
            ? new InputStreamReader(System.in) : new FileReader(script));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (!host.perform(line)) break;
            } catch (Throwable t) {
                System.out.println("! " + t);
                t.printStackTrace(System.out);
            }
        }
        System.out.println("quit");
    }
}
