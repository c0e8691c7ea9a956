package app.resources;

import com.garvira.android.R;

public final class MiscResourceIds {

	/**
	 * Equals 0x7f100000; the next field follows at 0x7f100001.
	 */
	public static final int resourceIdFirst = 2131755008;
	public static final int resourceIdSecond = 2131755009;

	/** The tab bar's navigation graph, pinned at 0x7f100000 (resourceIdFirst); the code names it both mainGraph and navGraph. */
	public static final int mainGraph = R.navigation.main_graph;
	public static final int navGraph = R.navigation.main_graph;

}
