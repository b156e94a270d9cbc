/*
 * Exposes one permission name string constant, grouped under a nested permission class.
 */
package mirolor.hitwicket.strategy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mirolor.hitwicket.strategy.permission.C2D_MESSAGE";
    }
}
