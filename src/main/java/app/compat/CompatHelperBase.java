/*
 * Empty subclass of HelperCore; it inherits everything and adds no members.
 */
package app.compat;

import helpercore.HelperCore;

public class CompatHelperBase extends HelperCore {

}
