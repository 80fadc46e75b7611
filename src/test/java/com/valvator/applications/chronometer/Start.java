/*
 * Runs the app under Robolectric as a scripted harness, not as an assertion test. It starts the
 * account server and the Host, prints the first screen, then reads the file named by the script
 * property one line at a time. Each line that is not blank and does not start with # is split into
 * at most three words and handed to run, which calls the matching Host method. A step that throws
 * IllegalArgumentException is printed with !! and the script goes on. The screen is printed after
 * every step, and finally always stops the server.
 */
package com.valvator.applications.chronometer;

import com.telnonex.stubs.AccountServer;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host, Robolectric: the real application from the manifest, the launcher
 * activity ScreenSplash, then every activity the app starts, driven by a script of user actions
 * (-Dscript=FILE, one a line): click ID|TEXT, type ID TEXT, back, wait SECONDS, shot FILE,
 * band SERIAL. After each step it prints the activity, its fragments and the visible texts.
 * Run it with: mvn -B -q test -Dtest=Start -Dscript=run.txt
 * Also: swipe ID left|right, spin N VALUE, turn ID DEGREES; NAME@N names the N-th match;
 * band SERIAL HW, away SERIAL, bluetooth on|off, launch, allow notifications,
 * notify PACKAGE TEXT, clock HH:MM, answer ACTION. The README has every step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp") // the tall phone of the app's tests, where every list row fits
public class Start {
    @Test
    public void start() throws Exception {
        AccountServer server = AccountServer.start(AccountServer.DEFAULT_PORT);
        try {
            Host host = new Host().start();
            System.out.print("== start\n" + host.screen());
            String script = System.getProperty("script");
            // With no script the run ends after the start screen, and finally still stops the
            // server.
            if (script == null || script.isEmpty()) {
                return;
            }
            try (BufferedReader in = new BufferedReader(new FileReader(script))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    try {
                        // A limit of 3 keeps the spaces in the last word: "type search_bar new
                        // york" gives [type, search_bar, new york].
                        run(host, line.split("\\s+", 3));
                    } catch (IllegalArgumentException e) {
                        System.out.println("!! " + e.getMessage());
                    }
                    // Printed after a failed step too, so the log shows the state each step left.
                    System.out.print("== " + line + "\n" + host.screen());
                }
            }
        } finally {
            server.stop();
            // the run ends as a phone's process ends, without a call to the app: Robolectric's
            // teardown calls Application.onTerminate, which a phone never does, only for a set application
            RuntimeEnvironment.application = null;
        }
    }

    private static void run(Host host, String[] w) throws Exception {
        // Rejoins the arguments for steps whose argument may hold spaces: "click Start now" gives
        // rest "Start now", and a step with no argument gives an empty rest.
        String rest = w.length > 2 ? w[1] + " " + w[2] : w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "click":
                // Takes the whole rest, so a click target may be an ID or a text with spaces.
                host.click(rest);
                break;
            case "type":
                host.type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "swipe":
                host.swipe(w[1], w.length > 2 ? w[2] : "");
                break;
            case "spin":
                host.spin(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                break;
            case "turn":
                // turn without degrees parses an empty string, which throws NumberFormatException
                // and is reported as a bad step.
                host.turn(w[1], Double.parseDouble(w.length > 2 ? w[2] : ""));
                break;
            case "back":
                host.back();
                break;
            case "wait":
                // Seconds may be fractional, for example "wait 0.5".
                host.waitFor(Double.parseDouble(w[1]));
                break;
            case "shot":
                host.shot(w[1]);
                break;
            case "band":
                // Three words choose the two-argument form, with the third word parsed as an int.
                if (w.length > 2) {
                    host.band(w[1], Integer.parseInt(w[2]));
                } else {
                    host.band(w[1]);
                }
                break;
            case "launch":
                host.launcher();
                break;
            case "bluetooth":
                // Only the exact lowercase words pass; "On" or "1" gets the usage message.
                if (!w[1].equals("on") && !w[1].equals("off")) {
                    throw new IllegalArgumentException("bluetooth on|off");
                }
                host.bluetooth(w[1].equals("on"));
                break;
            case "away":
                host.away(w[1]);
                break;
            case "allow":
                // rest must be exactly "notifications", so "allow" alone or with more words is
                // rejected.
                if (!rest.equals("notifications")) {
                    throw new IllegalArgumentException("allow notifications");
                }
                host.allowNotifications();
                break;
            case "notify":
                // The text is the third word, with its spaces kept.
                host.notification(w[1], w.length > 2 ? w[2] : "");
                break;
            case "clock":
                host.clock(w[1]);
                break;
            case "answer":
                // The action is the whole rest, spaces included.
                host.answer(rest);
                break;
            default:
                // The caller's catch prints this and goes on to the next line, so an unknown step
                // does not stop the script.
                throw new IllegalArgumentException("unknown step: " + String.join(" ", w));
        }
    }
}
