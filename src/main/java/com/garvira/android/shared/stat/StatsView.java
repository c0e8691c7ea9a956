/*
 * Compound view that inflates a fixed layout into itself and shows a label next to a number. Both
 * constructors run the same inflation, so the child views are looked up once and kept in fields.
 * setStats then writes into those fields.
 */
package com.garvira.android.shared.stat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvira.android.R;

public class StatsView extends RelativeLayout {

	protected TextView label;
	protected TextView number;
	protected View whiteOverlay;

	public StatsView(Context context) {
		super(context);

		initViews();
	}

	public StatsView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_stats_view, this);
		label = (TextView) findViewById(R.id.profileStatsLabel);
		number = (TextView) findViewById(R.id.profileStatsNumber);
		whiteOverlay = findViewById(R.id.statsWhiteOverView);
	}

	public void setStats(String label, String number) {
		this.number.setText(number);
		this.label.setText(label);
	}
}
