/*
 * Builds and runs the comic reader: it loads the comics XML, merges the config section picked by
 * the distribution info, builds sorted pages, a text background, prev/next/recycle buttons and
 * music, then draws the current page. flipPage steps through a page's text lines and, at its ends,
 * runs a flip animation that swaps pages midway. onPause releases GL and audio resources and
 * onResume restores them, in reverse order. checkButtonsState needs pages to hold at least one
 * page.
 */
package com.selvotro.comics;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.selvotro.comics.gl.FlipperOverlay;
import com.selvotro.comics.misc.XMLResource;
import com.selvotro.comics.page.Page;
import com.selvotro.comics.page.PageBuilder;
import com.selvotro.comics.page.PageException;
import com.selvotro.comics.page.TextBg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComicsManager extends ControlsOverlay {
	private enum FlipType {
		PREV,
		NEXT,
		RECYCLE
	}
	private static final String NODE_NAME = "comics";
	/**
	 * Physical button size in inches, passed to PageBuilder.
	 */
	private static final float BUTTON_INCH_SIZE = 0.3f; 
	/**
	 * The text height in pixels is dpi divided by this; for example, 210 dpi gives 20 px.
	 */
	private static final float TEXT_LINES_PER_INCH = 10.5f; 
	private static final String PREV_BTN_NAME = "prev";
	private static final String NEXT_BTN_NAME = "next";
	private static final String RECYCLE_BTN_NAME = "recycle";
	private static final String DOWNLOAD_OR_PLAY_BTN_NAME = "downloadOrPlay";
	
	private FlipperOverlay comicsFlipper = new FlipperOverlay();
	private ArrayList<Page> pages = null;
	private TextBg textBg = null;
	private ComicsMusic music = null;
	private int pageWidth = 0;
	private int pageHeight = 0;
	private String textBgName = "";
	private float textToPage = 0.0f;
	private int currentPage = 0;
	
	private Button buttonPrev = null;
	private Button buttonNext = null;
	private Button buttonRecycle = null;

	public ComicsManager() throws ComicsException {
		Document document = null;
		try {
			document = XMLResource.load(CommonOptions.getResources(), R.xml.comics);
		} catch (Exception e) {
			throw ComicsException.fromException(ComicsException.MessageId.XML_LOADING_FAILED, e);
		}
		
		// Must run before the comics node is read, since it splices the chosen configuration's
		// children into the tree.
		applyConfiguration(document);
		ArrayList<Node> nodes = XMLResource.findChildNodes(document, NODE_NAME);
		if (nodes.size() == 0) {
			throw new ComicsException(ComicsException.MessageId.COMICS_NO_COMICS_NODE, "");
		}
		
		Node comicsNode = nodes.get(0);
		
		readAttributes(comicsNode);
		float pixelTextHeight = CommonOptions.getDpi() / TEXT_LINES_PER_INCH;
		// The order matters: pages must exist before the buttons, because initButtons calls
		// checkButtonsState, which reads the current page.
		PageBuilder pageBuilder = new PageBuilder(pageWidth, pageHeight, textToPage, pixelTextHeight, BUTTON_INCH_SIZE);
		initPages(comicsNode, pageBuilder);
		textBg = pageBuilder.newTextBg(textBgName);
		
		initButtons(pageBuilder);
		
		// Uses the first music element anywhere in the document.
		music = new ComicsMusic(document.getElementsByTagName(ComicsMusic.NODE_NAME).item(0));
	}
	
	public void flipPage(FlipType type) {
		// For PREV or NEXT, the page is first asked to step a text line; a false return means the
		// page handled the step itself, so only the buttons are refreshed. RECYCLE always
		// animates, and nextLine is only called for NEXT.
		if (type == FlipType.PREV && !pages.get(currentPage).prevLine() || type == FlipType.NEXT && !pages.get(currentPage).nextLine()) {
			checkButtonsState();
		} else {
			comicsFlipper.start(0.3f, type, new FlipperOverlay.OnStateEvent() {
				@Override
				public void onStateEvent(FlipperOverlay.State state, Object options) {
					// The page swap happens at the flip's midpoint: the old page's resources are
					// released before the index moves, then the new page is loaded and started.
					if (state == FlipperOverlay.State.FLIP) {
						pages.get(currentPage).release();
						switch ((FlipType)options) {
						case PREV:
							// Clamped at both ends, so flipping past the first or last page
							// reloads the same page.
							if (currentPage != 0) {
								currentPage--;
							}
							break;
						case NEXT:
							if (currentPage != pages.size() - 1) {
								currentPage++;
							}
							break;
						case RECYCLE:
							FlurryEvents.recycleClick(pages.get(currentPage).getNumber());
							// Recycle logs the page it was pressed on and returns to the first
							// page.
							currentPage = 0;
							break;
						default:
							break;
						}
						pages.get(currentPage).init();
						checkButtonsState();
						pages.get(currentPage).play();
					}
				}
			});
		}
	}
	
	public void onDownloadOrPlay() {
		Intent intent = null;
		boolean installed = ComicsActivity.getDistributionInfo().isWarspearInstalled();
		// If the target app is missing, its download URL is opened; otherwise its launch intent is
		// used.
		if (!installed) {
			FlurryEvents.downloadClick();
			String downloadUrl = ComicsActivity.getDistributionInfo().getDownloadUrl();
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		} else {
			FlurryEvents.playClick();
			PackageManager packageManager = CommonOptions.getActivity().getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(DistributionInfo.WARSPEAR_PACKAGE_NAME);
		}
		// A null launch intent leaves the reader open and does nothing else.
		if (intent != null) {
			CommonOptions.getActivity().startActivity(intent);
			CommonOptions.getActivity().finish();
		}
	}
	
	@Override
	public void onPause() {
		music.pause();
		textBg.release();
		// GL and audio resources are freed before the base overlay pauses; onResume restores them
		// in reverse order.
		pages.get(currentPage).release();
		comicsFlipper.release();
		super.onPause();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		comicsFlipper.init();
		textBg.init();
		pages.get(currentPage).init();
		music.play();
		pages.get(currentPage).play();
	}

	@Override
	public void onDraw() {
		// Draws back to front: the text background, the page, the base overlay's content, then the
		// flip animation on top.
		textBg.draw();
		pages.get(currentPage).draw();
		super.onDraw();
		comicsFlipper.draw();
	}

	/****************************** private methods ******************************/
	
	private void readAttributes(Node comicsNode) throws ComicsException {
		// Each key starts as "", so a missing pageWidth, pageHeight or textToPage fails to parse
		// and raises COMICS_BAD_ATTRIBUTE_VALUE.
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("pageWidth", "");
		attributes.put("pageHeight", "");
		attributes.put("textBgName", "");
		attributes.put("textToPage", "");
		XMLResource.readAttributes(comicsNode, attributes);

		try {
			pageWidth = Integer.parseInt(attributes.get("pageWidth"));
			pageHeight = Integer.parseInt(attributes.get("pageHeight"));
			// Lowercased because Android resource names are lowercase.
			textBgName = attributes.get("textBgName").toLowerCase(Locale.ENGLISH);
			textToPage = Float.parseFloat(attributes.get("textToPage"));
		} catch (NumberFormatException e) {
			throw new ComicsException(ComicsException.MessageId.COMICS_BAD_ATTRIBUTE_VALUE, "");
		}
		if (pageWidth == 0 || pageHeight == 0) {
			throw new ComicsException(ComicsException.MessageId.COMICS_NO_NATIVE_RESOLUTION, "");
		}
	}
	
	private void sortPages() {
		// Sorts by page number. After each swap i is decremented, so the same position is checked
		// again; for example, numbers [3,1,2] become [1,3,2] and then [1,2,3].
		for (int i = 0; i < pages.size(); i++) {
			Page lowPage = pages.get(i);
			int low = lowPage.getNumber();
			for (int j = i + 1; j < pages.size(); j++) {
				Page highPage = pages.get(j);
				int hi = highPage.getNumber();
				if (low > hi) {
					pages.set(i, highPage);
					pages.set(j, lowPage);
					i--;
					break;
				}
			}
		}
	}
	
	private void initButtons(PageBuilder pageBuilder) {
		float dst_width = CommonOptions.getWidth();
		float dst_height = CommonOptions.getHeight();

		PointF prev_size = new PointF();
		PointF prev_pos = new PointF();
		pageBuilder.reservePrevButton(prev_size, prev_pos, BUTTON_INCH_SIZE);
		PointF next_size = new PointF();
		PointF next_pos = new PointF();
		pageBuilder.reserveNextButton(next_size, next_pos, BUTTON_INCH_SIZE);
		PointF rec_size = new PointF(prev_size.x, prev_size.y);
		PointF rec_pos = new PointF(0, 0);
		
		// The recycle hit area is 1.75 times the button size at the top-left corner; for example,
		// a 60 px button gives a 105 × 105 area.
		RectF rec_area = new RectF(0.0f, 0.0f, rec_size.x * 1.75f, rec_size.y * 1.75f);
		// The prev and next hit areas split the screen below the recycle area into left and right
		// halves; the width is the larger screen dimension.
		RectF prev_area = new RectF(0.0f, rec_area.bottom, dst_width / 2.0f, dst_height);
		RectF next_area = new RectF(dst_width / 2.0f, rec_area.bottom, dst_width, dst_height);

		buttonPrev = new Button(prev_pos, prev_size, prev_area, PREV_BTN_NAME, new Button.OnClickEvent() {
			@Override
			public void onClickEvent() {
				flipPage(FlipType.PREV);
			}
		});
		buttonPrev.setPulsate(true);
		addButton(buttonPrev);
		buttonNext = new Button(next_pos, next_size, next_area, NEXT_BTN_NAME, new Button.OnClickEvent() {
			@Override
			public void onClickEvent() {
				flipPage(FlipType.NEXT);
			}
		});
		buttonNext.setPulsate(true);
		addButton(buttonNext);
		buttonRecycle = new Button(rec_pos, rec_size, rec_area, RECYCLE_BTN_NAME, new Button.OnClickEvent() {
			@Override
			public void onClickEvent() {
				flipPage(FlipType.RECYCLE);
			}
		});
		buttonRecycle.setPulsate(true);
		// Recycle is the only button made visible here; the visibility of prev and next comes from
		// checkButtonsState.
		buttonRecycle.setVisible(true);
		addButton(buttonRecycle);
		
		checkButtonsState();
	}
	
	private void checkButtonsState() {
		boolean isFirstPage = (currentPage == 0);
		boolean isLastPage = (currentPage == pages.size() - 1);
		boolean isFirstLine = pages.get(currentPage).isFirstLine();
		boolean isLastLine = pages.get(currentPage).isLastLine();
		boolean hasText = pages.get(currentPage).hasText();
		// Prev shows unless this is the first page with no earlier text line; next shows unless
		// this is the last page with no later text line.
		buttonPrev.setVisible(!isFirstPage || (hasText && !isFirstLine)); 
		buttonNext.setVisible(!isLastPage || (hasText && !isLastLine)); 
		// On the last page prev is always hidden, whatever the text position.
		if (isLastPage) {
			buttonPrev.setVisible(false);
		}
	}
	
	private void initPages(Node comicsNode, PageBuilder pageBuilder) {
		pages = new ArrayList<Page>();
		ArrayList<Node> pageNodes = XMLResource.findChildNodes(comicsNode, Page.NODE_NAME);
		for (int i = 0; i < pageNodes.size(); i++) {
			Page page = null;
			try {
				page = pageBuilder.newPage(pageNodes.get(i));
			} catch (PageException e) {
				FlurryEvents.logException(e);
				continue;
			}
			pages.add(page);
			// A page's downloadOrPlay button is wired to onDownloadOrPlay and registered with the
			// overlay so it gets touches.
			Button button = page.findButton(DOWNLOAD_OR_PLAY_BTN_NAME);
			if (button != null) {
				button.setOnClick(new Button.OnClickEvent() {
					@Override
					public void onClickEvent() {
						onDownloadOrPlay();
					}
				});
				super.addButton(button);
			}
		}
		// Sorting makes the display order follow page numbers rather than XML order.
		sortPages();
	}
	
	private void applyConfiguration(Document document) {
		String configurationName = ComicsActivity.getDistributionInfo().getConfiguration();
		NodeList confList = document.getElementsByTagName("configuration");
		// The NodeList is live and each pass removes its node, so it is walked from the end.
		for (int i = confList.getLength() - 1; i >= 0; i--) {
			Node confNode = confList.item(i);
			String confNodeName = XMLResource.readAttribute(confNode, "name");
			// Only the configuration whose name matches the distribution's has its children cloned
			// into the parent, in their original order, just before it.
			if (confNodeName != null && confNodeName.equals(configurationName)) {
				Node parentNode = confNode.getParentNode();
				NodeList configChilds = confNode.getChildNodes();
				for (int k = 0; k < configChilds.getLength(); k++) {
					Node childNode = configChilds.item(k);
					Node copyNode = XMLResource.cloneNode(childNode);
					parentNode.insertBefore(copyNode, confNode);
				}
			}
			// Every configuration element is removed, whether it matched or not.
			confNode.getParentNode().removeChild(confNode);
		}
	}
}
