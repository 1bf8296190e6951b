/*
 * Draws a protractor: a dot at the middle of the left edge is the vertex, two draggable segments
 * run from it, and the angle between them is drawn as rotated text near the right edge. The first
 * onDraw builds both segments and computes the first angle. Each segment is stored as a RectF
 * whose (left, top) and (right, bottom) are its two end points. A touch down picks which segment's
 * free end follows the finger. Each move rewrites that end, recomputes the angle and invalidates,
 * and up or cancel ends the drag; reset discards the segments so the next draw rebuilds them.
 */
package tool.osadiw.rule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

/**
 * 量角器.
 */
public class ProtractorView extends View {

    private static final String TAG = ProtractorView.class.getSimpleName();

    /**
     * Drag states held in mMoveType and compared with equals, so only these three strings are
     * meaningful.
     */
    private static final String MOVE_TYPE_NONE = "none";
    private static final String MOVE_TYPE_LINE1 = "line1";
    private static final String MOVE_TYPE_LINE2 = "line2";

    /**
     * The dot is centred on x = 0, so only its right half lies inside the view.
     */
    private static final float DOT_RADIUS = 50f;   //半径
    private static final float TEXT_SIZE = 72f;   //文字大小
    /**
     * The line paint strokes at twice this, and moveRect shifts dragged end points vertically by
     * it.
     */
    private static final float LINE_WIDTH_HALF = 5f;

    private Paint mDotPaint;
    private Paint mLinePaint;
    private Paint mTextPaint;

    //内部线
    private RectF mLine1Rect;
    //外部线
    private RectF mLine2Rect;

    /**
     * Shown only until the first draw replaces it; later values come from float-to-string
     * conversion, so 90° shows as "90.0°".
     */
    private String mAngle = "120.00°";
    //是否按下 内部（Line1）的线区域 或 外部（Line2）的线区域
    private String mMoveType = MOVE_TYPE_NONE;

    public ProtractorView(Context context) {
        super(context);
        init();
    }

    public ProtractorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProtractorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Dot and lines share one colour; only the angle text is white.
        int color = Color.parseColor("#605CFF");
        mDotPaint = new Paint();
        mDotPaint.setColor(color);
        mDotPaint.setAntiAlias(true);
        mDotPaint.setStyle(Paint.Style.FILL);       //实心

