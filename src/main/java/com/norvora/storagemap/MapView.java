/*
 * Draws the current folder's children as a zoomable treemap on a SurfaceView, with tile areas
 * taken from the weights a static Drive reports, and handles taps, long presses, panning and pinch
 * zoom on it. The drive, the current folder and the back-navigation history are static, so they
 * are shared by every instance and outlive the view, while zoom, pan and highlight belong to each
 * view. navigateTo fills the TreeMapLayout through reloadTiles and lays it out to the view size in
 * resetView; onDraw then maps layout coordinates to the screen through offsetX, offsetY and scale.
 * surfaceCreated does the one-time setup and opens the folder that setDrive or earlier navigation
 * left in currentDir. Filtering and deletion run in AsyncTasks whose completion reloads the tiles
 * on the UI thread.
 */
package com.norvora.storagemap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

public class MapView extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback, View.OnDragListener, View.OnTouchListener {
	/**
	 * Set by setDrive and cleared by reset; reloadTiles and updateLabels read sizes, counts and
	 * filter matches from it.
	 */
	private static Drive drive;
	private static File currentDir;
	/**
	 * Holds the state of each folder that was left through navigateTo with saveHistory set; goBack
	 * pops it.
	 */
	private static Stack<ViewState> history = new Stack<ViewState>();
	/**
	 * Zoom factor, kept between 1 and 500 by onScale; at 1 the whole layout fills the view.
	 */
	private float scale = 1.f;
	/**
	 * Layout coordinate shown at the left edge of the view; onScroll keeps it between 0 and
	 * viewWidth * (1 - 1/scale).
	 */
	private float offsetX;
	private float offsetY;
	private TreeMapLayout treemap;
	private TextView dirView;
	private TextView sizeView;
	private TextView fileCountView;
	private TextView folderCountView;
	private ProgressBar progressBar;
	private ScaleGestureDetector scaleDetector;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Layout point under the pinch focus at the start of a scale gesture; onScale zooms around it.
	 */
	private float focusX;
	private float focusY;
	private Rect labelRect = new Rect();
	private Rect sizeRect = new Rect();
	private Rect labelBounds = new Rect();
	/**
	 * Visible part of the layout in layout coordinates, rebuilt by updateViewport at the start of
	 * each onDraw.
	 */
	private Rect viewport;
	private Rect tileRect = new Rect();
	private Rect clipRect = new Rect();
	/**
	 * Holds at most one entry in practice, because highlightFile clears the set before adding.
	 */
	private HashSet<File> highlighted = new HashSet<File>();
	/**
	 * Touch-down position in view pixels; fileAt uses it to find the tile and showPopupMenu uses
	 * it to place the popup.
	 */
	private float touchX;
	private float touchY;
	private Activity activity;
	private String filterText;
	private FilterTask filterTask;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Divides by the display density, e.g. 30 px at density 3.0 gives 10 dp.
	 */
	private float pxToDp(float px) {
		return px / getResources().getDisplayMetrics().density;
	}
	/**
	 * Euclidean distance in dp, so the tap threshold in onTouch feels the same on screens of any
	 * density.
	 */
	private float distanceDp(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		float val = (float) Math.sqrt(dx*dx + dy*dy);
		return pxToDp(val);
	}

