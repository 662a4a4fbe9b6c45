/*
 * Computes a treemap in which each key added with put gets a rectangle whose area roughly follows
 * its weight inside an inset rectangle. layout sorts items heaviest first and walks them:
 * layoutFrom ends the walk on a single item, on the final one or two items, which share what is
 * left, or once the free area is 2 pixels or thinner. Otherwise layoutItem scores four placements
 * (grow the current row, or slice off the remaining rectangle, each horizontally or vertically) by
 * aspect ratio and applies the lowest. The fields remaining, currentRow, worstRatio and
 * remainingWeight carry state between steps, and getBounds, itemAt and getShare read results, so
 * they belong after layout.
 */
package com.norvora.storagemap;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TreeMapLayout {
	/**
	 * bounds is the inset area being filled; remaining is the part not yet assigned, shrunk by
	 * cutFromRemaining and commitRow.
	 */
	private Rect bounds, remaining;
	/**
	 * remainingWeight drops by each item's weight as layoutItem handles it, so REMAINING slices
	 * are proportional to what is still unplaced.
	 */
	private double totalArea, totalWeight, remainingWeight;
	private ArrayList<LayoutItem> sortedItems = new ArrayList<LayoutItem>();
	/**
	 * Items sharing one strip; grown by commitRow, restarted by cutFromRemaining.
	 */
	private ArrayList<LayoutItem> currentRow = new ArrayList<LayoutItem>();
	private HashMap<Object, LayoutItem> itemsByKey = new HashMap<Object, LayoutItem>();
	/**
	 * Average aspect ratio of currentRow after its last change; scorePrevious rejects additions
	 * that would exceed it.
	 */
	private float worstRatio = Float.MAX_VALUE;
	
	/**
	 * At least 1 for positive sides: 30x10 and 10x30 both give 3.
	 */
	private float aspectRatio(int width, int height) {
		return (width > height) ? (float) width / height : (float) height / width;
	}

	/**
	 * Estimates the item's ratio if it took a weight share of one side of rect with the other side
	 * full; e.g. rect 100x40, share 0.25, HORIZONTAL: height 10, ratio 10.
	 */
	private float aspectFor(LayoutItem item, Orientation o, Rect rect, double totalWeight) {
		int width = rect.width();
		int height = rect.height();

		switch (o) {
		case HORIZONTAL:
			height = (int) (0.5 + (rect.height() * (item.weight / totalWeight)));
			// Even a tiny weight gets a 1-pixel side.
			if (height == 0)
				height = 1;
			break;
		case VERTICAL:
			width = (int) (0.5 + (rect.width() * (item.weight / totalWeight)));
			if (width == 0)
				width = 1;
			break;
		}

		return aspectRatio(width, height);
	}

	/**
	 * Mean ratio of the items' current bounds; an empty collection gives NaN (0/0).
	 */
	private float averageAspect(Collection<LayoutItem> items) {
		float sumOfRatios = 0.0f;
		for (LayoutItem item : items) {
			sumOfRatios += aspectRatio(item.bounds.width(), item.bounds.height());
		}
		return sumOfRatios / items.size();
	}

	/**
	 * Ties keep the earlier pair, PREVIOUS before REMAINING and HORIZONTAL before VERTICAL. If
	 * every score is Float.MAX_VALUE none is strictly lower, so nothing is placed, yet
	 * remainingWeight still drops.
	 */
	private void layoutItem(LayoutItem item) {
		float lower = Float.MAX_VALUE;
		Anchor bestAnchor = null;
		Orientation bestOrientation = null;

		for (Anchor a : Anchor.values()) {
			for (Orientation o : Orientation.values()) {
				float score = scoreOption(item, a, o);
				if (score < lower) {
					lower = score;
					bestAnchor = a;
					bestOrientation = o;
				}
			}
		}

		if ((bestAnchor != null) && (bestOrientation != null)) {
			placeItem(item, bestAnchor, bestOrientation);
		}
		remainingWeight -= item.weight;
	}

	private void placeItem(LayoutItem item, Anchor a, Orientation o) {
		switch (a) {
		case PREVIOUS:
			commitRow(item, o);
			break;
		case REMAINING:
			cutFromRemaining(item, o);
			break;
		}
	}

	/**
	 * Slices the item off the top (HORIZONTAL) or left (VERTICAL) of remaining, then starts a new
	 * row holding only this item and resets worstRatio. rx and ry start as the full width and
	 * height, so the uncut side spans all of remaining. Example: remaining 100x50, share 0.3,
	 * VERTICAL: rx = 30, placed 30x50, remaining keeps 70x50.
	 */
	private void cutFromRemaining(LayoutItem item, Orientation o) {
		int rx = remaining.width();
		int ry = remaining.height();
		int rw = remaining.width();
		int rh = remaining.height();
		int x = remaining.left;
		int y = remaining.top;

		switch (o) {
		case HORIZONTAL:
			ry = (int) (0.5 + (remaining.height() * (item.weight / remainingWeight)));
			if (ry == 0) {
				ry = 1;
			} else {
				// Capping at rh - 1 leaves remaining at least one pixel tall.
				if (ry >= rh) {
					ry = rh - 1;
				}
			}
			y += ry;
			rh -= ry;
			break;
		case VERTICAL:
			rx = (int) (0.5 + (remaining.width() * (item.weight / remainingWeight)));
			if (rx == 0) {
				rx = 1;
			} else {
				if (rx >= rw) {
					rx = rw - 1;
				}
			}
			x += rx;
			rw -= rx;
			break;
		}

		Rect placed = new Rect(remaining.left, remaining.top, remaining.left + rx, remaining.top + ry);
		remaining = new Rect(x, y, x + rw, y + rh);
		item.bounds = placed;

		currentRow.clear();
		currentRow.add(item);
		worstRatio = Float.MAX_VALUE;
	}

	/**
	 * Stacks row items inside rowBounds(next) by their share of row plus next, top to bottom or
	 * left to right, and gives next whatever span is left. It writes item.bounds in place, which
	 * is why worstWith passes copies.
	 */
	private void layoutRow(LayoutItem next, ArrayList<LayoutItem> row, Orientation o) {
		Rect rect = rowBounds(next);
		int x = rect.left;
		int y = rect.top;
		int height = rect.height();
		int width = rect.width();
		// Sums the real currentRow even when row holds copies; copy keeps each weight, so the
		// totals match.
		long totalWeight = currentRowWeight() + next.weight;

		for (LayoutItem item : row) {
			if (o == Orientation.HORIZONTAL) {
				int itemHeight = (int) (0.5 + ((float) height * item.weight / totalWeight));
				if (itemHeight == 0) {
					itemHeight = 1;
				} else {
					// An item that would overflow takes half of the space still free, leaving room
					// for next.
					if (y + itemHeight > rect.bottom)
						itemHeight = (rect.bottom - y) / 2;
				}
				item.bounds = new Rect(x, y, x + width, y + itemHeight);
				y += itemHeight;
			} else {
				int itemWidth = (int) (0.5 + ((float) width * item.weight / totalWeight));
				if (itemWidth == 0) {
					itemWidth = 1;
				} else {
					if (x + itemWidth > rect.right)
						itemWidth = (rect.right - x) / 2;
				}
				item.bounds = new Rect(x, y, x + itemWidth, y + height);
				x += itemWidth;
			}
		}

		// next runs to the strip's far edge, absorbing rounding left by earlier items.
		if (o == Orientation.HORIZONTAL) {
			int itemHeight = rect.bottom - y;
			next.bounds = new Rect(x, y, x + width, y + itemHeight);
		} else {
			int itemWidth = rect.right - x;
			next.bounds = new Rect(x, y, x + itemWidth, y + height);
		}
	}

	/**
	 * A rect stopping short of the right edge but reaching the bottom is a column, so rowBounds
	 * widens it.
	 */
	private boolean isRightStrip(Rect rect) {
		return (rect.right < bounds.right) && (rect.bottom == bounds.bottom);
	}

	// Returns true while the remaining area is large enough to keep laying out items one by one.
	private boolean layoutFrom(ArrayList<LayoutItem> items, int pos) {
		// A lone item gets the whole remaining area.
		if (items.size() == 1) {
			LayoutItem first = items.get(0);
			first.bounds = new Rect(remaining);
			return false;
		}

		// Stepwise layout continues only while both sides of remaining exceed 2 pixels; the last two
		// items share what remains.
		if ((remaining.width() > 2) && (remaining.height() > 2)) {
			if (pos >= items.size() - 2) {
				if (pos == (items.size() - 1)) {
					LayoutItem last = items.get(pos);
					last.bounds = new Rect(remaining);
					return false;
				} else {
					LayoutItem a = items.get(pos);
					LayoutItem b = items.get(pos + 1);
					// a's share of the pair; weights 3 and 1 split the longer side at 75%.
					float aToB = ((float) a.weight) / (a.weight + b.weight);

					if (remaining.width() > remaining.height()) {
						int x = remaining.left;
						int y = remaining.top;
						int midX = (int) (x + (remaining.width() * aToB));
						int endX = remaining.right;
						int maxY = remaining.bottom;

						a.bounds = new Rect(x, y, midX, maxY);
						b.bounds = new Rect(midX, y, endX, maxY);
					} else {
						int x = remaining.left;
						int y = remaining.top;
						int maxX = remaining.right;
						int midY = (int) (y + (remaining.height() * aToB));
						int endY = remaining.bottom;

						a.bounds = new Rect(x, y, maxX, midY);
						b.bounds = new Rect(x, midY, maxX, endY);
					}

					return false;
				}
			}
			return true;
		} else {
			// This item takes the thin remainder only if it is first or the previous item's bounds
			// don't overlap it; layout then stops, leaving later items unplaced.
			if ((pos == 0) || (!Rect.intersects(items.get(pos - 1).bounds, remaining))) {
				items.get(pos).bounds = new Rect(remaining);
			}
			return false;
		}
	}

	private float scoreOption(LayoutItem item, Anchor a, Orientation o) {
		float score = Float.MAX_VALUE;

		switch (a) {
		case PREVIOUS:
			score = scorePrevious(item, o);
			break;
		case REMAINING:
			score = scoreRemaining(item, o);
			break;
		}

		return score;
	}

	/**
	 * Margins come in top, left, bottom, right order. Left and top are clamped to at least 1 by
	 * shifting, so size is unchanged: r (0,0,100,80) with zero margins gives (1,1,101,81).
	 */
	private Rect inset(Rect r, int top, int left, int bottom, int right) {
		int x = Math.max(1, r.left + left);
		int y = Math.max(1, r.top + top);
		int w = r.width() - left - right;
		int h = r.height() - top - bottom;

		return new Rect(x, y, x + w, y + h);
	}

	/**
	 * Grows the row's union rect to cover totalArea times the weight share of row plus item: a
	 * column keeps height and widens, a strip keeps width and deepens, otherwise width then height
	 * are recomputed. The result is clipped to remaining's right and bottom. Needs a non-empty
	 * currentRow, since currentRowBounds returns null otherwise.
	 */
	private Rect rowBounds(LayoutItem item) {
		Rect rect = currentRowBounds();
		int w = rect.width();
		int h = rect.height();
		long weight = currentRowWeight() + item.weight;
		double itemArea = (float) weight / totalWeight * totalArea;
		if (isRightStrip(rect)) {
			w = (int) ((itemArea / h) + 0.5);
		} else if (isBottomStrip(rect)) {
			h = (int) ((itemArea / w) + 0.5);
		} else {
			w = (int) ((itemArea / h) + 0.5);
			h = (int) ((itemArea / w) + 0.5);
		}

		int x = Math.min(rect.left + w, remaining.right);
		int y = Math.min(rect.top + h, remaining.bottom);
		return new Rect(rect.left, rect.top, x, y);
	}

	/**
	 * After laying out the row with next, moves remaining's left or top past the strip; if the
	 * strip would swallow remaining, only half of it is given up.
	 */
	private void commitRow(LayoutItem next, Orientation o) {
		Rect rowBounds = rowBounds(next);
		layoutRow(next, currentRow, o);

		if (isRightStrip(rowBounds)) {
			remaining.left += (rowBounds.right - remaining.left >= remaining.width()) ? remaining.width() / 2
					: rowBounds.right - remaining.left;
		} else if (isBottomStrip(rowBounds)) {
			remaining.top += (rowBounds.bottom - remaining.top >= remaining.height()) ? remaining.height() / 2
					: rowBounds.bottom - remaining.top;
		} else {
			// Neither column nor strip: remaining collapses to zero size at its bottom-right
			// corner.
			remaining.top = remaining.bottom;
			remaining.left = remaining.right;
		}

		float worstRatio = currentWorstRatio();
		if (worstRatio > this.worstRatio) {
			// Adding an item must never raise the row's average ratio; scorePrevious screens for
			// that through worstWith.
			throw new AssertionError();
		}
		currentRow.add(next);
		this.worstRatio = worstRatio;
	}

	private boolean isBottomStrip(Rect rect) {
		return (rect.bottom < bounds.bottom) && (rect.right == bounds.right);
	}

	private float area(Rect rect) {
		return (float) rect.width() * rect.height();
	}

	/**
	 * Refuses PREVIOUS (Float.MAX_VALUE) for an empty row, for an item under a fifth of the row's
	 * last weight, or when the trial layout worsens the row; otherwise returns the item's
	 * estimated ratio inside the grown row.
	 */
	private float scorePrevious(LayoutItem item, Orientation o) {
		if (currentRow.isEmpty()) {
			// An empty row is expected only before the first placement, while remaining still
			// equals bounds.
			if (!this.bounds.equals(remaining)) {
				throw new AssertionError();
			}
			return Float.MAX_VALUE;
		} else {
			LayoutItem last = null;
			if (currentRow.size() > 0) {
				last = currentRow.get(currentRow.size() - 1);
			}

			if ((last != null) && (last.bounds != null)) {
				// Example: last weight 100, item 15 gives 0.15 and is refused.
				if (((float) item.weight / last.weight) < 0.2f) {
					return Float.MAX_VALUE;
				}
			}

			float itemsWorst = worstWith(item, o);
			if (itemsWorst > worstRatio) {
				return Float.MAX_VALUE;
			}

			long totalWeight = currentRowWeight() + item.weight;
			Rect rowBounds = rowBounds(item);
			return aspectFor(item, o, rowBounds, totalWeight);
		}
	}

	/**
	 * Averages only the existing items' copies, since next's bounds are not in items.
	 */
	private float worstWith(LayoutItem item, Orientation o) {
		ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();
		for (LayoutItem current : currentRow) {
			items.add(current.copy());
		}
		layoutRow(item, items, o);
		return averageAspect(items);
	}

	/**
	 * Trims the last sorted, lightest item's rect so it ends within bounds' right and bottom
	 * edges.
	 */
	private void clampLast() {
		if (!sortedItems.isEmpty()) {
			LayoutItem last = sortedItems.get(sortedItems.size() - 1);
			Rect bounds = last.bounds;
			if (bounds != null) {
				if (bounds.right > this.bounds.right)
					bounds.right = this.bounds.right;
				if (bounds.bottom > this.bounds.bottom)
					bounds.bottom = this.bounds.bottom;
			}
		}
	}

	private float currentWorstRatio() {
		if (currentRow.isEmpty()) {
			throw new AssertionError();
		} else {
			return averageAspect(currentRow);
		}
	}

	private float scoreRemaining(LayoutItem item, Orientation o) {
		return aspectFor(item, o, remaining, remainingWeight);
	}

	/**
	 * Union of the row's rects; null for an empty row.
	 */
	private Rect currentRowBounds() {
		Rect r = null;

		for (LayoutItem item : currentRow) {
			if (r == null)
				r = new Rect(item.bounds);
			else
				r.union(item.bounds);
		}

		return r;
	}

	private long currentRowWeight() {
		long sum = 0;

		for (LayoutItem item : currentRow) {
			sum += item.weight;
		}

		return sum;
	}

	private void sortItems() {
		sortedItems.clear();
		sortedItems.addAll(itemsByKey.values());

		Collections.sort(sortedItems, new Comparator<LayoutItem>() {
			@Override
			public int compare(LayoutItem a1, LayoutItem a2) {
				// Arguments are swapped so the heaviest item comes first.
				return Long.compare(a2.weight, a1.weight);
			}
		});

		totalWeight = 0;
		for (LayoutItem item : sortedItems) {
			totalWeight += (float) item.weight;
		}
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	private enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private enum Anchor {
		PREVIOUS, REMAINING
	}

	private class LayoutItem {
		private LayoutItem(long weight) {
			this.weight = weight;
		}

		private long weight;
		private Rect bounds;
		/**
		 * Holds the key given to put, so itemAt can return it.
		 */
		public Object value;

		protected LayoutItem copy() {
			LayoutItem result = new LayoutItem(this.weight);
			result.bounds = new Rect(this.bounds);
			result.value = this.value;
			return result;
		}
	}

	/**
	 * Unknown keys throw NullPointerException; bounds stay null for items no layout has placed.
	 */
	public Rect getBounds(Object key) {
		LayoutItem item = itemsByKey.get(key);
		return item.bounds;
	}

	/**
	 * Coordinates truncate to int; the first match in weight order wins, and Rect.contains
	 * excludes right and bottom edges.
	 */
	public Object itemAt(float x, float y) {
		for (LayoutItem item : sortedItems) {
			if ((item.bounds != null) && (item.bounds.contains((int) x, (int) y)))
				return item.value;
		}

		return null;
	}

	public void layout(Rect r, int top, int left, int bottom, int right) {
		this.bounds = inset(r, top, left, bottom, right);
		this.totalArea = area(this.bounds);
		this.remaining = new Rect(this.bounds);
		currentRow.clear();

		sortItems();
		// Starting at the full sum makes the first REMAINING slice use item.weight / totalWeight.
		remainingWeight = getTotalWeight();

		for (int i = 0; i < sortedItems.size(); i++) {
			if (layoutFrom(sortedItems, i)) {
				layoutItem(sortedItems.get(i));
			} else {
				break;
			}
		}

		clampLast();
	}

	/**
	 * Putting a key again replaces its item, so its bounds are null until the next layout.
	 */
	public void put(Object key, long weight) {
		LayoutItem item = new LayoutItem(weight);
		itemsByKey.put(key, item);
		item.value = key;
	}

	public float getShare(Object key) {
		// Before any layout totalWeight is 0, giving Infinity or NaN.
		return (float) (itemsByKey.get(key).weight / totalWeight);
	}

	/**
	 * totalWeight and remaining keep their old values until the next layout.
	 */
	public void clear() {
		itemsByKey.clear();
		sortedItems.clear();
	}

	public long getWeight(Object key) {
		return itemsByKey.get(key).weight;
	}

	public Collection<Object> keys() {
		// The map's live key view, not a copy.
		return itemsByKey.keySet();
	}
}
