package app.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

//////
// GestureTouchListener
/**
* Detect gestures like pan, swipe, pinch and rotate and report the values back to a callback implementation.
*/

public class GestureTouchListener implements View.OnTouchListener {

	// Number of identified touch operations:
	private static final int NO_OPERATION = 0;
	private static final int LONG_TOUCH = 1;
	private static final int SHORT_TOUCH = 2;
	private static final int TWO_FINGER_TOUCH_WITH_ZOOM = 3;
	private static final int TWO_FINGER_TOUCH = 4;

	// Maximum startX/Y difference (in pixels) for a touch to still count as a tap:
	private final int touchSlop;

	// Swipe speed (in dp/sec) required for a swipe gesture to be triggered:
	private static final int SWIPE_MIN_SPEED = 500;
	private static final int SWIPE_RATIO = 3;

	// Maximum touch duration (in ms) for a tap:
	private static final int LONG_PRESS_TIME = 1500;

	// Currently used item's ID:
	private int itemId;
	// Touch details:
	private int touchMode = NO_OPERATION;
	public void setTargetId(final int targetId) {
		// Only takes effect while a touch is in progress; between gestures the ID is ignored, and
		// every ACTION_DOWN overwrites it with itemAt().
		if (touchMode != 0)
			itemId = targetId;
	}
	// Finger IDs and previous pointers:
	private int primaryPointerId;
	private int secondaryPointerId;

	// Previous x/y:
	private float startX;
	private float startY;
	private float lastX;
	private float lastY;
	// Last used span when in TWO_FINGER_TOUCH_WITH_ZOOM mode:
	private float lastSpan;
	// Last angle, when in TWO_FINGER_TOUCH mode:
	private float lastAngle;

	// Double-click tracking:
	private float lastTapX = -10000;
	private float lastTapY;
	private int lastTapId;
	private boolean tapPending;
	private Handler handler;

	// Callback that receives the gesture event:
	private WeakReference listenerRef;

	// Constructor for the GestureTouchListener class:
	public GestureTouchListener(GestureCallback listener)
	{
		// A weak reference, so this listener does not keep the callback alive.
		listenerRef = new WeakReference<>(listener);
		handler = new Handler();
		touchSlop = ViewUtils.dpToPx(15); // Distance (in pixels) the user's touch can wander before we think they're scrolling.
	}

	/**
	 * The direction in degrees from the first point to the second, in (-180, 180].
	 */
	private float angle(final float x, final float y, final float x1, final float y1)
	{
		final float xDelta = x1 - x, yDelta = y1 - y;
		return (float)Math.toDegrees(Math.atan2(yDelta, xDelta));
	}

	/**
	 * Wraps the difference into [-180, 180], so crossing the ±180° boundary gives a small step.
	 * For example, 170° to -170° gives +20°, not -340°.
	 */
	private float angleDelta(final float angle1, final float angle2)
	{
		float deltaAngle = angle1 - angle2;
		if (deltaAngle > 180)
			deltaAngle -= 360;
		else if (deltaAngle < -180)
			deltaAngle += 360;
		return deltaAngle;
	}

