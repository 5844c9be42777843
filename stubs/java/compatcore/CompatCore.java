package compatcore;

/**
 * Stand-in for the unidentified library base class that app.compat.CompatBase extends; nothing
 * uses a member of it, so it declares none.
 */
public class CompatCore {
}
