/**
 * Holds one static method whose body is empty.
 */
public class NoOp {
    public static void doNothing() {
    }
}
