package com.vellenix.tv.host;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The TV box that hosts the app (host/start runs it; see the README). It reads the actions from stdin,
 * one a line, and runs the app's process: a JVM of its own that runs TvBoxProcess under JUnit and
 * Robolectric. When that process ends on its own (the app calls System.exit), the box starts a new one
 * with the activity the app asked for last, as Android does, and goes on; when the app stops on an
 * error, the box shows its home screen until ENTER opens the app again.
 *
 * System properties: tvbox.data (the app's data folder), tvbox.server (the backend stand-in),
 * tvbox.work (the box's own files: the app's log), tvbox.cwd (where "shot" files go), tvbox.input
 * (where the actions come from, else stdin: host/start passes its stdin through a pipe, as Maven's
 * build steps would read stdin).
 */
public class TvBox {
    static final String READY = "\u0001ready";
    static final int CRASHED = 3;

    final BufferedReader in;
    final PrintStream out = System.out;
    final Path work = Path.of(System.getProperty("tvbox.work", System.getProperty("java.io.tmpdir")));

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--process")) {
            Result r = JUnitCore.runClasses(TvBoxProcess.class);
            for (Failure f : r.getFailures()) System.err.println(f.getTrace());
            System.exit(r.wasSuccessful() ? 0 : 4);
        }
        System.exit(new TvBox().run());
    }

    TvBox() throws IOException {
        String input = System.getProperty("tvbox.input");
        in = new BufferedReader(new InputStreamReader(input == null ? System.in : new FileInputStream(input), StandardCharsets.UTF_8));
    }

    int run() throws Exception {
        Files.createDirectories(work);
        Path relaunch = work.resolve("relaunch.txt");
        String start = "";
        while (true) {
            Files.deleteIfExists(relaunch);
            Process p = process(start, relaunch);
            boolean[] quit = {false};
            boolean ready = pump(p, quit);
            int code = p.waitFor();
            if (quit[0]) return 0;
            if (!ready && code != CRASHED && !Files.exists(relaunch)) {
                out.println("  the app's process could not start (exit " + code + "); see " + work.resolve("app.log"));
                return 1;
            }
            String next = code == CRASHED || !Files.exists(relaunch) ? "home" : Files.readString(relaunch).trim();
            if (next.equals("home")) {
                out.println("  the app's process ended: the TV shows its home screen");
                if (!home()) return 0;
                start = "";
            } else {
                out.println("  the app's process ended: Android starts the activity it asked for last again");
                start = next;
            }
        }
    }

    Process process(String start, Path relaunch) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-Dtvbox.intent=" + start);
        cmd.add("-Dtvbox.relaunch=" + relaunch);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TvBox.class.getName());
        cmd.add("--process");
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(work.resolve("app.log").toFile())).start();
    }

    /** Passes the process's output on, and one action to it each time it is ready; false if it never got ready. */
    boolean pump(Process p, boolean[] quit) throws IOException {
        BufferedReader from = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        Writer to = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        boolean ready = false;
        for (String line; (line = from.readLine()) != null; ) {
            if (!line.equals(READY)) {
                out.println(line);
                continue;
            }
            ready = true;
            String action = in.readLine();
            if (action == null || action.trim().equals("quit")) quit[0] = true;
            try {
                to.write((action == null ? "quit" : action) + "\n");
                to.flush();
            } catch (IOException ended) {
                // the process ended meanwhile; what it printed last still follows
            }
        }
        return ready;
    }

    /** The TV's home screen while the app is not running; true when ENTER opens the app again. */
    boolean home() throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            String[] w = line.split("\\s+");
            if (w[0].equals("quit")) return false;
            if (w[0].equals("key") && w.length > 1 && (w[1].equals("ENTER") || w[1].equals("DPAD_CENTER"))) return true;
            if (w[0].equals("screen")) out.println("TV home screen (the app is not running; key ENTER opens it)");
            else if (w[0].equals("shot") && w.length > 1) {
                File f = Path.of(System.getProperty("tvbox.cwd", ".")).resolve(w[1]).toFile();
                ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "png", f);
                out.println("  saved " + f);
            } else if (w[0].equals("wait") && w.length > 1) {
                Thread.sleep(Long.parseLong(w[1]));
            } else {
                out.println("  nothing happens: the app is not running");
            }
        }
        return false;
    }
}
