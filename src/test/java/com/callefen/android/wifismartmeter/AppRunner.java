package com.callefen.android.wifismartmeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;


/**
 * The start: runs the app in Robolectric (the phone) beside the stand-ins of stubs/, plays the tap
 * script named by -Dscript and prints each screen. Not a test: its name keeps it out of the test run.
 *
 * Script lines: click ID|TEXT, type ID TEXT, pick ITEM, answer BUTTON, menu ID|home, time HH:MM,
 * finger ok|fail, back, wait SECONDS. Lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        try {
            Phone phone = new Phone().start();
            System.out.println(phone.screen());
            List<String> script = Files.readAllLines(Paths.get(System.getProperty("script")));
            for (String line : script) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                play(phone, line.trim().split(" ", 2));
                System.out.println(phone.screen());
            }
        } finally {
            Phone.cloud().stop();
            Phone.lan().stop();
        }
    }

    private static void play(Phone phone, String[] step) {
        String arg = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            case "click": phone.click(arg); break;
            case "type": phone.type(arg.split(" ", 2)[0], arg.contains(" ") ? arg.split(" ", 2)[1] : ""); break;
            case "pick": phone.pick(arg); break;
            case "answer": phone.answer(arg); break;
            case "menu": phone.menu(arg); break;
            case "time": phone.time(Integer.parseInt(arg.split(":")[0]), Integer.parseInt(arg.split(":")[1])); break;
            case "finger": phone.finger(arg.equals("ok")); break;
            case "back": phone.back(); break;
            case "wait": phone.settle(Double.parseDouble(arg)); break;
            default: throw new IllegalArgumentException("Unknown step: " + step[0]);
        }
    }
}
