// Stand-in for Android's android.util.Log on a desktop JVM, where Android's own Log cannot run:
// it prints to standard error in logcat's "D/tag: msg" form.
package android.util;

public final class Log {
    public static int d(String tag, String msg) {
        String line = "D/" + tag + ": " + msg;
        System.err.println(line);
        return line.length();
    }
}