	private float distance(final float x1, final float y1, final float x2, final float y2)
	{
		final float xDiff = x1 - x2, yDiff = y1 - y2;
		return (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}

	private void fireSingleTap()
	{
		if (tapPending) {
			tapPending = false;
			((GestureCallback)listenerRef.get()).onSingleTap(lastTapId);
		}
	}

	// Event that handles all single/multi-touch related events:
	@Override
	public boolean onTouch(final View view, final MotionEvent event)
	{
		int pointerIndex, pointerId;

		// Switch to the appropriate event action:
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				primaryPointerId = event.getPointerId(0);
				startX = lastX = event.getX();
				startY = lastY = event.getY();
				// Rounds non-negative coordinates to the nearest pixel, so 10.6 becomes 11.
				itemId = ((GestureCallback)listenerRef.get()).itemAt((int)(startX+0.5), (int)(startY+0.5));
				touchMode = LONG_TOUCH;
				break;
			case MotionEvent.ACTION_UP:
				// Limit tap gestures to a certain time:
				if (touchMode == LONG_TOUCH && event.getEventTime() - event.getDownTime() < LONG_PRESS_TIME) {
					// A second tap counts as a double tap only while the first is still pending,
					// which means within 500 ms, and within three times the slop of it.
					if (tapPending && Math.abs(lastX - lastTapX) <= touchSlop * 3 && Math.abs((int)lastY - lastTapY + 0.5) <= touchSlop * 3) {
						((GestureCallback)listenerRef.get()).onDoubleTap(itemId);
						tapPending = false;
					} else {
						// Reports any earlier pending tap first, so a tap far from the previous
						// one does not swallow it.
						fireSingleTap();
						lastTapX = lastX;
						lastTapY = lastY;
						lastTapId = itemId;
						tapPending = true;
						// The earlier tap's runnable is dropped, so each pending tap waits its own
						// 500 ms; fireSingleTap() checks tapPending, which a double tap, pan or
						// second finger clears.
						handler.removeCallbacksAndMessages(null);
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									fireSingleTap();
								}
							}, 500);
					}
				} else if (touchMode == SHORT_TOUCH && event.getEventTime() - event.getDownTime() < 1000) { // check short touch
					// Check if this is a swipe or not:
					final float upX = event.getX();
					final float upY = event.getY();
					final int deltaX = Math.abs((int)(upX - startX));
					final int deltaY = Math.abs((int)(upY - startY));

					// Ensure we only test for swipes after movement has distance:
					final int maxDelta = Math.max(deltaX, deltaY);
					// A swipe needs at least five times the slop in distance and a speed in
					// px/sec. For example, 200 px in 250 ms gives 800 px/sec.
					if (maxDelta >= touchSlop * 5 &&
						maxDelta * 1000 / (event.getEventTime() - event.getDownTime()) >= ViewUtils.dpToPx(SWIPE_MIN_SPEED) ) {
						// One axis must exceed three times the other, using integer division, so
						// diagonal swipes report nothing. For example, deltaX 30 and deltaY 120
						// gives 30 < 40, which is vertical.
						if (deltaX < deltaY / SWIPE_RATIO)
							((GestureCallback)listenerRef.get()).onSwipe(itemId, upY < startY ? 2 : 4); // up / down
						else if (deltaY < deltaX / SWIPE_RATIO)
							((GestureCallback)listenerRef.get()).onSwipe(itemId, upX < startX ? 1 : 3); // left / right
					}
				}
				touchMode = NO_OPERATION;
				break;
			case MotionEvent.ACTION_CANCEL:
				touchMode = NO_OPERATION;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (touchMode == LONG_TOUCH || touchMode == SHORT_TOUCH) {
					fireSingleTap();
					// Two fingers either rotate or zoom, never both.
					touchMode = ((GestureCallback)listenerRef.get()).canRotate(itemId)? TWO_FINGER_TOUCH : TWO_FINGER_TOUCH_WITH_ZOOM;
					pointerIndex = event.getActionIndex();
					secondaryPointerId = event.getPointerId(pointerIndex);

					// Ensure midX/Y is centered between pointers:
					final int index = event.findPointerIndex(primaryPointerId);
					final float x1 = event.getX(index), y1 = event.getY(index);
					final float x2 = event.getX(pointerIndex), y2 = event.getY(pointerIndex);
					// Moves the reference points from the first finger to the midpoint of both
					// fingers, so the next move does not report a jump. For example, x1 = 100 and
					// x2 = 300 shift lastX and startX by +100.
					lastX += ((x1 + x2) / 2) - x1; startX += ((x1 + x2) / 2) - x1;
					lastY += ((y1 + y2) / 2) - y1; startY += ((y1 + y2) / 2) - y1;

					if (touchMode == TWO_FINGER_TOUCH_WITH_ZOOM)
						lastSpan = distance(x1, y1, x2, y2);
					else
						lastAngle = angle(x1, y1, x2, y2);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (touchMode == TWO_FINGER_TOUCH || touchMode == TWO_FINGER_TOUCH_WITH_ZOOM) {
					if (touchMode == TWO_FINGER_TOUCH_WITH_ZOOM)
						((GestureCallback)listenerRef.get()).onScaleEnd(itemId);

					pointerIndex = event.getActionIndex();
					pointerId = event.getPointerId(pointerIndex);

					// Swaps the IDs so the lifted finger is always the secondary one and the
					// remaining finger becomes primary.
					if (primaryPointerId == pointerId) {
						primaryPointerId = secondaryPointerId;
						secondaryPointerId = pointerId;
					}
					if (secondaryPointerId == pointerId) {
						// Ensure midX/Y is centered between pointers:
						final int index = event.findPointerIndex(primaryPointerId);
						final float x1 = event.getX(index), y1 = event.getY(index);
						final float x2 = event.getX(pointerIndex), y2 = event.getY(pointerIndex);
						// Reverses that shift, moving the reference back from the midpoint to the
						// finger that stays down.
						lastX += x1 - ((x1 + x2) / 2); startX += x1 - ((x1 + x2) / 2);
						lastY += y1 - ((y1 + y2) / 2); startY += y1 - ((y1 + y2) / 2);

						// Continues as a one-finger pan rather than a tap, so lifting a finger
						// never produces a tap.
						touchMode = SHORT_TOUCH; // Set touch mode
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE:
				if (touchMode == TWO_FINGER_TOUCH || touchMode == TWO_FINGER_TOUCH_WITH_ZOOM) {
					// Get latest x/y values:
					int index = event.findPointerIndex(primaryPointerId);
					final float x1 = event.getX(index), y1 = event.getY(index);

					index = event.findPointerIndex(secondaryPointerId);
					final float x2 = event.getX(index), y2 = event.getY(index);

					final float midX = (x1 + x2) / 2, midY = (y1 + y2) / 2;

					if (touchMode == TWO_FINGER_TOUCH_WITH_ZOOM) {
						final float span = distance(x1, y1, x2, y2);
						((GestureCallback)listenerRef.get()).onScale(itemId, midX - lastX, midY - lastY, span / lastSpan);
						lastSpan = span;
					} else {
						final float angle = angle(x1, y1, x2, y2);
						((GestureCallback)listenerRef.get()).onRotate(itemId, angleDelta(angle, lastAngle));
						lastAngle = angle;
					}

					lastX = midX;
					lastY = midY;
				} else {
					// Get latest x/y values:
					final float x = event.getX(), y = event.getY();

					if (touchMode == LONG_TOUCH) {
						// Check for starting a pan operation when a long touch is in progress:
						if (Math.abs(x - startX) > touchSlop || Math.abs(y - startY) > touchSlop) {
							touchMode = SHORT_TOUCH; // Set touch mode
							fireSingleTap();
						}
					}

					if (touchMode == SHORT_TOUCH) {
						((GestureCallback)listenerRef.get()).onPan(itemId, x - lastX, y - lastY); // Call handler

						lastX = x;
						lastY = y;
					}
				}
				break;
			default:
				break;
		}

		// Always consumes the event so the view keeps delivering the rest of the gesture.
		return true;
	}

	// Interface which listeners of gesture events must implement:
	public interface GestureCallback {

		// Check whether the item can be rotated (otherwise two fingers scale it):
		boolean canRotate(final int itemId);

		// Callback which is called once a single tap (click - down, up without moving more than the touch slop) has been detected
		// and timed out (waited for 2nd click).
		// Note: This event will be received with a little delay.
		void onSingleTap(final int itemId);
		// Callback which is called once a double tap has been detected.
		void onDoubleTap(final int itemId);

		// Callback which is called whenever the finger moved during panning.
		void onPan(final int itemId, final float deltaX, final float deltaY);

		// Callback which is called whenever during a 2 finger scale event the scale factor has changed.
		// PivotX/Y give how far the point between both fingers has moved.
		void onScale(final int itemId, final float pivotX, final float pivotY, final float scale);
		// Callback which is called when a scale event ends (one of two fingers is up)
		void onScaleEnd(final int itemId);

		// Callback which is called whenever during a 2 finger rotate event the rotation has changed.
		void onRotate(final int itemId, final float angle);

		// Callback which is called when the user performed a swipe gesture:
		// direction can either be 1 (left), 2 (up), 3 (right) or 4 (down).
		void onSwipe(final int itemId, final int direction);

		// Callback which is called to obtain the ID of an item at the point x/y.
		int itemAt(final int x, final int y);
	}
}
