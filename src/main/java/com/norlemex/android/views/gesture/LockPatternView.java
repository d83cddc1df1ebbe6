/*
 * Draws a 3×3 grid of circles and tracks a finger sliding across them, collecting the touched
 * cells in order into a selection list. Touch events pass from onTouchEvent to handleDown,
 * handleMove and handleUp, which find cells through getCellAt, add them through addCell and
 * request redraws through setPattern. Each Cell carries an int state that drawPattern reads to
 * choose paints and to decide which joining lines to draw. Sizes and cell centres are recomputed
 * from the width on each measure. A listener hears when a touch starts and receives the selection
 * when the finger lifts.
 */
package com.norlemex.android.views.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norlemex.android.swiper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势控件
 */
public class LockPatternView extends View {
	private Paint normalPaint;
	private Paint selectedPaint;
	private Paint errorPaint;
	private Paint pathPaint;

	private int viewWidth;
	/**
	 * Margin in pixels kept on each side of the grid by computeSizes and initCells.
	 */
	private int padding = 10;
	private int viewHeight;
	private int cellWidth;
	private int cellHeight;
	private int outerRadius;
	private int innerRadius;
	private int dotRadius;

	/**
	 * True from the first move until the lift; together with patternComplete it lets drawPattern
	 * draw the line that trails to the finger.
	 */
	private boolean drawingPath = false;
	private OnPatternListener listener;
	private boolean touchActive = false;
	private boolean patternComplete = true;
	private boolean stealthMode = false;
	private boolean tactileFeedback = false;

	private long clearDelayMillis = 600;