	/**
	 * Builds the long-press menu for the tile under the last touch-down. If no tile is there,
	 * nothing is shown, but true is still returned. Each button handler captures the target file.
	 */
	public boolean showPopupMenu() {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.popup_menu, null, false);
		// Measuring with zero specs (UNSPECIFIED) gives the content's natural size, which is then
		// used as the popup size.
		view.measure(0, 0);
		final int height = view.getMeasuredHeight();
		final int width = view.getMeasuredWidth();
		final PopupWindow popup = new PopupWindow(view, width, height, true);
		popup.setOutsideTouchable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			popup.setElevation(20);
		}

		final File target = fileAt(touchX, touchY);
		if (target != null) {

			TextView open = view.findViewById(R.id.open_item);
			TextView delete = view.findViewById(R.id.delete_item);
			TextView copy = view.findViewById(R.id.copy_filename);

			open.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A file is opened through a content URI from FileProvider under the authority
					// "<package>.provider", with a MIME type guessed from its extension and
					// read/write grants. A folder is entered like a tap would, pushing history.
					if (target.isFile()) {
						Intent viewAction = new Intent();
						String extension = FolderSizer.getExtension(target);
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String type = mime.getMimeTypeFromExtension(extension);
						String authority = getContext().getApplicationContext().getPackageName() + ".provider";
						Uri path = FileProvider.getUriForFile(activity, authority, target);
						viewAction.setAction(Intent.ACTION_VIEW);
						viewAction.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						viewAction.setDataAndType(path, type);
						try {
							activity.startActivity(viewAction);
						} catch (ActivityNotFoundException noActivity) {
							String text = activity.getString(R.string.sm_no_app_available) + " " + target.getName();
							Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
						}
					} else {
						navigateTo(target, true);
						clearHighlight();
						refreshView();
					}
					popup.dismiss();
				}
			});

			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The confirmation dialog does not block, so the popup is dismissed and the
					// view refreshed before the user chooses. Only the positive button starts a
					// DeleteTask.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(target.isFile() ? R.string.sm_delete_file : R.string.sm_delete_folder);
					builder.setMessage(activity.getString(target.isFile() ? R.string.sm_ok_to_delete_file : R.string.sm_ok_to_delete_folder, target.getName()));
					builder.setPositiveButton(R.string.sm_delete, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									(new DeleteTask(target)).execute();
									clearHighlight();
								}
							}
					);
					builder.setNegativeButton(R.string.sm_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							clearHighlight();
						}
					});
					builder.show();
					popup.dismiss();
					refreshView();
				}
			});

			copy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipMan = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// Only the file's name, not its path, goes to the clipboard.
					ClipData clip = ClipData.newPlainText("simple text", target.getName());
					clipMan.setPrimaryClip(clip);
					popup.dismiss();
					clearHighlight();
					refreshView();
					Toast.makeText(getContext(), "Filename copied to clipboard", Toast.LENGTH_SHORT).show();
				}
			});


			// The touch point is relative to this view; the popup is placed in window coordinates.
			int[] origin = new int[2];
			getLocationInWindow(origin);
			popup.showAtLocation(this, Gravity.NO_GRAVITY, origin[0] + (int) touchX, origin[1] + (int) touchY);
		}
		return true;
	}

	/**
	 * These three flags tie the delayed long-press runnable to the touch stream: any move, release
	 * or second finger sets moved so the runnable does nothing, and longPressFired makes the
	 * following ACTION_UP be swallowed.
	 */
	private boolean moved;
	private boolean pressPending;
	private boolean longPressFired;
	private void markMoved() {
		moved = true;
	}

	/**
	 * Single-finger down highlights the tile and arms a long press; single-finger up either ends a
	 * long press or, if the finger moved less than 10 dp, acts as a tap that enters a folder.
	 * Single-pointer events then go to the scroll detector and two-pointer events to the scale
	 * detector. Events with three or more pointers are not consumed.
	 */
	public boolean onTouch(View v, MotionEvent motionEvent) {
		boolean consumeEvent = false;
		int pointerCount = motionEvent.getPointerCount();
		if (pointerCount == 1 && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = motionEvent.getX();
			touchY = motionEvent.getY();
			File target = fileAt(touchX, touchY);
			highlightFile(target);
			// pressPending stops a second runnable from being queued while one is still waiting
			// for its timeout.
			if (target != null && !pressPending) {
				longPressFired = false;
				pressPending = true;
				moved = false;
				// Shows the popup menu after the long-press timeout unless the touch has moved meanwhile
				Runnable r = new Runnable() {
					@Override
					public void run() {
						pressPending = false;
						if (!moved) {
							showPopupMenu();
							longPressFired = true;
						}
					}
				};
				// The Handler uses the calling UI thread's looper, so the runnable can safely
				// touch views.
				Handler h = new Handler();
				h.postDelayed(r, ViewConfiguration.getLongPressTimeout());
			}
		}

		if (pointerCount == 1 && motionEvent.getAction() == MotionEvent.ACTION_UP) {
			// Returning early keeps the release that ends a long press from also counting as a tap
			// that would open a folder.
			if (longPressFired) {
				longPressFired = false;
				return true;
			}
			// Marking moved on release stops a still-pending runnable from opening the menu after
			// a short tap.
			markMoved();
			clearHighlight();
			// For example, at density 3.0 a drift of 24 px is 8 dp, which is below 10 dp and so
			// counts as a tap.
			float thresholdDp = 10;
			float distanceDp = distanceDp(motionEvent.getX(), motionEvent.getY(), touchX, touchY);
			if (distanceDp < thresholdDp) {
				File target = fileAt(touchX, touchY);
				if (target != null && target.isDirectory()) {
					navigateTo(target, true);
				}
				refreshView();
			}
		}

		if (pointerCount == 1) {
			gestureDetector.onTouchEvent(motionEvent);
			consumeEvent = true;
		} else if (pointerCount == 2) {
			// A second finger means a pinch, so any pending long press is cancelled.
			markMoved();
			scaleDetector.onTouchEvent(motionEvent);
			consumeEvent = true;
		}
		return consumeEvent;
	}

	private void clearHighlight() {
		highlighted.clear();
		refreshView();
	}

	private void highlightFile(File target) {
		clearHighlight();
		highlighted.add(target);
		refreshView();
	}

	/**
	 * Both rectangles are in layout coordinates, so tiles that are fully off screen are skipped in
	 * all three drawing passes.
	 */
	private boolean isVisible(Rect requestedRect) {
		return Rect.intersects(viewport, requestedRect);
	}

	private boolean isHighlighted(File file) {
		return highlighted.contains(file);
	}

	/**
	 * Dashes of 20 px separated by 40 px gaps, used for the frame edges beyond which more map
	 * lies.
	 */
	private DashPathEffect dashEffect = new DashPathEffect(new float[]{20, 40}, 0);
	private Path linePath = new Path();
	private Rect nameBounds = new Rect();
	private Rect sizeBounds = new Rect();
	private StringBuilder nameBuilder = new StringBuilder();
	@Override
	public void onDraw(Canvas canvas) {
		paint.setColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
		paint.setStyle(Paint.Style.FILL);

		updateViewport();
		final int restoreCount = canvas.save();
		canvas.scale(scale, scale);
		canvas.translate(-offsetX, -offsetY);
		// Paints the background over the same 0..viewWidth by 0..viewHeight area that resetView
		// lays the treemap out into.
		canvas.drawRect(0, 0, viewWidth, viewHeight, paint);
		for (Object item : treemap.keys()) {
			File file = (File) item;
			Rect requestedRect = treemap.getBounds(file);
			if (requestedRect == null) {
				continue;
			}

			if (isVisible(requestedRect)) {
				paint.setStyle(Paint.Style.FILL);

				if (file.isDirectory()) {
					paint.setColor(ContextCompat.getColor(getContext(), R.color.colorFolder));
					canvas.drawRect(requestedRect, paint);
				} else {
					paint.setColor(ContextCompat.getColor(getContext(), R.color.colorFile));
					canvas.drawRect(requestedRect, paint);
				}
			}
		}
		paint.setColor(ContextCompat.getColor(getContext(), R.color.colorOutline));
		for (Object item : treemap.keys()) {
			File file = (File) item;
			Rect requestedRect = treemap.getBounds(file);
			if (requestedRect == null) {
				continue;
			}

			if (isVisible(requestedRect)) {
				paint.setStyle(Paint.Style.STROKE);
				// Dividing by scale keeps the highlight outline at 6 screen pixels at any zoom. A
				// width of 0 draws a one-pixel hairline.
				int width = isHighlighted(file) ? 6 : 0;
				paint.setStrokeWidth(width / scale);
				canvas.drawRect(requestedRect, paint);
			}
		}

		// Each frame edge is dashed when the viewport has moved more than 2 units away from that
		// side of the layout, which shows that more map lies beyond it. For example, viewport.top
		// = 50 gives a dashed top edge.
		canvas.restoreToCount(restoreCount);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);
		Rect v = viewport;
		int threshold = 2;
		paint.setPathEffect(v.top > threshold ? dashEffect : null);
		linePath.reset();
		linePath.moveTo(0, 0);
		linePath.lineTo(viewWidth, 0);
		canvas.drawPath(linePath, paint);
		paint.setPathEffect(v.left > threshold ? dashEffect : null);
		linePath.reset();
		linePath.moveTo(0, 0);
		linePath.lineTo(0, viewHeight);
		canvas.drawPath(linePath, paint);
		paint.setPathEffect(v.right < viewWidth-threshold ? dashEffect : null);
		linePath.reset();
		linePath.moveTo(viewWidth, 0);
		linePath.lineTo(viewWidth, viewHeight);
		canvas.drawPath(linePath, paint);
		paint.setPathEffect(v.bottom < viewHeight-threshold ? dashEffect : null);
		linePath.reset();
		linePath.moveTo(0, viewHeight);
		linePath.lineTo(viewWidth, viewHeight);
		canvas.drawPath(linePath, paint);
		paint.setPathEffect(null);
		for (Object item : treemap.keys()) {
			File file = (File) item;
			Rect requestedRect = treemap.getBounds(file);
			if (requestedRect == null) {
				continue;
			}

			if (isVisible(requestedRect)) {
				tileRect.set(requestedRect);
				toScreen(tileRect);
				// The share is computed but never used for drawing.
				float share = 100.f * treemap.getShare(file);
				long size = treemap.getWeight(file);
				String sizeText = FolderSizer.formatSize(size);
				// For example, a 400x200 on-screen tile in a 1080x1920 view gives charHeight
				// min(50, 100, 192) = 50, lineSeparation 5, and a name band from top+75 to top+98.
				// That band is 23 px high, at least the 1920/250 = 7 px minimum, so the label is
				// drawn; the size band then runs from top+103 to top+128.
				int sidePadding = (int) (tileRect.width() / 20.f);
				int textHeight = (int) (tileRect.height() / 4.f);
				float textWidth = tileRect.width() / 4.f;
				int charHeight = (int) Math.min(textHeight, textWidth);
				int maxCharHeight = Math.max(viewWidth, viewHeight) / 10;
				charHeight = Math.min(charHeight, maxCharHeight);
				int lineSeparation = (int) (charHeight / 10.f);
				labelRect.set(
						tileRect.left + sidePadding,
						tileRect.top + (tileRect.height() - charHeight)/2,
						tileRect.right - sidePadding,
						tileRect.top + (tileRect.height() - charHeight)/2 + charHeight/2 - lineSeparation/2
				);

				// Skips labels whose name band would be too thin to read, namely thinner than
				// 1/250 of the larger view side.
				int minVisibleHeight = Math.max(viewWidth, viewHeight) / 250;
				if (labelRect.height() < minVisibleHeight) {
					continue;
				}
				sizeRect.set(
						tileRect.left + sidePadding,
						tileRect.top + (tileRect.height() - charHeight)/2 + charHeight/2 - lineSeparation/2 + lineSeparation,
						tileRect.right - sidePadding,
						tileRect.top + (tileRect.height() - charHeight)/2 + charHeight/2 - lineSeparation/2 + lineSeparation + charHeight/2
				);
				paint.setStrokeWidth(0);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setTypeface(isHighlighted(file) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				nameBuilder.delete(0, nameBuilder.length()).append(file.getName());
				// Each result gives the baseline point and text size for one line; a null result
				// means that line does not fit and is not drawn.
				Pair<Point, Float> labelCharSpec = TextFitter.fitTextTruncated(paint, nameBuilder, labelRect, nameBounds);
				Pair<Point, Float> sizeCharSpec = TextFitter.fitText(paint, sizeText, sizeRect, sizeBounds);
				if (labelCharSpec == null && sizeCharSpec == null) {
					continue;
				}
				if (sizeCharSpec == null) {
					labelBounds.set(nameBounds);
				} else if (labelCharSpec == null) {
					labelBounds.set(sizeBounds);
				} else {
					labelBounds.set(nameBounds);
					labelBounds.union(sizeBounds);
				}
				// The union of both drawn text bounds is padded by 1/40 of the smaller view side.
				// clampToBounds then shifts it into the visible part of a partly off-screen tile,
				// and the same shift is applied to both lines so they stay together.
				int underlayPadding = Math.min(viewWidth, viewHeight) / 40;
				labelBounds.left -= underlayPadding;
				labelBounds.top -= underlayPadding;
				labelBounds.right += underlayPadding;
				labelBounds.bottom += underlayPadding;
				Point delta = clampToBounds(labelBounds, tileRect);
				if (labelCharSpec != null) {
					labelCharSpec.first.offset(delta.x, delta.y);
					paint.setTextSize(labelCharSpec.second);
					canvas.drawText(nameBuilder.toString(), labelCharSpec.first.x, labelCharSpec.first.y, paint);
				}
				if (sizeCharSpec != null) {
					sizeCharSpec.first.offset(delta.x, delta.y);
					paint.setTextSize(sizeCharSpec.second);
					canvas.drawText(sizeText, sizeCharSpec.first.x, sizeCharSpec.first.y, paint);
				}
			}
		}
	}

	// Moves the text rect into the visible part of its tile and returns the applied shift
	private Point clampToBounds(Rect textRect, Rect tileRect) {

		// The viewport is converted to screen coordinates, which gives about the view rectangle
		// itself; clipRect becomes the part of the tile that can be seen. If the tile cannot be
		// seen at all, the shift stays 0,0.
		Rect vp = new Rect(viewport);
		toScreen(vp);

		Point delta = new Point(0,0);
		int newLeft = textRect.left;
		int newRight = textRect.right;
		int newTop = textRect.top;
		int newBottom = textRect.bottom;
		clipRect.set(vp);
		if (clipRect.intersect(tileRect)) {
			if (vp.left > textRect.left && vp.right > textRect.right) {
				// For example, with the view spanning 0..1080, the text spanning -100..200 and the
				// visible tile part 0..400, newLeft = min(0, 100) = 0 and delta.x = 100. When the
				// visible part is narrower than the text, the text is aligned to its right edge
				// instead.
				newLeft = Math.min(clipRect.left, clipRect.right - textRect.width());
				delta.x = newLeft - textRect.left;
			} else if (vp.right < textRect.right && vp.left < textRect.left) {
				newRight = Math.max(clipRect.right, clipRect.left + textRect.width());
				newLeft = newRight - textRect.width();
				delta.x = newLeft - textRect.left;
			}
			if (vp.top > textRect.top && vp.bottom > textRect.bottom) {
				newTop = Math.min(clipRect.top, clipRect.bottom - textRect.height());
				delta.y = newTop - textRect.top;
			}
			if (vp.bottom < textRect.bottom && vp.top < textRect.top) {
				newBottom = Math.max(clipRect.bottom, clipRect.top + textRect.height());
				newTop = newBottom - textRect.height();
				delta.y = newTop - textRect.top;
			}
			textRect.set(newLeft, newTop, newRight, newBottom);
		}
		return delta;
	}

	/**
	 * Updates the header texts right away and schedules onDraw.
	 */
	void refreshView() {
		updateLabels();
		invalidate();
	}

	/**
	 * Lays the treemap out to the view's current size and goes back to zoom 1 with no pan; layout
	 * coordinates then match view pixels at that zoom.
	 */
	void resetView() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());
		treemap.layout(bounds, 0, 0, 0, 0);
		scale = 1.f;
		offsetY = 0.f;
		offsetX = 0.f;
		updateLabels();
	}

	/**
	 * Returns without doing anything until the drive, the layout and the header text views all
	 * exist. The word "file" or "files" is chosen from the count taken from the drive for
	 * currentDir.
	 */
	private void updateLabels() {
		if (drive == null || treemap == null || dirView == null || sizeView == null || fileCountView == null) {
			return;
		}
		int count = drive.countOf(currentDir);
		String fileCountText = "" + count + " " + ((count == 1) ? activity.getString(R.string.sm_file) : activity.getString(R.string.sm_files));
		String sizeText = FolderSizer.formatSize((long) treemap.getTotalWeight());
		dirView.setText(currentDir.getPath());
		sizeView.setText(sizeText);
		fileCountView.setText(fileCountText);
	}

	/**
	 * Maps layout to screen as (x - offset) * scale, the inverse of fileAt. For example, offsetX
	 * 100, scale 2 and a tile from 150 to 190 give 100..180. Right and bottom come from the scaled
	 * size.
	 */
	private void toScreen(Rect requestedRect) {
		int left = (int) ((requestedRect.left - offsetX) * scale);
		int top = (int) ((requestedRect.top - offsetY) * scale);
		int right = left + (int) (requestedRect.width() * scale);
		int bottom = top + (int) (requestedRect.height() * scale);
		requestedRect.set(left, top, right, bottom);
	}

	Paint paint = new Paint();

	/**
	 * Holds a folder together with the pan and zoom it was shown with. The parcel constructor must
	 * read the path and the three floats in the same order that writeToParcel writes them.
	 */
	private static class ViewState implements Parcelable {
		protected ViewState(Parcel in) {
			file = new File(in.readString());
			offsetX = in.readFloat();
			offsetY = in.readFloat();
			scale = in.readFloat();
		}

		public ViewState(File file, float offsetX, float offsetY, float scale) {
			this.file = file;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.scale = scale;
		}

		@Override
		public int describeContents() {
			return hashCode();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(file.getAbsolutePath());
			dest.writeFloat(offsetX);
			dest.writeFloat(offsetY);
			dest.writeFloat(scale);
		}

		public static final Parcelable.Creator<ViewState> CREATOR = new Parcelable.Creator<ViewState>() {
			@Override
			public ViewState createFromParcel(Parcel in) {
				return new ViewState(in);
			}

			@Override
			public ViewState[] newArray(int size) {
				return new ViewState[size];
			}
		};

		public File file;
		public float offsetX;
		public float offsetY;
		public float scale;

	}

	/**
	 * Back first undoes any zoom; at zoom 1 it pops the previous folder and restores its pan and
	 * zoom. It returns false when there is nothing to undo, so the caller can handle Back itself.
	 */
	public boolean goBack() {
		if (scale > 1.f) {
			scale = 1.f;
			offsetY = 0.f;
			offsetX = 0.f;
			clearHighlight();
			refreshView();
			return true;
		} else {
			if (!history.isEmpty()) {
				ViewState viewState = history.pop();
				File backTo = viewState.file;
				// navigateTo ends in resetView, which zeroes zoom and pan, so the saved values
				// must be restored after it.
				navigateTo(backTo, false);
				offsetY = viewState.offsetY;
				offsetX = viewState.offsetX;
				scale = viewState.scale;
				refreshView();
				return true;
			}
			return false;
		}
	}

	/**
	 * Resets the saved zoom and pan of every history entry to the plain view; surfaceCreated calls
	 * this before its first navigation.
	 */
	private void clearHistoryZoom() {
		if (history != null) {
			for (ViewState viewState : history) {
				viewState.offsetY = 0.f;
				viewState.offsetX = 0.f;
				viewState.scale = 1.f;
			}
		}
	}

	private ViewState saveState() {
		return new ViewState(currentDir, offsetX, offsetY, scale);
	}

	/**
	 * Entering a folder skips down through any chain of folders that each hold exactly one entry,
	 * which is a folder. For example, a -> b -> c, where c holds files, opens c.
	 */
	private void navigateTo(File nextDir, boolean saveHistory) {
		ArrayList<File> next = FolderSizer.listChildren(nextDir);
		// Skip down through folders that contain nothing but a single subfolder
		while (next.size() == 1 && next.get(0).isDirectory()) {
			nextDir = next.get(0);
			next = FolderSizer.listChildren(nextDir);
		}
		// saveState runs before currentDir changes, so the history entry records the folder being
		// left.
		if (saveHistory) {
			ViewState viewState = saveState();
			history.push(viewState);
		}
		currentDir = nextDir;
		// Tiles must be reloaded before resetView so that the layout is computed over the new
		// folder's items.
		reloadTiles();
        resetView();
	}

	public static Drive getDrive() {
		return drive;
	}

	public String getFilterText() {
		return filterText;
	}

	// AsyncTask <Params, Progress, Result>
	private class FilterTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled()) {
				Log.d("postExecute", "Async task cancelled - postExecute");
			} else {
				filterTask = null;
				reloadTiles();
				resetView();
				refreshView();
			}
		}

		@Override
		protected void onPreExecute() {
			sizeView.setText(" ");
			// An empty filter means the filter is being removed, so the status line says it is
			// clearing rather than searching.
			if (filterText.equals("")) {
				fileCountView.setText(R.string.sm_clearing_filter);
			} else {
				String searchingString = activity.getString(R.string.sm_searching_for, filterText);
				fileCountView.setText(searchingString);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			drive.filter(filterText, this);
			return null;
		}
	}

	/**
	 * Deletes one file or folder in the background while showing the progress bar. The view state
	 * is captured at construction, on the UI thread, so that after the reload and resetView the
	 * previous pan and zoom come back. deleted is set in doInBackground and only read in
	 * onPostExecute, which AsyncTask runs after it.
	 */
	private class DeleteTask extends AsyncTask<Void, Integer, Void> {
		protected DeleteTask(File file) {
			this.file = file;
			this.savedState = saveState();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (deleted) {
				reloadTiles();
				resetView();
				offsetY = savedState.offsetY;
				offsetX = savedState.offsetX;
				scale = savedState.scale;
			} else {
				String text = activity.getString(R.string.sm_unable_to_delete_file) + " " + file.getName();
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
			progressBar.setVisibility(View.GONE);
			refreshView();
		}

		@Override
		protected void onPreExecute() {
			sizeView.setText(" ");
			fileCountView.setText(R.string.sm_deleting);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			deleted = drive.delete(file, this);
			return null;
		}
		private boolean deleted;

		private final File file;
		private final ViewState savedState;
	}

	/**
	 * For example, an offset of (100, 50) at scale 2 in a 1080x1920 view gives the layout area
	 * (100, 50, 640, 1010).
	 */
	private void updateViewport() {
		int left = (int) offsetX;
		int top = (int) offsetY;
		int right = (int) (offsetX + viewWidth / scale);
		int bottom = (int) (offsetY + viewHeight / scale);
		viewport = new Rect(left, top, right, bottom);
	}

	/**
	 * Folders are included even when a filter is active; files and folders are both skipped when
	 * they are unreadable or weigh 0. If currentDir is null or is a file, the layout stays empty.
	 */
	private void reloadTiles() {
		if (treemap != null) {
			treemap.clear();
		}
		if (currentDir != null && !currentDir.isFile()) {
			ArrayList<File> children = FolderSizer.listChildren(currentDir);
			for (File child : children) {
				if (!child.canRead()) {
					continue;
				}
				// Folders are always included, files only if they match the filter
				if (!child.isFile() || drive.matchesFilter(child)) {
					long weight = drive.sizeOf(child);
					if (weight > 0) {
						treemap.put(child, weight);
					}
				}
			}
		}
	}

	/**
	 * Converts view pixels to layout coordinates, e.g. x = 200 at offset 100 and scale 2 gives
	 * 200. The result can be null when no tile is there.
	 */
	private File fileAt(float x, float y) {
		x = offsetX + x / scale;
		y = offsetY + y / scale;
		return (File) treemap.itemAt(x, y);
	}

	/**
	 * Only clears the drive's filter; no tiles are reloaded here.
	 */
	public void rescan() {
		if (drive != null) {
			drive.clearFilter();
		}
	}

	/**
	 * Clears the static navigation state shared by all instances; setDrive has to be called again
	 * before a view can show anything.
	 */
	public static void reset() {
		if (history != null) {
			history.clear();
		}
		drive = null;
		currentDir = null;
	}

	/**
	 * Makes the drive's root the current folder; the history is left as it was.
	 */
	public static void setDrive(Drive drive) {
		MapView.drive = drive;
		MapView.currentDir = drive.getRoot();
	}

	public void resetZoom() {
		scale = 1.f;
		offsetY = 0.f;
		offsetX = 0.f;
		clearHighlight();
		refreshView();
	}


	public MapView(Context context) {
		super(context);
	}

	/**
	 * Scroll distances come in screen pixels and are divided by scale to move the offset in layout
	 * units. Each offset is then clamped to [0, view size * (1 - 1/scale)], e.g. at most 540 for a
	 * width of 1080 at scale 2, so the view never shows beyond the layout.
	 */
	private void initGestures() {
		gestureDetector = new GestureDetectorCompat(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
											float distanceX, float distanceY) {
						markMoved();
						clearHighlight();
						offsetX += distanceX / scale;
						offsetY += distanceY / scale;
						offsetX = Math.min(offsetX, viewWidth * (1.f - 1.f/scale));
						offsetY = Math.min(offsetY, viewHeight * (1.f - 1.f/scale));
						offsetX = Math.max(offsetX, 0);
						offsetY = Math.max(offsetY, 0);
						refreshView();
						return true;
					}
				}
		);
	}

	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public MapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		init();
	}

	public void setActivity(MapActivity activity) {
		this.activity = activity;
	}

	public void setSizeView(TextView sizeView) {
		this.sizeView = sizeView;
	}

	public void setDirView(TextView dirView) {
		this.dirView = dirView;
	}

	public void setFolderCountView(TextView folderCountView) {
		this.folderCountView = folderCountView;
	}

	/**
	 * The very first call with an empty string, made while no filter has been set yet, starts
	 * nothing. Every other call cancels any running FilterTask and starts a new one.
	 */
	public void setFilter(String filterText) {
		boolean firstTime = false;
		if (this.filterText == null && filterText.equals("")) {
			firstTime = true;
		}
		this.filterText = filterText;
		if (firstTime) {
			Log.d("a", "First Time - do nothing");
		} else {
			if (filterTask != null) {
				filterTask.cancel(true);
			}
			filterTask = new FilterTask();
			filterTask.execute();
		}
	}

	public void setFileCountView(TextView fileCountView) {
		this.fileCountView = fileCountView;
	}

	/**
	 * The bar starts hidden; only DeleteTask shows it and hides it again.
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * SurfaceView turns off its own drawing by default, so setWillNotDraw(false) is what makes
	 * onDraw run. The layout listener lays the map out again after size changes, once
	 * surfaceCreated has created the treemap.
	 */
	public void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		setWillNotDraw(false);
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (treemap != null) {
					resetView();
					refreshView();
				}
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		refreshView();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The null check keeps the detectors, the layout and the first navigation to one-time
		// setup; when the surface is created again, the view is only redrawn.
		if (scaleDetector == null) {
			scaleDetector = new ScaleGestureDetector(getContext(), this);
			initGestures();
			setOnTouchListener(this);
			clearHistoryZoom();
			treemap = new TreeMapLayout();
			navigateTo(currentDir, false);
		}
		refreshView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Changes below 2% are ignored; returning false makes the detector keep adding up the
		// movement until a larger change comes in.
		if (Math.abs(1 - detector.getScaleFactor()) < 0.02) {
			return false;
		}
		clearHighlight();
		scale *= detector.getScaleFactor();
		scale = Math.max(1.f, Math.min(scale, 500.f));
		// This keeps the focus point at a screen position equal to its layout coordinate. For
		// example, focusX 300 at scale 2 gives offsetX 150, and (300 - 150) * 2 = 300. For a focus
		// inside the view, the offset stays within the range that onScroll allows.
		offsetX = focusX * (1.f - 1.f/scale);
		offsetY = focusY * (1.f - 1.f/scale);
		refreshView();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		setFocus(detector);
		return true;
	}

	/**
	 * Converts the pinch focus from screen pixels to layout coordinates using the zoom and pan at
	 * the start of the gesture.
	 */
	private void setFocus(ScaleGestureDetector detector) {
		focusX = offsetX + (detector.getFocusX()) / scale;
		focusY = offsetY + (detector.getFocusY()) / scale;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		refreshView();
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		return false;
	}
}
