package com.pelvofen.mailapplib.tools;

import java.io.File;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app's launcher Activity inside Robolectric (outside the surefire test run) and saves
 * a PNG of its window. usage: Screenshot [out.png] [activity class] (defaults: target/screenshot.png,
 * the manifest's MAIN/LAUNCHER activity).
 */
public final class Screenshot {
    public static void main(String[] args) {
        File out = new File(args.length > 0 ? args[0] : "target/screenshot.png").getAbsoluteFile();
        System.setProperty("screenshot.out", out.getPath());
        if (args.length > 1 && !args[1].isEmpty()) System.setProperty("screenshot.activity", args[1]);
        Result r = new JUnitCore().run(LaunchRun.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "screenshot: " + out : "screenshot: FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
