/*
 * Part of the stand-ins in stubs/: what a stand-in was sent, kept in order and printed, so that a
 * run and its tests can see it.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Recorder {
    private final String name;
    private final List<String> lines = new ArrayList<>();

    public Recorder(String name) {
        this.name = name;
    }

    public synchronized void record(String line) {
        lines.add(line);
        System.out.println("  [" + name + "] " + line);
    }

    /** What was recorded, oldest first. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }
}
