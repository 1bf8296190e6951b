/*
 * Draws a vertical ruler along the right edge and measures the vertical distance between touching
 * fingers. Unit turns the screen's vertical dpi into pixels per inch or per centimetre and yields
 * tick marks through an iterator that onDraw walks from the top padding down. onTouchEvent keeps
 * the latest position of each pointer id in activePointers and redraws on every event. onDraw
 * circles each pointer and draws guide lines from the topmost and bottommost one to the right
 * edge. It then prints their y distance in the current unit, so horizontal finger spread never
 * changes the reading.
 */
package tool.osadiw.rule.view.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.Iterator;

public class RulerView extends View {
    /**
     * Tick label size in raw pixels, while labelTextSize is converted from sp.
     */
    private final float guideScaleTextSize ;
    private Paint scalePaint;
    private Paint labelPaint;
    private Paint backgroundPaint;
    private Paint pointerPaint;
    private final float labelTextSize;
    /**
     * Holds the dpi and unit type that set the scale of both the ticks and the measured reading.
     */
    private final Unit unit;
    /**
     * Latest position per pointer id, so entries stay matched to fingers when pointer indices
     * shift as other fingers lift.
     */
    private SparseArray<PointF> activePointers;

    /**
     * Every other constructor chains here, so the sizes, unit and paints are set up once per view.
     */
    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        guideScaleTextSize = 40;
        labelTextSize = QMUIDisplayHelper.sp2px(context, 20);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Vertical dpi, since both the ticks and the measurement run along y.
        unit = new Unit(displayMetrics.ydpi);
        unit.setType(Unit.INCH);
        initRulerView();
    }

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Stores the type directly and redraws; INCH and CM are the types Unit gives a scale for.
     */
    public void setUnitType(int type) {
        unit.type = type;
        invalidate();
    }

    private void initRulerView() {
        activePointers = new SparseArray<PointF>();

        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scalePaint.setStrokeWidth(4);
        scalePaint.setTextSize(guideScaleTextSize);
        scalePaint.setColor(Color.parseColor("#cc66ff"));

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(Color.parseColor("#cc66ff"));

        backgroundPaint = new Paint();
        // Transparent, so drawPaint leaves whatever is behind the view visible.
        backgroundPaint.setColor(Color.TRANSPARENT);

        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setColor(Color.RED);
        pointerPaint.setStrokeWidth(4);
        pointerPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action and action index identify the pointer that went down or up; for
        // ACTION_MOVE every pointer is updated in the loop instead.
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new PointF per pointer; later moves change it in place.
                PointF f = new PointF(event.getX(actionIndex), event.getY(actionIndex));
                activePointers.put(pointerId, f);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i ++) {
                    PointF point = activePointers.get(event.getPointerId(i));
                    // Pointers with no stored entry are skipped.
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);

                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Forgets only this event's pointer; with one finger left the reading falls to
                // zero, and with none the hint text returns.
                activePointers.remove(pointerId);
                break;
        }

        // Redraws after every event, so circles and reading follow the fingers.
        invalidate();
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();


        canvas.drawPaint(backgroundPaint);
        // Tick pixels run from 0 to height - paddingTop inclusive and are shifted down by
        // paddingTop, so the ticks reach the bottom edge.
        Iterator<Unit.Graduation> pixelIterator = unit.getPixelIterator(height - paddingTop);
        while (pixelIterator.hasNext()) {
            Unit.Graduation graduation = pixelIterator.next();
            // Ticks extend left from the right edge, 60 px for a full tick; a 0.5 tick spans 30
            // px.
            float graduatedRightX = width - graduation.relativeLength * 60;
            float pixelOffset = graduation.pixelOffset + paddingTop;
            canvas.drawLine(graduatedRightX, pixelOffset, width, pixelOffset, scalePaint);
            // Only whole values get a number; in INCH the quarter steps are exact in float, so
            // every fourth tick is labelled.
            if (graduation.value % 1 == 0) {
                // 绘制刻度
                String text = "" + (int)graduation.value;
                canvas.save();
                // Moves the origin 40 px left of the tick's start and up by half the text width,
                // then rotates 90° so the number reads downward, centred on the tick.
                canvas.translate(graduatedRightX - guideScaleTextSize, pixelOffset - scalePaint.measureText(text) / 2);
                canvas.rotate(90);
                canvas.drawText(text, 0, 0, scalePaint);
                canvas.restore();
            }
        }

        // max ends as the pointer lowest on screen (largest y) and min as the highest; with one
        // pointer both are the same point.
        PointF max = null;
        PointF min = null;
        for (int pointIndex = 0, size = activePointers.size(); pointIndex < size; pointIndex++) {
            PointF point = activePointers.valueAt(pointIndex);
            if (max == null || max.y < point.y) {
                max = point;
            }
            if (min == null || min.y > point.y) {
                min = point;
            }
            // 绘制圆
            canvas.drawArc(point.x - 40, point.y - 40, point.x + 40, point.y + 40, 0f, 360f, false, pointerPaint);
        }
        // min is set whenever max is, so it is non-null here.
        if (max != null) {
            canvas.drawLine(max.x + 40, max.y, width, max.y, pointerPaint);
            canvas.drawLine(min.x + 40, min.y, width, min.y, pointerPaint);
        }
        // Example: INCH at ydpi 400 with fingers at y 200 and 800 gives 600 / 400 = 1.5, shown as
        // "1.500 Inches"; one finger gives "0.000 Inch".
        float deltaY = max != null ? Math.abs(max.y - min.y) : Float.NaN;
        String labelText = max != null ? unit.getStringRepresentation(deltaY / unit.getPixelsPerUnit()) : "请用两手指测量 O(∩_∩)O";
        canvas.drawText(
                labelText,
                paddingLeft,
                height / 2f + labelTextSize,
                labelPaint
        );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the larger of the spec size and padding plus the 200 px minimum, whatever the spec
        // mode; e.g. 16 px padding on each side with a spec size of 0 gives 232.
        setMeasuredDimension(
                Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec)),
                Math.max(getPaddingBottom() + getPaddingTop() + getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec))
        );
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return 200;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 200;
    }

    /**
     * Converts between pixels and a length unit and lists tick positions; type selects inches or
     * centimetres.
     */
    public static class Unit {
        public static final int INCH = 0;
        public static final int CM = 1;
        private final float dpi;
        private int type = INCH;

        Unit(float dpi) {
            this.dpi = dpi;
        }

        /**
         * Any value other than INCH or CM is ignored and the previous type kept.
         */
        public void setType(int type) {
            if (type == INCH || type == CM) {
                this.type = type;
            }
        }

        /**
         * Three decimals; the singular "Inch" is used up to and including exactly 1.
         */
        public String getStringRepresentation(float units) {
            String unit = "";
            if (type == INCH) {
                unit = units > 1 ? "Inches" : "Inch";
            } else if (type == CM) {
                unit = "CM";
            }
            return String.format("%.3f %s", units, unit);
        }

        /**
         * Mutable holder for one tick; the iterator reuses a single instance.
         */
        static class Graduation {

            // 刻度值
            float value;
            // 刻度所在像素坐标值
            int pixelOffset;
            // 刻度线相对长度 0 ~ 1
            float relativeLength;
        }

        /**
         * Each next overwrites and returns the same Graduation, so callers must read it before
         * calling next again. Values step by getPrecision and pixel offsets are truncated to int.
         * Example: INCH at ydpi 400, index 5 gives value 1.25, offset 500 and relative length 0.5.
         */
        public Iterator<Graduation> getPixelIterator(final int numberOfPixels) {
            return new Iterator<Graduation>() {
                int graduationIndex = 0;
                final Graduation graduation = new Graduation();

                private float getValue() {
                    return graduationIndex * getPrecision();
                }

                private int getPixels() {
                    return (int) (getValue() * getPixelsPerUnit());
                }

                @Override
                public boolean hasNext() {
                    // Inclusive, so a tick landing exactly on numberOfPixels is still produced.
                    return getPixels() <= numberOfPixels;
                }

                @Override
                public Graduation next() {
                    graduation.value = getValue();
                    graduation.pixelOffset = getPixels();
                    graduation.relativeLength = getGraduatedScaleRelativeLength(graduationIndex);
                    graduationIndex++;
                    return graduation;
                }

                // Does nothing, as ticks are computed rather than stored.
                @Override
                public void remove() {
                }
            };
        }

        public float getPixelsPerUnit() {
            if (type == INCH) {
                return dpi;
            } else if (type == CM) {
                // 2.54 cm per inch, so 400 dpi gives about 157.5 px per cm.
                return dpi / 2.54f;
            }
            return 0;
        }

        /**
         * Value step between ticks: a quarter inch or a millimetre.
         */
        private float getPrecision() {
            if (type == INCH) {
                return 1 / 4f;
            } else if (type == CM) {
                return 1 / 10f;
            }

            return 0;
        }

        /**
         * INCH: full length on whole inches (index % 4), 0.75 on half inches, 0.5 on quarters. CM:
         * full on whole centimetres, 0.75 on half centimetres, 0.5 on the other millimetres.
         */
        private float getGraduatedScaleRelativeLength(int index) {
            if (type == INCH) {
                if (index % 4 == 0) {
                    return 1f;
                }
                if (index % 2 == 0) {
                    return 0.75f;
                }
                return 0.5f;
            } else if (type == CM) {
                if (index % 10 == 0) {
                    return 1f;
                }
                if (index % 5 == 0) {
                    return 0.75f;
                }
                return 0.5f;
            } else {
                return 0;
            }
        }
    }
}
