package tool.osadiw.rule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spirit level: a circle with a bubble. The bubble leaves the centre in the direction of the tilt,
 * by a share of the free radius that grows with the tilt (a quarter turn reaches the rim), and
 * never leaves the circle.
 */
public class GradienterView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double xRad;
    private double yRad;

    public GradienterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#605CFF"));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(6);
        bubblePaint.setColor(Color.parseColor("#4CAF50"));
    }

    public void setAngle(double xRad, double yRad) {
        this.xRad = xRad;
        this.yRad = yRad;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - 3;
        float bubble = radius / 5;
        float free = radius - bubble;
        double dx = xRad / (Math.PI / 2) * free;
        double dy = yRad / (Math.PI / 2) * free;
        double length = Math.hypot(dx, dy);
        if (length > free) {
            dx = dx * free / length;
            dy = dy * free / length;
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawCircle(cx + (float) dx, cy + (float) dy, bubble, bubblePaint);
    }
}
