/*
 * Placeholder entry point whose main method does nothing when run.
 */
package vtl2.backend.core.tests;

public class Physics_performance_test {

    public static void main(String[] args) {}
}