        mLinePaint = new Paint();
        mLinePaint.setColor(color);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(LINE_WIDTH_HALF * 2f);
        mLinePaint.setStyle(Paint.Style.FILL);       //实心

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        doDraw(canvas);
    }

    private void doDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Vertical middle of the view: the dot, line2's fixed end and line1's fixed end sit on
        // this y, and calcAngle uses (0, heightHalf) as the vertex.
        float heightHalf = height / 2f;

        //左侧圆点
        canvas.drawCircle(0f, heightHalf, DOT_RADIUS, mDotPaint);

        //两条线
        if (null == mLine1Rect) {
            // Built only on the first draw, once width and height are known. Line1 runs from its
            // free end at the top-right corner to (LINE_WIDTH_HALF, heightHalf); line2 runs from
            // (0, heightHalf) to its free end at the bottom-right corner. Example: a 500 x 1000 px
            // view gives vectors (500, -500) and (500, 500) from the vertex, so the start angle is
            // 90.0°.
            mLine1Rect = new RectF(width, 0f, LINE_WIDTH_HALF, heightHalf);
            mLine2Rect = new RectF(0f, heightHalf, width, height);

            // Sets mAngle before the text below is drawn.
            calcAngle();
        }

        canvas.drawLine(mLine1Rect.left, mLine1Rect.top,
                mLine1Rect.right, mLine1Rect.bottom, mLinePaint);
        canvas.drawLine(mLine2Rect.left, mLine2Rect.top,
                mLine2Rect.right, mLine2Rect.bottom, mLinePaint);

        //角度值
        //绕文字起点将画布旋转90°后绘制文字
        canvas.save();

        // Pivot and start of the text: 144 px in from the right edge and 36 px above the middle;
        // after the 90° turn the text runs downward from there.
        float viewX = width - TEXT_SIZE * 2f;
        float viewY = heightHalf - TEXT_SIZE / 2f;
        canvas.rotate(90f, viewX, viewY);

        canvas.drawText(mAngle, viewX, viewY, mTextPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the single-pointer actions below are handled; any other action falls through to
        // default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRect(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                moveRect(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends any drag, so later moves leave both lines alone until the next down.
                mMoveType = MOVE_TYPE_NONE;

                printLine12Rect();

                Log.d(TAG, "-------------------------------------------------");
                break;

            default:
                break;
        }

        // Returns true for every event so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * 按下
     */
    private void downRect(float touchX, float touchY) {
        // Hit-tests the touch against padded bounding boxes of the two segments as they stand;
        // needs the rects that doDraw creates.
        Log.d(TAG, "downRect: x=" + touchX + ", y=" + touchY);

        printLine12Rect();

        //给线宽 一个触摸范围。
        float touchWidth = 15f;

        //内部（Line1）的线区域
        float mLine1RectRight = Math.max(mLine1Rect.left, mLine1Rect.right) + touchWidth;
        // Line1's box spans its x range plus touchWidth on each side. Example: ends at x 500 and 5
        // give x from -10 to 515.
        float mLine1RectLeft = Math.min(mLine1Rect.left, mLine1Rect.right) - touchWidth;

        // Only the free end (top) gets the touchWidth margin in y, so that line1's box does not
        // reach past the centre line into line2's.
        float mLine1RectBottom = Math.max(mLine1Rect.top + touchWidth, mLine1Rect.bottom);
        float mLine1RectTop = Math.min(mLine1Rect.top - touchWidth, mLine1Rect.bottom);

        //外部（Line2）的线区域
        float mLine2RectBottom = Math.max(mLine2Rect.top, mLine2Rect.bottom) + touchWidth;
        // Line2's box is widened by touchWidth only in y; the x test below uses the raw rect
        // edges.
        float mLine2RectTop = Math.min(mLine2Rect.top, mLine2Rect.bottom) - touchWidth;

        //按下的是哪一根线的区域？
        if (touchX >= mLine1RectLeft && touchX <= mLine1RectRight
                && touchY <= mLine1RectBottom && touchY >= mLine1RectTop) {       //内部的线区域

            // Line1 is tested first, so a touch inside both boxes drags line1.
            mMoveType = MOVE_TYPE_LINE1;

        } else if (touchX >= mLine2Rect.left && touchX <= mLine2Rect.right
                && touchY <= mLine2RectBottom && touchY >= mLine2RectTop) {   //外部的线区域

            mMoveType = MOVE_TYPE_LINE2;

        } else {

            // A touch outside both boxes clears the drag state, so the moves that follow do
            // nothing.
            mMoveType = MOVE_TYPE_NONE;
        }

        Log.d(TAG, "downRect: " + mMoveType);
    }

    /**
     * 移动
     */
    private void moveRect(float touchX, float touchY) {
        if (MOVE_TYPE_LINE1.equals(mMoveType)) {

            // Line1's free end is its (left, top) corner; its fixed (right, bottom) end is never
            // moved.
            mLine1Rect.left = touchX;
            // The end is placed half a line width below the finger.
            mLine1Rect.top = touchY + LINE_WIDTH_HALF;

            //移动内部的线
            calcAngle();

        } else if (MOVE_TYPE_LINE2.equals(mMoveType)) {

            // Line2's free end is its (right, bottom) corner, placed half a line width above the
            // finger.
            mLine2Rect.right = touchX;
            mLine2Rect.bottom = touchY - LINE_WIDTH_HALF;

            //移动外部的线
            calcAngle();
        }
    }

    /**
     * 计算角度
     */
    private void calcAngle() {
        // Only the two free ends are passed; the overload takes the vertex end of both lines as
        // (0, height / 2).
        float angle = calcAngle(mLine1Rect.left, mLine1Rect.top,
                mLine2Rect.right, mLine2Rect.bottom);

        mAngle = angle + "°";

        // Requests a redraw so the moved line and the new text appear.
        invalidate();
    }

    /**
     * 计算角度
     * 两条直线， cos = (Ax*Bx + Ay*By) / (|A| * |B|)
     *
     * @param line1StartX 内部的线的上端点
     * @param line1StartY
     * @param line2StartX 外部的线的下端点
     * @param line2StartY
     */
    private float calcAngle(float line1StartX, float line1StartY,
                            float line2StartX, float line2StartY) {
        //顶点的原始位置（x, y）
        float height = getHeight();
        // The vertex matches the dot's centre; line1's drawn fixed end lies LINE_WIDTH_HALF to its
        // right, which the angle does not use.
        float originX = 0f;
        float originY = height / 2f;

        //求夹角的2个向量
        float line1X = line1StartX - originX;
        float line1Y = line1StartY - originY;

        float line2X = line2StartX - originX;
        float line2Y = line2StartY - originY;

        //cos = (Ax*Bx + Ay*By) / (|A| * |B|)
        double cos = (line1X * line2X + line1Y * line2Y) / Math.sqrt((Math.abs(line1X * line1X) + Math.abs(line1Y * line1Y))
                * (Math.abs(line2X * line2X) + Math.abs(line2Y * line2Y)));
        // acos yields 0 to 180 degrees, so this is the unsigned angle between the lines and is
        // never reflex.
        // A free end on the dot gives 0 / 0, and rounding can push cos just past 1 or -1: both
        // would make acos NaN, which BigDecimal rejects.
        double arcCos = Double.isNaN(cos) ? 0 : Math.acos(Math.max(-1, Math.min(1, cos)));
        // Radians to degrees, e.g. acos(0) = π/2 gives 90.
        double angle = arcCos * 180 / Math.PI;

        // Rounds half-up to two decimals, e.g. 63.4349 becomes 63.43, then narrows to float.
        BigDecimal bigDecimal = new BigDecimal(angle);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Debug log of both segments' end points; needs the rects to exist.
     */
    private void printLine12Rect() {
        Log.d(TAG, "mLine1Rect=" + mLine1Rect.left + ", " + mLine1Rect.top
                + ", " + mLine1Rect.right + ", " + mLine1Rect.bottom);
        Log.d(TAG, "mLine2Rect=" + mLine2Rect.left + ", " + mLine2Rect.top
                + ", " + mLine2Rect.right + ", " + mLine2Rect.bottom);
    }

    /**
     * Drops the segments so the next doDraw rebuilds both at their start positions and recomputes
     * the angle; postInvalidate may be called off the UI thread.
     */
    public void reset() {
        mLine1Rect = null;
        postInvalidate();
    }
}
