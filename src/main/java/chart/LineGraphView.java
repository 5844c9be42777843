/*
 * Draws a line chart from a ChartModel onto a transparent SurfaceView using a separate render
 * thread. The surface callbacks control that thread: creating the surface starts a RenderThread
 * sized from the view's current dimensions, and destroying it clears the thread's running flag. On
 * each pass the loop locks the surface canvas, advances progress from elapsed time, paints
 * background, grid, axes, ticks, labels, optional fills and data lines in that order, and posts
 * the canvas. Touches only set the shared animating flag under LOCK, which the loop also holds
 * while painting. Once animating is false the loop sleeps in 100 ms steps until a touch wakes it.
 */
package chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.path.ScalePath;
import graph.GraphCanvas;
import config.ChartConfigurator;
import app.chart.model.ChartModel;

import java.util.WeakHashMap;

public class LineGraphView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Static monitor shared by every LineGraphView instance; it guards both the touch handler's
	 * writes to animating and the whole frame paint, so a touch waits until the current frame is
	 * finished.
	 */
	private static final Object LOCK = new Object();
	
	private ChartModel model = null;
	/**
	 * Null whenever no surface exists; it is set in surfaceCreated and cleared in
	 * surfaceDestroyed, and onTouchEvent declines touches while it is null.
	 */
	private RenderThread renderThread;
	private SurfaceHolder holder;

	public LineGraphView(Context context, ChartModel model) {
		super(context);
		this.model = model;
		init(context, model);
	}

	// Initialize the view.
	private void init(Context context, ChartModel model) {
		
		// Apply configuration based on the model
		ChartConfigurator.forModel(model).apply();
		
		// Registering this view as the callback is what starts and stops the render thread,
		// through surfaceCreated and surfaceDestroyed below.
		holder = getHolder();
		holder.addCallback(this);
		
		// Putting the surface above the window with a transparent format lets pixels cleared each
		// frame show whatever lies beneath the view.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
	}

	// Process touch events. 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// With no render thread there is nothing to wake, so the event is declined; returning
		// false on a down event means Android stops sending the rest of that gesture here.
		if (renderThread == null) {
			return false;
		}

		// Down, move and up all just mark the thread as animating so its loop leaves the idle
		// sleep. startTime is not reset, so after the animation has ended updateProgress clamps at
		// once, and each wake draws one more frame.
		if (action == MotionEvent.ACTION_DOWN) {
			synchronized (LOCK) {
				renderThread.animating = true;
				return true;
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			synchronized (LOCK) {
				renderThread.animating = true;
				return true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			synchronized (LOCK) {
				renderThread.animating = true;
				return true;
			}
		}
		// Other actions, such as cancel, go to the default SurfaceView handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Size changes are ignored; the render thread keeps the width and height it read when it was
	 * created.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Only one thread exists per surface; surfaceDestroyed clears the field so a later surface
		// gets a fresh thread, since a finished Thread cannot be started again.
		if (renderThread == null) {
			renderThread = new RenderThread(holder, getContext());
			renderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (renderThread != null) {
			// Clearing the flag ends the loop at its next check; this method does not wait for the
			// thread, so a frame in progress may still finish.
			renderThread.setRunning(false);
			renderThread = null;
		}
	}
	
	// The thread that performs the animation
	class RenderThread extends Thread {

		boolean running = true;					// Controls the running of the thread
		/**
		 * Starts true so the first frames are drawn; updateProgress clears it when the duration is
		 * reached or no animation is configured, and touches set it again.
		 */
		boolean animating = true;				// Controls the state of animating
		SurfaceHolder surfaceHolder;			// The SurfaceHolder that will be used to update the screen.

		int width;								// The view's width.
		int height;								// The view's height.
		int plotWidth;							// The plot's width.
		int plotHeight;							// The plot's height.
		int axisWidth;							// The axis' width.
		int axisHeight;							// The axis' height.

		Paint linePaint;						// The paint used to draw lines.
		Paint pointPaint;						// The paint used to draw points.
		Paint fillPaint;						// The gradient paint.
		Paint gridPaint;						// The paint used to draw the plot's grid.
		Paint dashPaint;						// The paint used to draw dashed line.
		Paint textPaint;						// The paint used to draw text.

		float progress = 0.0f;					// Progress in the animation, measured in data points.
		boolean hasAnimation = false;			// Indicates whether animation is enabled.
		boolean filled = false;					// Indicates whether the area under the values is filled.

		long startTime = -1;					// Time when animation was initiated
		/**
		 * Keyed by data set index; a set with a bitmap here shows it at each point instead of a
		 * circle.
		 */
		WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>(); // Caches bitmaps.
		Bitmap background = null;				// Background bitmap

		public RenderThread(SurfaceHolder surfaceHolder, Context context) {
			this.surfaceHolder = surfaceHolder;
			// The view's size is read when surfaceCreated builds the thread, and every derived
			// size below stays fixed for the thread's lifetime.
			this.height = getHeight();
			this.width = getWidth();
			// Plot size subtracts both paddings plus the model's extra size, while axis size
			// subtracts only paddings, so axes and grid lines extend past the plot by the extra
			// amount; e.g. width 600, paddings 50 and 50, extra 20 give plotWidth 480 and
			// axisWidth 500.
			this.plotWidth = width - (model.getLeftPadding() + model.getRightPadding() + model.getExtraWidth());
			this.plotHeight = height - (model.getTopPadding() + model.getBottomPadding() + model.getExtraHeight());
			this.axisWidth = width - (model.getLeftPadding() + model.getRightPadding());
			this.axisHeight = height - (model.getTopPadding() + model.getBottomPadding());

			linePaint = new Paint();
			pointPaint = new Paint();
			fillPaint = new Paint();
			gridPaint = new Paint();
			dashPaint = new Paint();
			textPaint = new Paint();

			// Create cache of bitmaps
			int size = model.getDataSets().size();
			for (int i = 0; i < size; i++) {
				int resId = model.getDataSets().get(i).getResId();
				// A resId of -1 marks a set with no image; any other resource is decoded once here
				// rather than on every frame.
				if (resId != -1) {
					bitmapCache.put(i, BitmapFactory.decodeResource(getResources(), resId));
				} else if (bitmapCache.get(i) != null) {
					bitmapCache.remove(i);
				}
			}

			int resId = model.getBackgroundResId();
			if (resId != -1) {
				Bitmap originalImage = BitmapFactory.decodeResource(getResources(), resId);
				// The background is scaled to the whole view, not the plot, and drawn at the raw
				// canvas origin; the unscaled decode is recycled straight after.
				background = Bitmap.createScaledBitmap(originalImage, width, height, true);
				originalImage.recycle();
			}
		}

		// Update the current animation progress.
		private void updateProgress() {
			if (hasAnimation) {
				long now = System.currentTimeMillis();
				long diff = now - startTime;
				long duration = model.getAnimation().getDuration();

				// Clamping makes the final frame show the full length and stops animating, so the
				// loop idles after drawing it.
				if (diff >= duration) {
					diff = duration;
					animating = false;
				}

				// Progress is linearly related to the time elapsed.
				this.progress = (float) model.getDataSets().get(0).getValues().length * diff / duration;
			} else {
				// Without an animation only the first frame is drawn until a touch sets animating
				// again.
				animating = false;
			}
		}

		// Draw the plot's grid.
		private void drawGrid(GraphCanvas canvas) {
			// Lines start at i = 1 because the x-axis itself sits at y 0; yStep must be positive
			// for the loop to end. E.g. yStep 10, yMax 50 and plotHeight 400 give lines at 80,
			// 160, 240, 320 and 400.
			for (int i = 1; (i * model.getYStep()) <= model.getYMax(); i++) {
				float y = (plotHeight * model.getYStep() * i) / model.getYMax();
				canvas.drawLine(0.0f, y, this.axisWidth, y, dashPaint);
			}
		}

		// Draw lines.
		private void drawLines(GraphCanvas canvas) {
			// The animated path is used whenever an animation exists, even after it has finished,
			// when progress covers every point and the whole line is drawn.
			if (hasAnimation) {
				drawSmoothLine(canvas);
			} else {
				drawStraightLine(canvas);
			}
		}

		// Draw the area under the lines if "filled" is enabled.
		private void drawFill(GraphCanvas canvas) {
			if (filled) {
				if (hasAnimation) {
					drawSmoothFill(canvas);
				} else {
					drawStraightFill(canvas);
				}
			}
		}

		// Draw the area under the lines when animation is enabled.
		private void drawSmoothFill(GraphCanvas canvas) {
			boolean filled = model.isFilled();
			float prevX = 0;
			float diffX = 0;
			float prevY = 0;
			
			// Each set gets its own closed path and a solid paint in its own color, so later sets
			// paint over earlier ones where they overlap.
			for (int currentSetIndex = 0; currentSetIndex < model.getDataSets().size(); currentSetIndex++) {
				ScalePath scalePath = new ScalePath(width, height, model.getLeftPadding(), model.getTopPadding());
				linePaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				pointPaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				// plotWidth and the index span are ints, so stepX is truncated to whole pixels,
				// e.g. 480 / 4 = 120 but 500 / 3 = 166; a set with one value divides by zero,
				// which the frame loop catches.
				float stepX = plotWidth / (model.getDataSets().get(currentSetIndex).getValues().length - 1);

				// Calculates rest progress.
				int progInt = (int) progress;
				// progInt is the last fully reached point and progRest the fraction of the next
				// segment; 2.5 gives 2 and 0.5.
				float progRest = progress % 1;
				boolean firstPoint = true;

				// Goes one index past progInt to reach the partial segment; the inner check stops
				// at the last value once progress is complete.
				for (int i = 0; i <= progInt + 1; i++) {
					if (i < model.getDataSets().get(currentSetIndex).getValues().length) {
						// First point
						if (firstPoint) {
							prevX = (i * stepX);
							prevY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							// The path starts on the baseline under the first point and rises to
							// its value, so the closed shape lies between the data line and y 0.
							scalePath.moveTo(prevX, 0);
							scalePath.lineTo(prevX, prevY);
							firstPoint = false;
						} else {
							float newX = i * stepX;
							float newY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();

							// The current point with "rest" progress.
							if (i > progInt) {
								// diffX keeps the width of the partial segment for the closing
								// edge below; at progress exactly 2.0, index 3 still lands here
								// with progRest 0, adding a point at prevX, prevY.
								diffX = newX - prevX;
								scalePath.lineTo(prevX + (diffX * progRest), prevY + ((newY - prevY) * progRest));
							} else {
								scalePath.lineTo(newX, newY);
							}

							prevY = newY;
							prevX = newX;
						}
					}
				}

				if (filled) {
					// prevX is already the next point's x, so the partial line ends diffX before it.
					float endX = (progRest * diffX) + prevX - diffX;
					if (endX >= plotWidth) {
						endX = plotWidth;
					}
	
					// Dropping to the baseline and returning to x 0 closes the shape along the
					// x-axis.
					scalePath.lineTo(endX, 0);
					scalePath.lineTo(0, 0);
	
					Paint paint = new Paint();
					paint.setFlags(Paint.ANTI_ALIAS_FLAG);
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(model.getDataSets().get(currentSetIndex).getColor());
	
					canvas.getCanvas().drawPath(scalePath, paint);
				}
			}
		}

		// Draw the area under the lines when animation is disabled.
		private void drawStraightFill(GraphCanvas canvas) {
			boolean filled = model.isFilled();
			for (int currentSetIndex = 0; currentSetIndex < model.getDataSets().size(); currentSetIndex++) {
				ScalePath scalePath = new ScalePath(width, height, model.getLeftPadding(), model.getTopPadding());
				linePaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				pointPaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				float stepX = plotWidth / (model.getDataSets().get(currentSetIndex).getValues().length - 1);
				// Ends as the last point's x, where the closing edge drops to the baseline.
				float lastX = 0;
				boolean firstPoint = true;
				for (int i = 0; i < model.getDataSets().get(currentSetIndex).getValues().length; i++) {
					if (i < model.getDataSets().get(currentSetIndex).getValues().length) {
						if (firstPoint) {
							lastX = i * stepX;
							float lastY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							scalePath.moveTo(lastX, 0);
							scalePath.lineTo(lastX, lastY);
							firstPoint = false;
						} else {
							lastX = i * stepX;
							float lastY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							scalePath.lineTo(lastX, lastY);
						}
					}
				}

				if (filled) {
					scalePath.lineTo(lastX, 0);
					scalePath.lineTo(0, 0);

					Paint paint = new Paint();
					paint.setFlags(Paint.ANTI_ALIAS_FLAG);
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(model.getDataSets().get(currentSetIndex).getColor());

					canvas.getCanvas().drawPath(scalePath, paint);
				}
			}
		}

		// Draw lines along with animation.
		private void drawSmoothLine(GraphCanvas canvas) {
			float prevX = 0;
			float prevY = 0;
			for (int currentSetIndex = 0; currentSetIndex < model.getDataSets().size(); currentSetIndex++) {
				ScalePath scalePath = new ScalePath(width, height, model.getLeftPadding(), model.getTopPadding());
				linePaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				pointPaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				float stepX = plotWidth / (model.getDataSets().get(currentSetIndex).getValues().length - 1);
				Bitmap bitmap = bitmapCache.get(currentSetIndex);

				// Calculates rest progress.
				float progInt = progress;
				float progRest = progress % 1;
				boolean firstPoint = true;

				for (int i = 0; i < (progInt + 1); i++) {
					if (i < model.getDataSets().get(currentSetIndex).getValues().length) {
						float newX = 0;
						float newY = 0;
						if (firstPoint) {
							newX = i * stepX;
							newY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							scalePath.moveTo(newX, newY);
							firstPoint = false;
						} else {
							newX = i * stepX;
							newY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();

							// The current point with "rest" progress.
							if (i > progInt && progRest != 0) {
								scalePath.lineTo(prevX + ((newX - prevX) * progRest), prevY + ((newY - prevY) * progRest));
							} else {
								scalePath.lineTo(newX, newY);
							}
						}

						// The marker sits at the point's full position even while the segment
						// leading to it is only partly drawn.
						if (bitmap == null) {
							canvas.drawCircle(newX, newY, 4.0f, pointPaint);
						} else {
							canvas.drawBitmap(bitmap, newX, newY, null);
						}

						prevX = newX;
						prevY = newY;
					}
				}

				// The path is stroked after the set's markers, so the line lies over them.
				canvas.getCanvas().drawPath(scalePath, linePaint);
			}
		}

		// Draw lines when animation is disabled.
		private void drawStraightLine(GraphCanvas canvas) {
			float newX = 0;
			float newY = 0;
			for (int currentSetIndex = 0; currentSetIndex < model.getDataSets().size(); currentSetIndex++) {
				ScalePath scalePath = new ScalePath(width, height, model.getLeftPadding(), model.getTopPadding());
				linePaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				pointPaint.setColor(model.getDataSets().get(currentSetIndex).getColor());
				float stepX = plotWidth / (model.getDataSets().get(currentSetIndex).getValues().length - 1);
				Bitmap bitmap = bitmapCache.get(currentSetIndex);

				boolean firstPoint = true;
				// Every value is drawn at once, with the same marker rule as the animated version.
				for (int i = 0; i < model.getDataSets().get(currentSetIndex).getValues().length; i++) {
					if (i < model.getDataSets().get(currentSetIndex).getValues().length) {
						if (firstPoint) {
							newX = i * stepX;
							newY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							scalePath.moveTo(newX, newY);
							firstPoint = false;
						} else {
							newX = i * stepX;
							newY = (plotHeight * model.getDataSets().get(currentSetIndex).getValues()[i]) / model.getYMax();
							scalePath.lineTo(newX, newY);
						}

						if (bitmap == null) {
							canvas.drawCircle(newX, newY, 4.0f, pointPaint);
						} else {
							canvas.drawBitmap(bitmap, newX, newY, null);
						}
					}
				}

				canvas.getCanvas().drawPath(scalePath, linePaint);
			}
		}

		// Draw x-axis ticks.
		private void drawXTicks(GraphCanvas canvas) {
			float tickLength = 10;
			// Tick spacing follows the first data set's count; each tick runs from the axis toward
			// negative y, away from the plotted grid.
			float stepX = plotWidth / (model.getDataSets().get(0).getValues().length - 1);
			for (int i = 0; i < model.getDataSets().get(0).getValues().length; i++) {
				float curStepX = i * stepX;

				canvas.drawLine(curStepX, 0, curStepX, -tickLength, gridPaint);
			}
		}

		// Draw x-axis labels, provided by the model, below the x-ticks.
		private void drawXLabels(GraphCanvas canvas) {
			float abscissa = 0;
			float tickOffset = 20;
			float stepX = plotWidth / (model.getDataSets().get(0).getValues().length - 1);
			// One label per model x-label, placed at index i's x regardless of how many values the
			// sets hold.
			for (int i = 0; i < model.getXLabels().length; i++) {
				String label = model.getXLabels()[i];
				textPaint.measureText(label);
				// The size is set before getTextBounds measures, so the bounds match 20-unit text.
				textPaint.setTextSize(20);

				Rect rect = new Rect();
				textPaint.getTextBounds(label, 0, label.length(), rect);
				float dx = rect.width() / 2;
				// Labels sit below the ticks by their height plus 20; e.g. a label 40 wide and 15
				// high at index 2 with stepX 120 is drawn at x 220, y -35.
				float dy = rect.height() + tickOffset;

				// Position of the label, aligned with the center of the corresponding tick.
				abscissa = (i * stepX) - dx;

				canvas.drawText(label, abscissa, -dy, textPaint);
			}
		}

		// Draw Y-axis ticks, based upon y-max and y-step values.
		private void drawYTicks(GraphCanvas canvas) {
			float tickLength = 10;
			// Starts at i = 0 so the origin gets a tick too; yStep 10 and yMax 50 give six ticks.
			for (int i = 0; (i * model.getYStep()) <= model.getYMax(); i++) {
				float y = (plotHeight * model.getYStep() * i) / model.getYMax();
				canvas.drawLine(0, y, -tickLength, y, gridPaint);
			}
		}

		// Draw Y-axis labels, based upon y-max and y-step values.
		private void drawYLabels(GraphCanvas canvas) {
			float tickOffset = 20;
			for (int i = 0; (i * model.getYStep()) <= model.getYMax(); i++) {
				// Float.toString keeps a decimal part, e.g. "10.0".
				String label = Float.toString(i * model.getYStep());
				float y = (plotHeight * model.getYStep() * i) / model.getYMax();
				textPaint.measureText(label);
				textPaint.setTextSize(20);

				Rect rect = new Rect();
				textPaint.getTextBounds(label, 0, label.length(), rect);

				// Ends the label 20 units left of the axis and shifts it by half its height
				// relative to the tick.
				float dx = rect.width() + tickOffset;
				float dy = rect.height() / 2;
				canvas.drawText(label, -dx, y - dy, textPaint);
			}
		}

		// Decide if animation will be used or not.
		private void updateHasAnimation() {
			// Called only from run, so an animation set on the model later is not seen until a new
			// thread is created.
			if (model.getAnimation() != null) {
				hasAnimation = true;
			} else {
				hasAnimation = false;
			}
		}

		// Decide if the area under the lines will be filled or not.
		private void updateFilled() {
			if (model.isFilled()) {
				filled = true;
			} else {
				filled = false;
			}
		}

		// Initialize internal paints.
		private void initPaints() {
			// Replaces the plain paints built in the constructor; run calls this once before the
			// first frame.
			linePaint = new Paint();
			linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			linePaint.setAntiAlias(true);
			linePaint.setFilterBitmap(true);
			linePaint.setColor(Color.BLUE);
			linePaint.setStrokeWidth(3f);
			linePaint.setStyle(Paint.Style.STROKE);

			pointPaint = new Paint();
			pointPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			pointPaint.setAntiAlias(true);
			pointPaint.setFilterBitmap(true);
			pointPaint.setColor(Color.BLUE);
			pointPaint.setStrokeWidth(3f);
			pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			// The gradient fill.
			fillPaint = new Paint();
			fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setAntiAlias(true);
			fillPaint.setFilterBitmap(true);
			fillPaint.setShader(new LinearGradient(0, 300, 0, 0, Color.WHITE, Color.WHITE, Shader.TileMode.MIRROR));

			gridPaint = new Paint();
			gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			gridPaint.setAntiAlias(true);
			gridPaint.setFilterBitmap(true);
			gridPaint.setColor(Color.GRAY);
			gridPaint.setStrokeWidth(3f);

			dashPaint = new Paint();
			dashPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			dashPaint.setAntiAlias(true);
			dashPaint.setFilterBitmap(true);
			dashPaint.setColor(Color.LTGRAY);
			dashPaint.setStrokeWidth(3f);
			dashPaint.setStyle(Paint.Style.STROKE);
			// Grid lines are 10-unit dashes separated by 5-unit gaps.
			dashPaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));

			textPaint = new Paint();
			textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.WHITE);
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		@Override public void run() {

			Log.e("LineGraphView", "height = " + this.height);
			Log.e("LineGraphView", "width = " + this.width);

			// Paints and both flags are settled before startTime, so the animation clock starts
			// just before the first frame.
			initPaints();
			updateHasAnimation();
			updateFilled();

			startTime = System.currentTimeMillis();

			while (running) {
				// While idle the thread polls every 100 ms without locking the canvas; an
				// interrupt just resumes polling.
				if (!animating) {
					try {
						Thread.sleep(100);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}

				Canvas innerCanvas = surfaceHolder.lockCanvas();
				GraphCanvas canvas = new GraphCanvas(innerCanvas, width, height, model.getLeftPadding(), model.getTopPadding());

				// Briefly yield before drawing the frame.
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Progress is updated before painting, so each frame reflects the elapsed time and
				// the last one shows the clamped full progress.
				updateProgress();

				// Locks are taken surfaceHolder first, then LOCK; touch handling takes only LOCK
				// and so waits until the frame is painted.
				synchronized (surfaceHolder) {
					synchronized (LOCK) {
						try {
							// Clearing every pixel with CLEAR mode removes the previous frame
							// before anything is drawn.
							innerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							
							if (background != null) {
								innerCanvas.drawBitmap(background, 0, 0, null);
							}
							
							// Later calls cover earlier ones: grid and axes first, then ticks and
							// labels, then fills, and lines last so they stay visible over filled
							// areas.
							this.drawGrid(canvas);
							canvas.drawLine(0, 0, 0, this.axisHeight, gridPaint);
							canvas.drawLine(0, 0, this.axisWidth, 0, gridPaint);

							this.drawXTicks(canvas);
							this.drawYTicks(canvas);
							this.drawXLabels(canvas);
							this.drawYLabels(canvas);
							this.drawFill(canvas);

							this.drawLines(canvas);
						} catch (Exception exception) {
							exception.printStackTrace();
						} finally {
							// lockCanvas returns null while the surface is unavailable, so a frame
							// is posted only when a canvas was obtained.
							if (canvas.getCanvas() != null) {
								surfaceHolder.unlockCanvasAndPost(canvas.getCanvas());
							}
						}
					}
				}
			}
		}
	}
}
