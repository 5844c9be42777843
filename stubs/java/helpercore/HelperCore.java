package helpercore;

/**
 * Stand-in for the unidentified library base class that app.compat.CompatHelperBase extends;
 * nothing uses a member of it, so it declares none.
 */
public class HelperCore {
}
