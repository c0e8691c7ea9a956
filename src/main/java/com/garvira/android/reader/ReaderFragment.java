/*
 * Shows one epub component in a paginated WebView and overlays note-count bubbles and highlights
 * on its sentences. setupFragment must be called before onCreateView, which loads the HTML through
 * LoadDataTask; ReaderWebViewClient.onPageFinished then flushes onReady, sets the body classes and
 * calls loadBubbles. Native code reaches the page only through execJS, which queues scripts in
 * onReady until the page has loaded and afterwards runs them on the UI thread. Scripts that return
 * a value are wrapped in Native.callback with an index into jsCallbacks, and JsBridge.callback
 * routes the value back. Server bubble data fills notesCounts, highlighted and the annotation
 * sets, which positionBubbles, positionBubble and highlight read and update.
 */
package com.garvira.android.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.x;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Chapter;
import com.garvira.android.models.Component;
import com.garvira.android.models.Document;
import com.garvira.android.models.Epub;
import com.garvira.android.models.Sentence;
import com.garvira.android.ui.Bubble;
import com.garvira.android.ui.BubbleType;
import com.garvira.android.utils.DisplayUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderFragment extends Fragment {
	/**
	 * Greedy with DOTALL, so it spans from the first "<head" to the last "</head>" across line
	 * breaks, in any letter case.
	 */
	static final Pattern HEAD_PATTERN = Pattern.compile("<head.*</head>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Built once per process in onCreateView, with the large stylesheet on tablets; LoadDataTask
	 * inserts it into every chapter.
	 */
	static String HEADER = null;

	public static interface Callback<RESULT> {
		public void run(RESULT result);
	}

	/**
	 * Implemented by the hosting screen; the fragment and its web clients call it for load events,
	 * display settings, taps and scrolling.
	 */
	public static interface ChromeListener {
		public void webviewLoaded();

		public void pageLoaded();

		public void pageToBeLoaded();

		public boolean nightMode();

		public boolean largeFont();

		public String readingFilter();

		public boolean chromeVisible();

		public void toggleChrome();

		public void showAnnotations(int sentence);

		public void selectSentence();
		
		public void goToHref(String href);

		public void pageChanged(int sentence);

		public void hideTooltip();
	}

	Component component;
	private Document document;
	private Epub epub;

	public JsBridge jsBridge;
	/**
	 * Sentence number to the server id of the user's own highlight; a stored id makes highlight
	 * remove it instead of adding one.
	 */
	public SparseArray<String> highlighted;
	public Set<Integer> shareTwitter;
	public Set<Integer> shareFacebook;

	/**
	 * Sentences with the user's own notes, and below, with any notes; membership in either gives
	 * the bubble the annotation style.
	 */
	private Set<Integer> annotatedMine;
	private Set<Integer> annotated;

	/**
	 * Counts that arrived while a positioning pass was running; the finishing pass swaps them in
	 * and runs once more.
	 */
	SparseIntArray tmpNotesCounts;
	SparseIntArray notesCounts;

	/**
	 * Sentence number to the overlay layout added to the web view; null until the first
	 * positioning pass.
	 */
	SparseArray<RelativeLayout> bubbles;
	PaginatedWebView webView;
	public ChromeListener chromeListener;
	/**
	 * Pending result callbacks; a callback's list index is the id the page passes back to
	 * Native.callback.
	 */
	List<Callback<String>> jsCallbacks;
	SpringSystem springSystem;

	/**
	 * Scripts waiting for the page to finish loading; onPageFinished runs them and sets this to
	 * null, after which execJS runs scripts at once.
	 */
	List<Runnable> onReady = new LinkedList<Runnable>();

	/**
	 * Last sentence asked for by scrollTo(int), stored before clamping.
	 */
	private int scrolledTo = 0;

	public int selectedSentence;
	/**
	 * True while a positionBubbles pass is waiting for its JavaScript results.
	 */
	boolean positioningBubbles = false;

	public ReaderFragment() {
		bubbles = null;
	}

	public void setupFragment(Epub epub, Document document, Component component,
							  ChromeListener chromeListener) {
		this.epub = epub;
		this.document = document;
		this.component = component;
		this.chromeListener = chromeListener;
		// The bridge, callback list and tables exist only from here on; execJS and JsBridge depend
		// on them.
		jsBridge = new JsBridge(this);
		jsCallbacks = new ArrayList<Callback<String>>();
		highlighted = new SparseArray<String>();
		notesCounts = new SparseIntArray();

		// One spring system drives every bubble animation of this fragment.
		springSystem = SpringSystem.create();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without setupFragment no view is inflated, and null is returned below.
		if (chromeListener != null) {
			chromeListener.pageToBeLoaded();
			webView = (PaginatedWebView) inflater.inflate(
					R.layout.fragment_reader, container, false);
			configureWebView();
			if (HEADER == null)
			{
				// Check if it's a tablet
				if (getResources().getBoolean(R.bool.isTablet))
					HEADER = "<head><link rel='stylesheet' type='text/css' href='android_asset/reader/readerLarge.css'>"
							+ "<script type='text/javascript' src='android_asset/reader/zepto.min.js'></script>"
							+ "<script type='text/javascript' src='android_asset/reader/reader.js'></script>"
							+ "<script type='text/javascript' src='android_asset/reader/glimg.js'></script></head>";
				else
				{
					HEADER = "<head><link rel='stylesheet' type='text/css' href='android_asset/reader/reader.css'>"
							+ "<script type='text/javascript' src='android_asset/reader/zepto.min.js'></script>"
							+ "<script type='text/javascript' src='android_asset/reader/reader.js'></script>"
							+ "<script type='text/javascript' src='android_asset/reader/glimg.js'></script></head>";
				}

			}

			// Runs after HEADER is chosen, because the load task inserts it.
			loadData();
		}
		return webView;
	}

	private void configureWebView() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		webView.setWebViewClient(new ReaderWebViewClient(this));
		webView.setWebChromeClient(new ReaderWebChromeClient(this));
		webView.setHorizontalScrollBarEnabled(false);
		// The page reaches JsBridge as Native; the Native.callback wrapper in execJS depends on
		// this name.
		webView.addJavascriptInterface(jsBridge, "Native");

		// Each page flip asks the page for its current sentence and reports that, not the page
		// number, to the listener.
		webView.scrollListener = new PaginatedWebView.ScrollListener() {
			@Override
			public void pageChanged(int page) {
				withCurrentSentence(new Callback<Integer>() {
					@Override
					public void run(Integer sentence) {
						chromeListener.pageChanged(sentence);
					}
				});
			}

			@Override
			public void scrollStarted() {
				chromeListener.hideTooltip();
			}
		};

		// Enable Chrome debugging for webview
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Remote debugging is turned on only for debuggable builds.
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public void loadData() {
		new LoadDataTask(this, epub, component).execute();
	}

	public void refresh() {
		refresh(false);
	}

	public void refresh(boolean keepPosition) {
		if (webView != null) {
			// We set the class on the body depending on the configuration
			if (keepPosition) {
				// The sentence shown now is fetched first; its callback applies the classes again
				// and scrolls back to it, so the reader stays on the same sentence.
				withCurrentSentence(new Callback<Integer>() {
					@Override
					public void run(Integer sentence) {
						refresh(false);
						scrollTo(sentence);
					}
				});
			}

			// %b writes the two flags as true or false literals for the page function.
			execJS(String.format("setBodyClasses(%b, %b)",
					chromeListener.nightMode(), chromeListener.largeFont()));
		}
	}

	public void loadBubbles() {
		// Requests per-sentence note counts for the current reading filter. pageLoaded is reported
		// here only when there are no counts or on error; otherwise positionBubbles reports it
		// after the last result.
		new Component.FetchNoteCounts(this.component, chromeListener.readingFilter()) {
			@Override
			public void onSuccess(JSONObject result, boolean cached) {
				parseBubbleData(result);
				positionBubbles();
				highlightSentences();
				if (notesCounts == null || notesCounts.size() == 0) {
					chromeListener.pageLoaded();
				}
			}

			@Override
			public void onError(x error) {
				chromeListener.pageLoaded();
			}
		};
	}

	public PaginatedWebView getWebView() {
		return webView;
	}

	/**
	 * Clamps to the component's range: with first 10 and last 40, 55 scrolls to 40 and 3 to 10.
	 */
	public void scrollTo(int rawSentence) {
		// Ensure that we scroll to an existing sentence
		int sentence = Math.max(
				Math.min(rawSentence, component.lastSentence),
				component.firstSentence
		);
		execJS(String.format("scrollToSentence(%d)", sentence));
		scrolledTo = rawSentence;
	}

	public void scrollTo(Chapter chapter) {
		String anchor = chapter.anchor();
		if (anchor != null) {
			// Escape the anchor for the JavaScript string literal
			anchor = anchor.replace("\\", "\\\\").replace("'", "\\'");
		}
		execJS(String.format("scrollToAnchor('%s')", anchor));
	}


	final byte[] imageData(String url) throws URISyntaxException {
		String[] pathComponents = component.href.split("/");

		byte[] ret;
		if (pathComponents.length > 1) {
			StringBuilder contextDir = new StringBuilder();
			for (String pc : pathComponents) {
				// The folder is built from every segment whose text differs from the file name.
				if (!pc.equals(pathComponents[pathComponents.length - 1]))
					contextDir.append(pc).append("/");
			}
			contextDir.append(url.substring("glimg://".length()));

			ret = epub.getData(contextDir.toString());
            if (ret == null) {
                // Fall back to the image path on its own
                ret = epub.getData(new URI(url.substring("glimg://".length())).toString());
            }
		} else {
			// Going through URI throws URISyntaxException on a malformed path; both callers catch
			// and log it.
			ret = epub.getData(new URI(url.substring("glimg://".length())).toString())	;
		}
		return ret;
	}

	final void parseBubbleData(JSONObject bubbleData) {
		// Every table is replaced before parsing, so nothing from an earlier fetch survives.
		// counts and sharesMine are read with getJSONObject, which throws when they are absent;
		// the empty catch then keeps whatever was filled before the throw.
		notesCounts = new SparseIntArray();
		highlighted = new SparseArray<String>();
		shareFacebook = new HashSet<Integer>();
		shareTwitter = new HashSet<Integer>();
		annotatedMine =  new HashSet<Integer>();
		annotated =  new HashSet<Integer>();
		try {
			JSONObject counts = bubbleData.getJSONObject("counts");
			for (@SuppressWarnings("unchecked")
				 Iterator<String> i = counts.keys(); i.hasNext();) {
				String key = i.next();
				// Keys are sentence numbers as text: "12": 3 stores a count of 3 for sentence 12.
				notesCounts.put(Integer.parseInt(key), counts.getInt(key));
			}
			JSONObject highlights = bubbleData.optJSONObject("highlightsMine");
			if (highlights != null) {
				for (Iterator<String> i = highlights.keys(); i.hasNext();) {
					String key = i.next();
					highlighted.put(Integer.parseInt(key),
							highlights.getString(key));
				}
			}

			// My annotation
			JSONArray annotations = bubbleData.optJSONArray("notesMine");
			if (annotations != null) {
				int n = annotations.length();
				for (int i = 0; i < n; ++i) {
					annotatedMine.add(annotations.getInt(i));
				}
			}
			// All annotation
			annotations = bubbleData.optJSONArray("notes");
			if (annotations != null) {
				int n = annotations.length();
				for (int i = 0; i < n; ++i) {
					annotated.add(annotations.getInt(i));
				}
			}


			JSONObject shares = bubbleData.getJSONObject("sharesMine");
			JSONArray array = shares.getJSONArray("twitter");
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					shareTwitter.add(array.getInt(i));
				}
			}

			array = shares.getJSONArray("facebook");
			if (array != null) {
				for (int i = 0; i < array.length(); ++i) {
					shareFacebook.add(array.getInt(i));
				}
			}

		} catch (JSONException e) {
		}
	}

	final void positionBubbles() {
		// Not very elegant, but we try to avoid concurrent queries of the
		// bubble positions by buffering the update until the currently
		// running update has finished; we empty the buffer right before
		// finishing the current update
		if (!positioningBubbles) {
			positioningBubbles = true;
			// Old overlays leave the web view before a fresh map replaces them, so each pass
			// redraws every bubble.
			if (bubbles != null) {
				for (int i = 0, n = bubbles.size(); i < n; i++)
					webView.removeView(bubbles.valueAt(i));
			}
			bubbles = new SparseArray<RelativeLayout>(notesCounts.size());

			// We're clearing the bubbles and then repositioning, so actually
			// note that this has to go over all the bubbles, even
			// though they already existed
			final SparseIntArray counts = notesCounts;
			// A one-element array lets the anonymous callbacks count finished results, which a
			// captured local int would not allow.
			final int[] observed = { 0 };

			for (int i = 0, n = notesCounts.size(); i < n; ++i) {
				if (i < counts.size()) {
					final int sentence = counts.keyAt(i);
					// The page answers "x,y" for the sentence; an answer without a comma places no
					// bubble but still counts toward finishing.
					execJS(String.format("positionBubble(%d)", sentence),
							new Callback<String>() {
								@Override
								public void run(String result) {
									String[] parts = result.split(",");
									// The fragment can detach before the answer arrives, so no
									// bubble is built then.
									if (parts.length > 1 && getActivity() != null) {
										positionBubble(sentence,
												Double.parseDouble(parts[0]),
												Double.parseDouble(parts[1]),
												false);
									}
									++observed[0];
										// The last answer ends the pass. Buffered counts start one
										// more pass on the UI thread; otherwise the page is
										// reported as loaded.
										if (observed[0] == counts.size()) {
											positioningBubbles = false;
											if (tmpNotesCounts != null) {
												notesCounts = tmpNotesCounts;
												tmpNotesCounts = null;
												Activity activity = getActivity();
												if (activity != null) activity.runOnUiThread(
														new Runnable() {
															@Override
															public void run() {
																positionBubbles();
															}
														});
											} else {
												chromeListener.pageLoaded();
											}
										}
								}
							});
				}
			}
			// With no counts no callback will ever end the pass, so the flag is cleared here.
			if (counts.size() == 0) {
				positioningBubbles = false;
			}
		} else {
			// A pass is running; its finishing callback picks up these counts.
			tmpNotesCounts = notesCounts;
		}
	}

	final void positionBubble(final int sentence, double x, double y,
			final boolean animate) {
		// Computes the bubble's place in the paginated content and adds it on the UI thread.
		// Example: view width 1080, bubble 50 px, x 2500 and y 300 give page 2, so left is 3*1080
		// - 60 = 3180 and top is 5 + 300 = 305.
		final int width =DisplayUtils.dpToPx(25f, getActivity());
		final int height = DisplayUtils.dpToPx(25f, getActivity());

		int currentPage=(int)(x/webView.getWidth()); //containst the current page
		//Add 1 because js specifies the position of the sentence on the page and not overall
		//Multiply the page width to have it in pixel value
		final AbsoluteLayout.LayoutParams aLp = new AbsoluteLayout.LayoutParams(width, height, (currentPage+1)*webView.getWidth()-(int)(1.2*width),(int)(0.1*height+y));
		final int count = this.notesCounts.get(sentence);

		// SparseIntArray.get gives 0 for a missing sentence, so sentences without counts get no
		// bubble.
		if (count > 0) {
			final boolean isAnnotated = annotatedMine.contains(sentence) || annotated.contains(sentence);
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again because the fragment can detach between posting and
						// running.
						if (getActivity() != null) {
							final RelativeLayout layout = new RelativeLayout(
									getActivity());
							layout.setLayoutParams(new RelativeLayout.LayoutParams(
									width, 
									height));
							final Bubble bubble = new Bubble(getActivity());
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									width,
									height);

							bubble.setLayoutParams(aLp);

							layout.addView(bubble);
							bubble.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									chromeListener.showAnnotations(sentence);
								}
							});

							if (isAnnotated) {
								bubble.setType(BubbleType.ANNOTATION);
							} else {
								if (chromeListener.nightMode()) {
									bubble.setType(BubbleType.NORMAL_NIGHT);
								} else {
									bubble.setType(BubbleType.NORMAL_DAY);
								}
							}

							bubble.setText(String.valueOf(count));
							bubbles.put(sentence, layout);
							webView.addView(layout, aLp);

							// Only bubbles added by highlight animate: the layout starts at half
							// size and the spring moves its scale toward the end value 1.
							if (animate) {
								final Spring spring = springSystem.createSpring();

								layout.setScaleX(0.5f);
								layout.setScaleY(0.5f);

								spring.setVelocity(20);
								spring.setRestSpeedThreshold(90);

								spring.addListener(new SimpleSpringListener() {
									@Override
									public void onSpringUpdate(Spring spring) {
										float scale = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(),
												0, 1, 0, 1); // We use a mapping of 0 to 1
										layout.setScaleX(scale);
										layout.setScaleY(scale);
									}
								});

								spring.setEndValue(1);
							}
						}
					}
				});
			}
		}
	}

	final void highlightSentences() {
		// Applies every stored highlight to the page again after parseBubbleData has rebuilt the
		// map.
		for (int i = 0, n = highlighted.size(); i < n; ++i) {
			setHighlight(highlighted.keyAt(i), true);
		}
	}

	public void setHighlight(int sentence, boolean on) {
		execJS(String.format("setHighlight(%d, %b)", sentence, on));
	}

	public void highlight(final int sentence) {
		// Toggles the user's highlight on a sentence. The page, count and bubble change at once,
		// before the server call; when the call fails a toast is shown and the bubbles are
		// rebuilt.
		final Context context = getActivity().getApplicationContext();
		// We are removing the highlight
		final String highlightId = highlighted.get(sentence);
		if (highlightId != null) {
			setHighlight(sentence, false);
			// Update the map
			highlighted.remove(sentence);
			// Update counter
			int counter = notesCounts.get(sentence);
			// Example: a count of 1 becomes 0 and the bubble is removed; 3 becomes 2 and the label
			// shows 2.
			notesCounts.put(sentence, counter-1);
			// Update UI
			RelativeLayout layout = bubbles.get(sentence);

			if (layout != null) {
				Bubble bubble = (Bubble)layout.getChildAt(0);
				if (counter - 1 == 0) {
					webView.removeView(layout);
					bubbles.remove(sentence);
				}
				else {
					--counter;
					bubble.setText("" + counter);
				}
			}

			JSONObject properties = new JSONObject();
			try {
				properties.put("source", "reader");
				// Analytics event; a JSONException while building its properties is only logged.
				Application.mixpanel.track("Deleted an highlight", properties);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Do the web call
			new Annotation.Delete(highlightId) {
				@Override
				public void onSuccess(JSONObject json, boolean cached) {
					highlighted.remove(sentence);

				}
				@Override
				public void onError(x error) {
					Toast.makeText(context,
							getString(R.string.toast_highlight_later),
							Toast.LENGTH_SHORT).show();
					// The bubbles are rebuilt from notesCounts, which still holds the locally
					// changed count.
					positionBubbles();
				}
			};
		} else if (bubbles != null && notesCounts != null) {
			// We are adding the highlight
			setHighlight(sentence, true);

			JSONObject properties = new JSONObject();
			try {
				properties.put("source", "reader");
				Application.mixpanel.track("Posted an highlight", properties);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Adding requires both tables from an earlier bubble load. A sentence without notes
			// reads 0, so its first highlight makes the count 1.
			int counter = notesCounts.get(sentence);
			notesCounts.put(sentence, counter + 1);
			RelativeLayout layout = bubbles.get(sentence);

			// We add a bubble to an existing sentence
			if (layout != null) {
				Bubble bubble = (Bubble)layout.getChildAt(0);
				++counter;
				bubble.setText("" + counter);
			} else {// We add a bubble to a sentence without bubble
				// A sentence with no bubble gets one placed by the page and added with the grow
				// animation.
				execJS(String.format("positionBubble(%d)", sentence),
                        new Callback<String>() {
                            @Override
                            public void run(String result) {
                                String[] parts = result.split(",");
                                if (parts.length > 1 && getActivity() != null) {
                                    positionBubble(sentence,
                                            Double.parseDouble(parts[0]),
                                            Double.parseDouble(parts[1]), true);
                                }
                            }
                        });
			}

			new Annotation.Highlight(document.id, sentence, false, false) {
				@Override
				public void onSuccess(JSONObject json, boolean cached) {
					try {
						// Storing the server id lets the next highlight call on this sentence
						// delete it; a reply without an id is handled as an error.
						String id = json.getString("id");
						highlighted.put(sentence, id);
					} catch (JSONException e) {
						onError(null);
					}
				}

				@Override
				public void onError(x error) {
					Toast.makeText(context,
							getString(R.string.toast_highlight_later),
							Toast.LENGTH_SHORT).show();
					positionBubbles();
				}
			};
		}
	}

	public void withCurrentSentence(final Callback<Integer> c) {
		// The page must answer with a decimal sentence number, or parseInt throws.
		execJS("currentSentence()", new Callback<String>() {
			@Override
			public void run(String result) {
				c.run(Integer.parseInt(result));
			}
		});
	}

	public void withSentence(final int rawSentence, final Callback<Sentence> c) {
		execJS(String.format("getSentenceText(%d)", rawSentence),
				new Callback<String>() {
					@Override
					public void run(String result) {
						// The page returns the sentence as HTML; it is reduced to plain text, and
						// a null answer becomes an empty string.
						String s = result != null ? Html.fromHtml(result).toString()
								: "";
						c.run(new Sentence(rawSentence, component, s));
					}
				});
	}

	final void execJS(final String js) {
		// Before the page has loaded, scripts wait in onReady and are replayed through this same
		// method; afterwards they run as javascript: URLs on the UI thread. With no activity
		// attached the script is dropped.
		if (getActivity() != null) {
			if (onReady != null) {
				onReady.add(new Runnable() {
					@Override
					public void run() {
						execJS(js);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + js);
					}
				});
			}
		}
	}

	private void execJS(String js, Callback<String> callback) {
		jsCallbacks.add(callback);
		// Makes the page pass the value to JsBridge.callback: the third registered callback turns
		// currentSentence() into Native.callback(2, currentSentence()).
		execJS(String.format("Native.callback(%d, %s)", jsCallbacks.size() - 1,
				js));
	}
}
