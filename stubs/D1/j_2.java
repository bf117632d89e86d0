// Adapter: the shrunk name D1.j_2 for kotlin.io.FileWalkDirection (a final enum); D1.i hands the
// constant on to the real one by name.
package D1;

public enum j_2 {
    TOP_DOWN,
    BOTTOM_UP
}
