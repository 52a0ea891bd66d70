/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package solredor.Scydo;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="solredor.Scydo.permission.C2D_MESSAGE";
    }
};
