package b.a.a;

/**
 * Stand-in for a class of an obfuscated annotation/drawing library that is not served (its real
 * name is unknown): only the static branding colour DashboardFragment sets.
 */
public class e0 {
    public static int e0;
}
