/*
 * Empty subclass of CompatCore; it inherits everything and adds no members.
 */
package app.compat;

import compatcore.CompatCore;

public class CompatBase extends CompatCore {
}
