package app.resources;

public final class MiscResourceIds {

	/**
	 * Equals 0x7f100000; the next field follows at 0x7f100001.
	 */
	public static final int resourceIdFirst = 2131755008;
	public static final int resourceIdSecond = 2131755009;

}