	// 清除图案
	private Runnable clearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			setPattern(DisplayMode.DEFAULT);
		}
	};

	private static final double cos30 = Math.cos(Math.toRadians(30));

	/**
	 * Last finger position from handleMove, used as the end point of the trailing line drawn from
	 * the most recent selected cell.
	 */
	private float lastX;

	private float lastY;
	/**
	 * Indexed [row][column]; created once and repositioned by initCells whenever the view is measured.
	 */
	private Cell cells[][] = new Cell[3][3];
	/**
	 * 这里用来记录选中的点
	 */
	private List<Cell> selectedCells = new ArrayList<Cell>();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Order matters: initCells places cells from the radii and cell width that computeSizes has
	 * just set, and initPaints sizes the path stroke from dotRadius. In the constructor viewWidth
	 * is still 0, so the sizes computed there are replaced when onMeasure runs.
	 */
	private void initialize() {
		computeSizes();
		initCells();
		initPaints();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawPattern(canvas);
	}

	/**
	 * 高度取宽度，保持正方形
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		if (viewWidth != viewHeight) {
			viewHeight = viewWidth;
		}
		// Cell centres and radii depend on the width, so sizes, cell positions and paints are
		// recomputed on every measure.
		initialize();
		invalidate();
	}

	private void drawPattern(Canvas canvas) {
		// Selected cells are joined in selection order, but a segment is drawn only when its end
		// cell is in state 1, so after ERROR marks the cells 2 the joining lines disappear and
		// only the circles remain.
		if (selectedCells.size() > 0) {
			Cell pre = selectedCells.get(0);
			for (int i = 1; i < selectedCells.size(); i++) {
				Cell next = selectedCells.get(i);
				if (next.getState() == 1) {

					drawSegment(pre, next, canvas, pathPaint);
				} else if (next.getState() == 2) {
				}
				pre = next;
			}
			// While the finger is still moving, an extra line runs from the last selected cell to
			// the latest touch point.
			if (drawingPath && !patternComplete) {
				canvas.drawLine(pre.getPixelX(), pre.getPixelY(),
						lastX, lastY, pathPaint);
			}
		}

		// Selected cells get a ring, a filled inner disc and a dot, and selectedPaint is
		// recoloured before each one; normal and error cells get only a ring and a dot.
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {

				if (cells[i][j].getState() == 1) {
					selectedPaint.setStyle(Style.STROKE);
					selectedPaint.setColor(getResources().getColor(
							R.color.colorFBA7A5));
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), outerRadius, selectedPaint);

					selectedPaint.setStyle(Style.FILL);
					selectedPaint.setColor(getResources().getColor(
							R.color.colorFEDCDB));
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), innerRadius, selectedPaint);

					selectedPaint.setColor(getResources().getColor(
							R.color.colorF8504C));
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), dotRadius, selectedPaint);
				} else if (cells[i][j].getState() == 0) {
					normalPaint.setStyle(Style.STROKE);
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), outerRadius, normalPaint);

					normalPaint.setStyle(Style.FILL);
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), dotRadius, normalPaint);
				} else if (cells[i][j].getState() == 2) {
					errorPaint.setStyle(Style.STROKE);
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), outerRadius, errorPaint);

					errorPaint.setStyle(Style.FILL);
					canvas.drawCircle(cells[i][j].getPixelX(),
							cells[i][j].getPixelY(), dotRadius, errorPaint);
				}

			}

		}
	}

	private void computeSizes() {
		// Worked example for a width of 420: (420 − 20) / 4 / 2 = 50 for outerRadius, 50 / 3 = 16
		// for dotRadius, 50 × 4 / 5 = 40 for innerRadius and 400 / 3 = 133 for cellWidth; every
		// division truncates.
		outerRadius = (viewWidth - padding * 2) / 4 / 2;
		dotRadius = outerRadius / 3;
		innerRadius = outerRadius * 4 / 5;
		cellWidth = (viewWidth - padding * 2) / 3;
		cellHeight = (viewHeight - padding * 2) / 3;
	}

	private void initCells() {
		// Rows and columns use the same step, so the spacing depends on the width alone. With the
		// figures above, paddingx is 133 + 66 − 50 = 149, which puts the centres at 60, 209 and
		// 358 on each axis.
		int paddingx = cellWidth + cellWidth / 2 - outerRadius;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				int x = outerRadius + paddingx * j + padding;
				int y = outerRadius + paddingx * i + padding;
				// Cells are created once and only moved afterwards, so their states and the
				// selection list keep pointing at the same objects across re-measures.
				if (cells[i][j] == null) {
					cells[i][j] = new Cell(x, y, i, j, i * 3 + j + 1);
				} else {
					cells[i][j].pixelX = x;
					cells[i][j].pixelY = y;
				}
			}
		}
	}

	private void initPaints() {
		// 边缘画笔
		normalPaint = new Paint();
		normalPaint.setColor(getResources().getColor(R.color.colorCECECE));
		normalPaint.setStrokeWidth(3);
		normalPaint.setStyle(Style.STROKE);
		normalPaint.setAntiAlias(true);

		// 选中外边缘画笔
		selectedPaint = new Paint();
		selectedPaint.setStrokeWidth(3);
		selectedPaint.setAntiAlias(true);

		// 不正确时的边缘画笔
		errorPaint = new Paint();
		errorPaint.setColor(getResources().getColor(R.color.red_f3323b));
		errorPaint.setStrokeWidth(3);
		errorPaint.setAntiAlias(true);

		// 路径画笔
		pathPaint = new Paint();
		pathPaint
				.setColor(getResources().getColor(R.color.color77FEDCDB));
		// The joining line is as thick as a dot's diameter.
		pathPaint.setStrokeWidth(dotRadius * 2);
		pathPaint.setStyle(Style.FILL);
		pathPaint.setAntiAlias(true);
	}

	@Deprecated
	private void drawSegment(Cell lastCell, Cell nextCell, Canvas canvas,
			Paint paint) {
		canvas.drawLine(lastCell.getPixelX(), lastCell.getPixelY(),
				nextCell.getPixelX(), nextCell.getPixelY(), paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			handleMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			handleUp();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled touch is no attempt: its half-drawn pattern is cleared, not reported.
			setPattern(DisplayMode.DEFAULT);
			break;

		default:
			break;
		}
		// Returning true for every action keeps the following move and up events coming to this
		// view after ACTION_DOWN.
		return true;
	}

	private void handleDown(float x, float y) {
		drawingPath = false;
		touchActive = true;
		patternComplete = false;
		// Any earlier selection is cleared before the listener is told that a new pattern has
		// started.
		setPattern(DisplayMode.DEFAULT);

		if (null != listener) {
			listener.onPatternStarted();
		}

		// A press between circles selects nothing; a later move can still pick up the first cell.
		Cell cell = getCellAt(x, y);
		if (null != cell) {
			addCell(cell);
		}
	}

	private void handleMove(float x, float y) {
		drawingPath = true;
		lastX = x;
		lastY = y;

		// 不同的加入
		Cell cell = getCellAt(x, y);
		if (null != cell) {
			addCell(cell);
		}

		// The view is redrawn after every move, so the trailing line follows the finger even when
		// no cell was added.
		setPattern(DisplayMode.NORMAL);
	}

	private void handleUp() {
		drawingPath = false;
		patternComplete = true;
		touchActive = false;
		setPattern(DisplayMode.NORMAL);
		if (null != listener) {
			// The listener receives the view's own list, not a copy, and the next touch-down
			// empties it through setPattern(DEFAULT).
			listener.onPatternDetected(selectedCells);
		}
	}

	private Cell getCellAt(float x, float y) {
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				Cell cell = cells[i][j];
				int centerX = cell.pixelX;
				int centerY = cell.pixelY;
				// The hit radius is 80 pixels plus a quarter of the outer radius; the first match in
				// row order wins.
				float radius = 80f;
				// Example: with outerRadius 50 the tolerance is 50 / 4 = 12, so a touch counts
				// when it lies under 92 pixels from a centre; with centres 149 apart, neighbouring
				// zones overlap.
				boolean isContain = CircleHitTest.isWithinRadius(centerX,
						centerY, radius, x, y, outerRadius / 4);
				if (isContain) {
					return cell;
				}
			}
		}
		return null;
	}

	/**
	 * 单独设置cell state
	 * 
	 * @param cell
	 */
	private void addCell(Cell cell) {
		// Cell does not override equals, so contains compares by identity; each cell joins the
		// selection at most once, and revisiting it only triggers a redraw.
		if (!selectedCells.contains(cell)) {
			cell.setState(1);
			giveHapticFeedback();
			selectedCells.add(cell);
		}
		setPattern(DisplayMode.NORMAL);
	}

	private void giveHapticFeedback() {
		// performHapticFeedback is called only after setTactileFeedbackEnabled(true).
		if (tactileFeedback) {
			performHapticFeedback(1, 3);
		}
	}

	public void setPattern(DisplayMode currentMode) {
		switch (currentMode) {
		case DEFAULT:
			// DEFAULT returns each selected cell to state 0 and empties the list; ERROR keeps the
			// list and marks its cells 2; NORMAL changes nothing and only requests a redraw.
			for (Cell selectedCell : selectedCells) {
				selectedCell.setState(0);
			}
			selectedCells.clear();
			break;

		case NORMAL:
			break;

		case ERROR:
			for (Cell cell : selectedCells) {
				cell.setState(2);
			}
			break;

		default:
			break;
		}
		invalidatePattern();
	}

	/**
	 * Invalidate all Pattern to draw.
	 */
	private void invalidatePattern() {
		// In stealth mode the redraws requested by setPattern are skipped, so selection changes do
		// not show until something else redraws, such as onMeasure. postInvalidate may be called
		// from any thread.
		if (!stealthMode) {
			postInvalidate();
		}
	}

	public void setInStealthMode(boolean enabled) {
		stealthMode = enabled;
	}

	/**
	 * Allow show in the viewMode that feedback when touch on the Cell.
	 * 
	 * @param enabled
	 *            true to show, otherwise is false (default value).
	 */
	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedback = enabled;
	}

	/**
	 * Callback for pattern input.
	 */
	public interface OnPatternListener {
		/**
		 * This will be called after when key pattern started.
		 */
		public void onPatternStarted();

		/**
		 * When the user did a pattern, this event will be called.
		 */
		public void onPatternDetected(List<Cell> pattern);
	}

	public class Cell {
		private int pixelX;// 坐标
		private int pixelY;
		private int row;// 第几行 0-2
		private int column;// 第几列0-2
		private int state = 0;// 0 正常 1 选中 2错误
		private int index;
		
		/**
		 * index numbers the cells 1 to 9 row by row as i * 3 + j + 1, so row 1, column 2 is cell
		 * 6.
		 */
		public Cell(int pixelX, int pixelY, int row, int column, int index) {
			super();
			this.pixelX = pixelX;
			this.pixelY = pixelY;
			this.row = row;
			this.column = column;
			this.index = index;
		}

		public int getPixelX() {
			return pixelX;
		}

		public int getPixelY() {
			return pixelY;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}
	}

	public enum DisplayMode {
		DEFAULT, NORMAL, ERROR
	}

	public enum PatternColor {
		DEFAULT(-1), CORRECT(-1), LESSERROR(
				R.color.colorF8534F), CONFIRMERROR(R.color.colorF8534F), CONFIRMCORRECT(
				-1);
		/**
		 * Colour resource id, or -1 for entries created without one.
		 */
		public int colorId;

		PatternColor(int colorId) {
			this.colorId = colorId;
		}
	}

	/**
	 * Only one listener is held: a later call replaces it, and null makes the view skip its
	 * callbacks.
	 */
	public void setOnPatternListener(OnPatternListener onPatternListener) {
		listener = onPatternListener;
	}

}
