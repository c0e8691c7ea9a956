/*
 * Holds one literal int constant, inlined by javac into every reader.
 */
package app.resources;

public final class ExtraResourceIds {

	public static final int resourceId = 2131689472;

}
