/*
 * Shows a garden photo as a background the user can pan and zoom, and lets the user place, move,
 * scale and restack tree symbols on it. setGardenPhoto reads the image size and EXIF orientation
 * and queues each tree. onSizeChanged sets the starting zoom and pan. After that, onDraw decodes
 * only the visible region of the file and draws the symbols over it in stack order. Each touch
 * gesture goes either to one tree's ChildGestureScaleDetector, which moves, scales or opens a menu
 * for that symbol, or to the view's own detectors, which pan and zoom the background.
 */
package cz.selvalix.gardenproject.android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import cz.selvalix.garden.in.app.android.R;
import cz.selvalix.gardenproject.android.app.activity.GardenActivity;
import cz.selvalix.gardenproject.android.model.Photo;
import cz.selvalix.gardenproject.android.model.Tree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides user interface for editing a photo of a garden and positioning of
 * trees on a stack.
 *
 */
public class BackgroundView extends View
		implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

	/**
	 * Background gesture detectors. Both are null between gestures and are created on the first
	 * event of each new gesture in onTouchEvent.
	 */
	private GestureDetectorCompat gestureDetector = null;
	private ScaleGestureDetector scaleDetector = null;
	/**
	 * View pixels per background pixel. It is set in onSizeChanged and changed by pinch zoom,
	 * always within minScale..maxScale.
	 */
	private float scale = 0;
	/**
	 * Zoom at which the whole image fits inside the view; computed in onSizeChanged.
	 */
	private float minScale = 0;
	private float maxScale = 7;
	/**
	 * Stays false until onSizeChanged has set scale and pan; onDraw draws nothing before that.
	 */
	private boolean viewMeasured = false;

	/**
	 * Decodes only the rectangle currently on screen rather than the whole photo.
	 */
	private BitmapRegionDecoder regionDecoder = null;
	/**
	 * Image size in displayed orientation. For a 90 or 270 degree EXIF rotation, setGardenPhoto
	 * swaps the stored width and height.
	 */
	private int backgroundWidth = 0;
	private int backgroundHeight = 0;
	private int backgroundOrientation = 0;

	/**
	 * Screen position of the background's top-left corner: screen = pan + scale * background
	 * coordinate.
	 */
	private float bgPanY = 0;
	private float bgPanX = 0;

	/**
	 * Draw order from bottom to top. Hit testing walks it backwards, so the topmost symbol wins.
	 */
	private List<Tree> treesStack = new ArrayList<Tree>();
	/**
	 * Symbol view for each tree. This map, treesStack and gestureScaleDetectorChildren are filled
	 * and emptied together.
	 */
	private Map<Tree, View> trees = new HashMap<Tree, View>();
	private Map<Tree, ChildGestureScaleDetector> gestureScaleDetectorChildren =
			new HashMap<Tree, ChildGestureScaleDetector>();
	/**
	 * Detector of the symbol that owns the current gesture, or null. It is cleared when that
	 * gesture ends.
	 */
	private ChildGestureScaleDetector activeChildDetector = null;

	private FloatingActionButton actionButton = null;
	private boolean changed = false;

	/**
	 * Used to construct the class from XML.
	 *
	 * @param context the context
	 * @param attrs the xml attributes
	 */
	public BackgroundView(Context context, AttributeSet attrs) {
		// A view built this way has no photo until setGardenPhoto is called; until then onDraw
		// returns early because regionDecoder is null.
		super(context, attrs);
	}

	/**
	 * Constructor.
	 *
	 * @param context the context
	 * @param photo the {@link Photo} model object to load
	 * @throws IOException when the file in the photo model object cannot be
	 * loaded or read
	 */
	public BackgroundView(Context context, Photo photo) throws IOException {
		super(context);
		setGardenPhoto(photo);
	}

	/**
	 * Loads the photo model and all its trees.
	 *
	 * @param photo the {@link Photo} model object to load
	 * @throws IOException when the file of the photo cannot be read
	 */
	public void setGardenPhoto(Photo photo) throws IOException {
		// The stored path is a URI string; only its path part is used as the file name.
		File file = new File(Uri.parse(photo.getPath()).getPath());
		String filePath = file.getAbsolutePath();
		regionDecoder = BitmapRegionDecoder.newInstance(filePath, false);
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Reads only the header, which gives the pixel size without allocating a bitmap.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bmOptions);
		backgroundWidth = bmOptions.outWidth;
		backgroundHeight = bmOptions.outHeight;
		// A missing tag yields 0, the value of ORIENTATION_UNDEFINED, so the size is not swapped.
		int orientation = new ExifInterface(filePath).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, 0);
		backgroundOrientation = orientation;
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_UNDEFINED:
			break;
		// A quarter turn swaps the axes, so all later code works in displayed orientation.
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270:
			int t = backgroundHeight;
			backgroundHeight = backgroundWidth;
			backgroundWidth = t;
		}

		// Each tree is queued through post, so the stack is filled on a later pass of the UI
		// message queue, not before this method returns.
		for (Tree t : photo.getTrees()) {
			addTree(t, getViewForTreeID(t.getTreeID()));
		}

		// addTree sets changed immediately, so this reset marks a freshly loaded photo as
		// unmodified.
		setChanged(false);
	}

	/**
	 * Provides the height of the background image.
	 * @return the height of the background image
	 */
	public int getBackgroundHeight() {
		return backgroundHeight;
	}

	/**
	 * Provides the width of the background image.
	 * @return the width of the background image
	 */
	public int getBackgroundWidth() {
		return backgroundWidth;
	}

	/**
	 * Example: a 2000x4000 image in a 1000x1000 view gives ratios 2 and 4. That makes scale 0.5
	 * (shown as 1000x2000) and minScale 0.25 (the whole image fits as 500x1000).
	 */
	@Override
	protected void onSizeChanged(int newW, int newH, int oldw, int oldh) {
		super.onSizeChanged(newW, newH, oldw, oldh);
		// scale so at least one dimension is shown fully on screen
		scale = 1f / Math.min(((float) getBackgroundWidth()) / newW,
				((float) getBackgroundHeight()) / newH);
		// determine min scale so both dimension can be covered by the screen
		minScale = Math.min(scale, 1f / Math.max(((float) getBackgroundWidth()) / newW,
				((float) getBackgroundHeight()) / newH));

		// Centres the scaled image. In the example, bgPanX = 0 and bgPanY = -(2000 - 1000) / 2 =
		// -500.
		float scaledBgW = getBackgroundWidth() * scale;
		bgPanX = -((scaledBgW - getWidth())/2f);
		float scaledBgH = getBackgroundHeight() * scale;
		bgPanY = -((scaledBgH - getHeight())/2f);
		viewMeasured  = true;
	}

	/**
	 * Draws the decoded visible region, then each symbol in the stack whose rectangle overlaps
	 * that region.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (!isViewMeasured() || regionDecoder == null) return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The rectangle is in file orientation, as decodeRegion expects.
		Rect rect = getVisibleBgRect();
		float rotation = 0;
		switch (backgroundOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
		default:
			break;
		}
		// Scales first, then rotates the decoded pixels into displayed orientation. createBitmap
		// puts the transformed pixels in a new bitmap sized to their bounds.
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(rotation);
		Bitmap b = regionDecoder.decodeRegion(rect, options);
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
		// The decoded region is centred in the view; the pan only decided which region to decode.
		float top = -(b.getHeight() - getHeight())/2f;
		float left = -(b.getWidth() - getWidth())/2f;
		canvas.drawBitmap(b, left, top, null);

		for (Tree tree : treesStack) {
			View v = trees.get(tree);
			measureView(v);
			// Symbol bounds in background coordinates. They are rotated to file orientation below
			// so they can be compared with rect.
			float l = tree.getX();
			float t = tree.getY();
			float r = l + v.getMeasuredWidth() * tree.getScale();
			float b2 = t + v.getMeasuredHeight() * tree.getScale();
			Rect childRect = new Rect(
					(int) l,
					(int) t,
					(int) r,
					(int) b2
					);
			childRect = rotateRect(childRect);

			// Symbols lying wholly outside the decoded region are skipped.
			if (Rect.intersects(childRect, rect) || rect.contains(childRect)
					|| childRect.contains(rect)) {
				canvas.save();
				// Moves the canvas to the symbol's screen position and scales it by the view zoom
				// times the symbol's own scale, so the view draws at its natural size in local
				// coordinates.
				canvas.translate(getChildScreenX(tree), getChildScreenY(tree));
				float finalScale = scale * tree.getScale();
				canvas.scale(finalScale, finalScale);
				// Symbol views have no parent, so they are laid out here at their measured size
				// before drawing.
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * Exports the current state of the view to a {@link Bitmap} including
	 * background image and all tree symbols.
	 *
	 * @return the exported bitmap
	 */
	public Bitmap exportBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// The whole image in file coordinates, which decodeRegion expects.
		Rect rect = rotateRect(new Rect(0, 0, getBackgroundWidth(), getBackgroundHeight()));
		float rotation = 0;
		switch (backgroundOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
		default:
			break;
		}
		Matrix m = new Matrix();
		// No scaling here: the export keeps the photo's full pixel size, only rotated to displayed
		// orientation.
		m.postRotate(rotation);
		Bitmap b = regionDecoder.decodeRegion(rect, options);
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
		// A Canvas needs a mutable bitmap, so the result is copied as mutable.
		b = b.copy(Bitmap.Config.RGB_565, true);
		Canvas canvas = new Canvas(b);

		for (Tree tree : treesStack) {
			View v = trees.get(tree);
			measureView(v);
			float l = tree.getX();
			float t = tree.getY();
			float r = l + v.getMeasuredWidth() * tree.getScale();
			float b2 = t + v.getMeasuredHeight() * tree.getScale();
			Rect childRect = new Rect(
					(int) l,
					(int) t,
					(int) r,
					(int) b2
					);
			childRect = rotateRect(childRect);

			if (Rect.intersects(childRect, rect) || rect.contains(childRect)
					|| childRect.contains(rect)) {
				canvas.save();
				// Tree coordinates are background pixels, which equal bitmap pixels at this size,
				// so only the tree's own scale applies.
				canvas.translate(tree.getX(), tree.getY());
				float finalScale = tree.getScale();
				canvas.scale(finalScale, finalScale);
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.draw(canvas);
				canvas.restore();
			}
		}
		return b;
	}

	/**
	 * UNSPECIFIED specs let the symbol report its natural size, which every caller uses as the
	 * unscaled symbol width and height.
	 */
	private void measureView(View v) {
		int width = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int height = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		System.out.println("view " + v);
		System.out.println("w spec " + width);
		System.out.println("h spec " + height);
		v.measure(width, height);
	}

	/**
	 * Adds a tree to the stack, a symbol is retrieved from
	 * {@link GardenActivity#treeIDtoInputStream(android.content.Context, String)}
	 * using the provided treeID string.
	 *
	 * @param treeID the ID of the tree to attempt to load
	 */
	public void addTree(String treeID) {
		View image = getViewForTreeID(treeID);
		// Centres the new symbol in the view. Example: view 1000 wide, bgPanX 0 and scale 0.5 give
		// background x 1000, so a 100-pixel symbol starts at 950.
		int x = (int) convertScreenXToBg(getWidth() / 2) - image.getMeasuredWidth() / 2;
		int y = (int) convertScreenYToBg(getHeight() / 2) - image.getMeasuredHeight() / 2;
		Tree tree = new Tree(treeID, x, y, 1f);
		addTree(tree, image);
	}

	/**
	 * Builds a symbol view from the tree_imageview layout, with no parent, showing the bitmap for
	 * treeID. It is measured before return, so callers can use its size at once.
	 */
	private View getViewForTreeID(String treeID) {
		LayoutInflater inflator =
				(LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.tree_imageview, null);
		ImageView image = (ImageView) view
				.findViewById(R.id.image);
		InputStream rawStream = GardenActivity.treeIDtoInputStream(getContext(), treeID);
		Bitmap bm = BitmapFactory.decodeStream(rawStream);
		// The stream may be null; it is closed only when present, and close failures are ignored.
		if (rawStream != null) try { rawStream.close(); } catch (IOException e) {}
		image.setImageBitmap(bm);
		measureView(view);
		return view;
	}

	/**
	 * The collections change inside post, on the UI thread's queue. changed is set at once, so
	 * callers see it immediately.
	 */
	private void addTree(final Tree tree, final View image) {
		post(new Runnable() {
			@Override
			public void run() {
				trees.put(tree, image);
				gestureScaleDetectorChildren.put(tree, new ChildGestureScaleDetector(getContext(), tree));
				treesStack.add(tree);
				invalidate();
			}
		});
		changed = true;
	}

	/**
	 * Provides whether the size of this view has already been determined.
	 * @return whether the size of this view has already been determined
	 */
	public boolean isViewMeasured() {
		return viewMeasured;
	}

	/**
	 * Visible part of the background, widened by 5 pixels at left and top and clamped to the
	 * image. With bgPanX 0, bgPanY -500, scale 0.5 and a 1000x1000 view: left -5 clamps to 0, top
	 * is 995, right 2005 clamps to 2000, bottom is 3000.
	 */
	private Rect getVisibleBgRect() {
		int left = -(int)(bgPanX / scale) - 5;
		int top = -(int)(bgPanY / scale) - 5;
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		int right = (int) (getWidth()/scale) + left + 5;
		int bottom = (int) (getHeight()/scale) + top + 5;
		if (right > getBackgroundWidth()) right = getBackgroundWidth();
		if (bottom > getBackgroundHeight()) bottom = getBackgroundHeight();
		Rect rect = new Rect(left, top, right, bottom);
		rect = rotateRect(rect);
		return rect;
	}

	/**
	 * Maps a rectangle from displayed orientation into the file's stored orientation. The
	 * background width and height are displayed sizes, so for 90 and 270 they are the stored
	 * height and width.
	 */
	private Rect rotateRect(Rect r) {
		switch (backgroundOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		case ExifInterface.ORIENTATION_UNDEFINED:
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			r = new Rect(
					getBackgroundWidth()-r.right,
					getBackgroundHeight()-r.bottom,
					getBackgroundWidth()-r.left,
					getBackgroundHeight()-r.top);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			r = new Rect(
					r.top,
					getBackgroundWidth()-r.right,
					r.bottom,
					getBackgroundWidth()-r.left);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			r = new Rect(
					getBackgroundHeight()-r.bottom,
					r.left,
					getBackgroundHeight()-r.top,
					r.right);
			break;
		}
		return r;
	}

	/**
	 * Each gesture belongs either to one symbol or to the background. The choice is made on the
	 * first event, while the background detectors are null.
	 */
	@Override
	public synchronized boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The action button stays hidden until the touch ends.
			if (actionButton != null) actionButton.hide();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			for (Tree t : treesStack) {
				trees.get(t).setPressed(false);
			}
			if (actionButton != null) actionButton.show();
		}
		boolean result = false;
		// A symbol that owns the gesture gets every event. For an unlocked symbol the background
		// sees none of them; for a locked one the event also pans or zooms the background.
		if (activeChildDetector != null) {
			boolean treeLocked = activeChildDetector.tree.isLocked();
			boolean childResult = activeChildDetector.onTouchEvent(event);
			if (!treeLocked) return childResult;
		}
		// Start of a gesture: hit test from the top of the stack down, using each symbol's
		// on-screen rectangle.
		if (scaleDetector == null || gestureDetector == null) {
			for (int i = treesStack.size() - 1; i >= 0; i--) {
				Tree tree = treesStack.get(i);
				View v = trees.get(tree);
				measureView(v);
				float left = getChildScreenX(tree);
				float top = getChildScreenY(tree);
				float right = left + v.getMeasuredWidth() * scale * tree.getScale();
				float bottom = top + v.getMeasuredHeight() * scale * tree.getScale();
				Rect vRect = new Rect(
						(int) left,
						(int) top,
						(int) right,
						(int) bottom
						);
				if (vRect.contains((int) event.getX(), (int) event.getY())) {
					v.setPressed(true);
					// Even a locked symbol becomes active, so a long press can still open its menu
					// and offer unlocking.
					activeChildDetector = gestureScaleDetectorChildren.get(tree);
					boolean childResult = activeChildDetector.onTouchEvent(event);
					if (!tree.isLocked()) return childResult;
					break;
				}
			}

			// Fresh detectors for each gesture; they are discarded again at its end below.
			gestureDetector = new GestureDetectorCompat(getContext(), this);
			scaleDetector = new ScaleGestureDetector(getContext(), this);
		}
		result = scaleDetector.onTouchEvent(event) || result;
		result = gestureDetector.onTouchEvent(event) || result;
		if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			gestureDetector = null;
			scaleDetector = null;
		}
		// onDown returns true, so the down event counts as handled and the rest of the gesture
		// keeps arriving.
		return result || super.onTouchEvent(event);
	}

	// ScaleGestureListener interface

	Float scaleBegin = null;

	/**
	 * Returning false makes ScaleGestureDetector keep accumulating, so getScaleFactor is relative
	 * to the gesture start and is applied to scaleBegin, not to the current scale.
	 */
	@Override
	public synchronized boolean onScale(ScaleGestureDetector detector) {
		float oldScale = scale;
		scale = scaleBegin * detector.getScaleFactor();
		if (scale < minScale) scale = minScale;
		if (scale > maxScale) scale = maxScale;
		// Keeps the background point under the fingers in place. Example: focus 500, bgPanX 0,
		// scale going from 0.5 to 1 gives bgPanX = 500 + (0 - 500) / 0.5 = -500, and background x
		// 1000 stays at screen x 500.
		bgPanX = detector.getFocusX() + scale * (bgPanX - detector.getFocusX()) / oldScale;
		bgPanY = detector.getFocusY() + scale * (bgPanY - detector.getFocusY()) / oldScale;
		checkPanLimits();
		invalidate();
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Records the zoom that the cumulative factor in onScale is applied to.
		scaleBegin = scale;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		scaleBegin = null;
		invalidate();
	}

	// GestureListener interface

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll distances are the previous position minus the current one, so subtracting moves
		// the image with the finger.
		bgPanX -= distanceX;
		bgPanY -= distanceY;
		checkPanLimits();
		invalidate();
		return true;
	}

	/**
	 * Checks if panning limits have been crossed and fixes the pan if so.
	 */
	private void checkPanLimits() {
		float scaledBgW = getBackgroundWidth() * scale;
		float scaledBgH = getBackgroundHeight() * scale;
		if ((scaledBgW) < getWidth()) {
			bgPanX = -((scaledBgW - getWidth())/2f);
		} else {
		if (bgPanX > 0) bgPanX = 0;
		if (bgPanX < -(getBackgroundWidth()) * scale + getWidth()) bgPanX = -(getBackgroundWidth()) * scale + getWidth();
		}
		if ((scaledBgH) < getHeight()) {
			bgPanY = -((scaledBgH - getHeight())/2f);
		} else {
			if (bgPanY > 0) bgPanY = 0;
			if (bgPanY < -(getBackgroundHeight()) * (scale) + getHeight()) bgPanY = -(getBackgroundHeight()) * (scale) + getHeight();
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	// ---------------------------------------------------------------------

	private float convertBgXToScreen(float bgX) {
		// Background to screen. Example: bgPanX -500 and scale 0.5 map x 2000 to 500. The
		// convertScreen methods below invert this.
		return bgPanX + scale * bgX;
	}

	private float convertBgYToScreen(float bgY) {
		return bgPanY + scale * bgY;
	}

	private float convertScreenXToBg(float screenX) {
		return (-bgPanX + screenX) / scale;
	}

	private float convertScreenYToBg(float screenY) {
		return (-bgPanY + screenY) / scale;
	}

	private float getChildScreenX(Tree tree) {
		return convertBgXToScreen(tree.getX());
	}

	private float getChildScreenY(Tree tree) {
		return convertBgYToScreen(tree.getY());
	}

	/**
	 * Sets the action button on the screen that will be hidden during user
	 * interaction.
	 *
	 * @param actionButton the {@link FloatingActionButton}
	 */
	public void setActionButton(FloatingActionButton actionButton) {
		this.actionButton = actionButton;
	}

	/**
	 * Handles gestures for one tree with its own detectors, changing its position and scale in
	 * background coordinates and opening its menu on long press. A locked tree ignores drag, pinch
	 * and tap but still gets the long-press menu.
	 */
	private class ChildGestureScaleDetector implements GestureDetector.OnGestureListener,
			ScaleGestureDetector.OnScaleGestureListener {

		/**
		 * The tree's scale at pinch start; the cumulative factor is applied to it.
		 */
		Float childScaleBegin = null;
		private Tree tree;
		private GestureDetectorCompat gestureDetector;
		private ScaleGestureDetector scaleDetector;

		public ChildGestureScaleDetector(Context context, Tree tree) {
			this.tree = tree;
			gestureDetector = new GestureDetectorCompat(context, this);
			scaleDetector = new ScaleGestureDetector(context, this);
		}

		public boolean onTouchEvent(MotionEvent event) {
			boolean result = scaleDetector.onTouchEvent(event);
			result = gestureDetector.onTouchEvent(event) || result;
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// Ends this symbol's ownership of the gesture, so the next touch is hit tested
				// again.
				activeChildDetector = null;
			}
			// Redraws after every event, because drags and pinches change the tree's position and
			// scale.
			invalidate();
			return result;
		}

		@Override
		public synchronized boolean onScale(ScaleGestureDetector detector) {
			// The factor is cumulative since onScaleBegin because this method returns false.
			float newScale = childScaleBegin * detector.getScaleFactor();
			tree.setScale(newScale);
			float bgFocusX = convertScreenXToBg(detector.getFocusX());
			float bgFocusY = convertScreenYToBg(detector.getFocusY());
			View child = BackgroundView.this.trees.get(tree);
			measureView(child);
			float w = child.getMeasuredWidth() * newScale;
			float h = child.getMeasuredHeight() * newScale;
			// Re-centres the symbol on the pinch focus. Example: focus at background x 1000,
			// measured width 100 and newScale 2 give w 200 and x 900.
			int x = (int) (bgFocusX - w/2f);
			int y = (int) (bgFocusY - h/2f);
			tree.setX(x);
			tree.setY(y);
			changed = true;
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning false refuses the pinch for a locked tree, so onScale is not called for
			// it.
			if (tree.isLocked()) return false;
			childScaleBegin = tree.getScale();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			childScaleBegin = null;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return !tree.isLocked();
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (tree.isLocked()) return false;
			// Passes the tap on to the symbol view's click handling.
			return trees.get(tree).performClick();
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (tree.isLocked()) return false;
			// Screen distance divided by the view zoom gives background units. Example: distanceX
			// -10 at scale 0.5 moves the tree 20 to the right.
			float x = -distanceX / scale;
			float y = -distanceY / scale;
			x += tree.getX();
			y += tree.getY();
			tree.setX((int) x);
			tree.setY((int) y);
			changed = true;
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The lock is not checked here, so a locked tree can still reach the unlock entry.
			final View child = trees.get(tree);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
			dialog.setTitle(R.string.app_name);
			dialog.setPositiveButton(R.string.btn_cancel_txt, null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
			    	child.setSelected(false);
			    	invalidate();
			    }
			});

			// The switch below depends on the entry order: 0 toggles the lock, 1 raises, 2 lowers,
			// 3 moves to top, 4 to bottom, 5 removes.
			String[] options = getResources()
					.getStringArray(R.array.options_tree);

			// For a locked tree the first entry is relabelled to unlock; its action is the same
			// toggle.
			if (tree.isLocked())
				options[0] = getResources().getString(R.string.option_unlock);

			dialog.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						tree.setLocked(!tree.isLocked());
						break;
					case 1:	// raise
						// Example: raising B in [A, B, C] gives index 2. After removal, [A, C]
						// gets B inserted at 2, giving [A, C, B].
						int position = treesStack.indexOf(tree);
						position++;
						// the tree is removed before re-inserting, so the last valid index is size - 1
						if (position >= treesStack.size())
							position = Math.max(treesStack.size() - 1, 0);
						treesStack.remove(tree);
						treesStack.add(position, tree);
						break;
					case 2:	// lower 
						// Lowering the tree at index 0 keeps it at 0.
						position = treesStack.indexOf(tree);
						position--;
						if (position < 0) position = 0;
						treesStack.remove(tree);
						treesStack.add(position, tree);
						break;
					case 3: // to top 
						treesStack.remove(tree);
						// Inserting at size after removal appends the tree, so it is drawn last,
						// on top.
						treesStack.add(treesStack.size(), tree);
						break;
					case 4: // to bottom
						treesStack.remove(tree);
						treesStack.add(0, tree);
						break;
					case 5: // remove
						// Removes the tree from all three collections, so drawing and hit testing
						// no longer see it.
						trees.remove(tree);
						treesStack.remove(tree);
						gestureScaleDetectorChildren.remove(tree);
						break;
					}
					changed = true;
				}
			});
			dialog.create().show();
			// The symbol stays selected while the menu is open; the dismiss listener clears it.
			child.setSelected(true);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
	}

	/**
	 * Provides the stack of trees as {@link Tree} objects. Ordered from
	 * bottom to top, i.e. the first item in the list will be drawn first.
	 *
	 * @return the list of trees
	 */
	public List<Tree> getTrees() {
		// Returns the live list, not a copy, so changes to it show up in drawing and hit testing.
		return treesStack;
	}

	/**
	 * Sets whether all trees in the view are locked.
	 *
	 * @param treesLocked whether all trees in the view are locked
	 */
	public void setTreesLocked(boolean treesLocked) {
		for (Tree t : treesStack) {
			t.setLocked(treesLocked);
		}
		setChanged(true);
	}

	/**
	 * Removes all trees currently shown in this view including their
	 * graphically represented symbols.
	 */
	public void clearTrees() {
		// All three collections are cleared together, as when the menu removes a single tree.
		this.trees.clear();
		this.treesStack.clear();
		this.gestureScaleDetectorChildren.clear();
		invalidate();
		setChanged(true);
	}

	/**
	 * Provides the changed flag indicating if the model should be saved.
	 * It is set and unset automatically. It may be manually unset when a photo
	 * is loaded.
	 *
	 * @return whether the model with the list of {@link Tree} objects has
	 * changed
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Sets changed status of the model with the list of {@link Tree} objects.
	 *
	 * @param changed whether the model with the list of {@link Tree} objects
	 * has changed
	 */
	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
