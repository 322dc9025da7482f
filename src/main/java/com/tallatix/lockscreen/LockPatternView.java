/*
 * Touch points are hit-tested against circles around the nine centers, and each cell newly hit
 * during a drag goes through addCell, which also takes a skipped middle dot, marks selected,
 * appends to pattern and notifies the listener. ACTION_UP reports the finished pattern but leaves
 * it drawn until the next ACTION_DOWN, ACTION_CANCEL or clearPattern. onDraw renders the same
 * pattern list and selected grid. patternToString and stringToPattern convert between cell lists
 * and digit strings.
 */
package com.tallatix.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 grid of dots on which an unlock pattern is drawn by dragging from dot to dot. A pattern is
 * stored as the string of its cell numbers "1".."9", counted row by row as in the recovery mail
 * of PatternSetFragment ("1 2 3 / 4 5 6 / 7 8 9").
 */
public class LockPatternView extends View {

    public static class Cell {
        /**
         * Cells are created once here and of returns the shared instance, so equal positions are
         * the same object; rows or columns outside 0..2 throw ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];
        static {
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    CELLS[r][c] = new Cell(r, c);
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    public interface OnPatternListener {
        void onPatternStart();
        void onPatternCleared();
        void onPatternCellAdded(List<Cell> pattern);
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * pattern and selected must agree: a cell is marked exactly while it is in pattern, and
     * clearPattern resets both; nine is the limit since each cell is taken at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    private final boolean[][] selected = new boolean[3][3];
    private OnPatternListener listener;
    private boolean inProgress = false;
    private boolean stealthMode = false;
    private boolean tactileFeedback = true;
    private float touchX, touchY;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.WHITE);
        linePaint.setColor(Color.WHITE);
        // Alpha is set after setColor, which would otherwise put back the color's own opaque
        // alpha.
        linePaint.setAlpha(128);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** In stealth mode the drawn path and the selected dots are not shown. */
    public void setInStealthMode(boolean inStealthMode) {
        stealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) Arrays.fill(row, false);
        inProgress = false;
        invalidate();
        if (listener != null) listener.onPatternCleared();
    }

    public static String patternToString(List<Cell> pattern) {
        StringBuilder result = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Row-major digit: row 1, column 2 gives '1' + 5 = '6'.
            result.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return result.toString();
    }

    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<>(string.length());
        for (int i = 0; i < string.length(); i++) {
            // No range check: '0' gives index -1 and Cell.of(0, -1) throws; "62" gives indices 5
            // and 1, so cells (1,2) then (0,1).
            int index = string.charAt(i) - '1';
            result.add(Cell.of(index / 3, index % 3));
        }
        return result;
    }

    private float cellSize() {
        // The smaller content side split in three keeps the cells square; a 300 by 400 view with
        // no padding gets 100.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        float size = cellSize();
        // Column 1 sits at the middle of the content area; in that 300-wide view the centers are
        // 50, 150 and 250.
        return (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f + (column - 1) * size;
    }

    private float centerY(int row) {
        float size = cellSize();
        return (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f + (row - 1) * size;
    }

    /** The cell whose dot area (a circle of a third of the cell) holds the point, or null. */
    private Cell cellAt(float x, float y) {
        // A third of the cell keeps the hit circles apart, so the gaps between dots select
        // nothing; a cell of 100 gives a radius of about 33.
        float radius = cellSize() / 3f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return Cell.of(r, c);
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // A straight move over the middle of a row, column or diagonal also takes the dot it
        // passes, as long as that dot is still free.
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            // Both sums even means a middle cell exists: (0,0) to (2,2) takes (1,1), (0,0) to
            // (0,2) takes (0,1), while (0,0) to (1,2) has an odd column sum and takes none. The
            // middle is added first so the pattern keeps the drawn order, and being adjacent to
            // both ends it stops the recursion after one step.
            int rows = last.row + cell.row, columns = last.column + cell.column;
            if (rows % 2 == 0 && columns % 2 == 0 && !selected[rows / 2][columns / 2]) {
                addCell(Cell.of(rows / 2, columns / 2));
            }
        }
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            // The flags ignore the view's and the system's haptic settings, leaving
            // tactileFeedback as the only switch.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                            | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new drag replaces the pattern that stayed on screen from the last detection.
                if (!pattern.isEmpty()) clearPattern();
                // fall through: the first dot may be under the finger already
            case MotionEvent.ACTION_MOVE:
                Cell cell = cellAt(touchX, touchY);
                // Cells already taken are skipped, so passing back over a dot adds nothing;
                // onPatternStart waits for the first new cell, so a touch that misses every dot
                // starts no pattern.
                if (cell != null && !selected[cell.row][cell.column]) {
                    if (!inProgress) {
                        inProgress = true;
                        if (listener != null) listener.onPatternStart();
                    }
                    addCell(cell);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag that never hit a dot reports nothing.
                if (inProgress) {
                    inProgress = false;
                    if (listener != null) listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square by default: a side that is not fixed follows the other one.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) height = width;
        // Example: width EXACTLY 300 and height AT_MOST 500 give side 300, so the view measures
        // 300 by 300.
        int side = Math.min(width, height);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? width : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height : side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        boolean showPattern = !stealthMode;
        if (showPattern && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) path.moveTo(centerX(cell.column), centerY(cell.row));
                else path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            // The open segment to the finger is drawn only mid-drag; after ACTION_UP the line ends
            // on the last dot.
            if (inProgress) path.lineTo(touchX, touchY);
            canvas.drawPath(path, linePaint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean on = showPattern && selected[r][c];
                // Selected dots are twice the size and get a ring; in stealth mode every dot draws
                // unselected.
                canvas.drawCircle(centerX(c), centerY(r), size * (on ? 0.12f : 0.06f), dotPaint);
                if (on) canvas.drawCircle(centerX(c), centerY(r), size * 0.3f, linePaint);
            }
        }
    }
}
