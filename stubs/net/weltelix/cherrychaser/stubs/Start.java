/*
 * The start: plays a script (see the README) on the real CherryChaserActivity, with Robolectric
 * standing in for Android and Phone for the rest of the phone.
 *   mvn -q test-compile exec:exec -Dscript=example.play
 */
package net.weltelix.cherrychaser.stubs;

import java.io.BufferedReader;
import java.io.FileReader;

import net.weltelix.cherrychaser.Phone;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Start SCRIPT");
            System.exit(2);
        }
        System.setProperty("cherry.script", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        try (BufferedReader script = new BufferedReader(new FileReader(System.getProperty("cherry.script")))) {
            new Phone(System.out).play(script);
        }
    }
}
