/*
 * Draws a 24-hour reading-time curve. setValues copies the hourly values, repeats hour 0 at the
 * end so the curve wraps around, records the maximum and the busiest two-hour window, then
 * requests a redraw. onDraw maps the 25 values to pixels and fits natural cubic splines through
 * the x and y coordinates separately. It samples each segment into short lines, strokes the curve,
 * fills beneath it, marks hours 6, 12 and 18 and labels the axis. onDraw reads the values array,
 * so setValues has to run before the first draw.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

public class ReadingTimeChart extends View {

    private final Paint strokePaint;

    private final Paint fillPaint;

    private final Paint textPaint;

    private final Path curvePath;

    /**
     * Pixel coordinates of the 25 nodes, refilled on every draw.
     */
    private final ArrayList<Integer> xPoints;

    private final ArrayList<Integer> yPoints;

    /**
     * Holds 25 entries, where index 24 repeats index 0.
     */
    private int[] values;

    /**
     * Largest value; when it is zero, the y scale is 0 and the peak label and markers are skipped.
     */
    private float maxValue;

    /**
     * Index i of the pair (i-1, i) with the largest sum, from 1 to 24.
     */
    private long peakHour;

    public ReadingTimeChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        curvePath = new Path();

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        //路径模式
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        //形状模式
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(DisplayUtils.dp2px(getContext(), 12));

        xPoints = new ArrayList<>();
        yPoints = new ArrayList<>();
    }

    /**
     * 以自然边界条件求解三对角方程组，计算经过各点的三次样条曲线段。
     *
     * @param points 各节点的值，共 n + 1 个
     * @return 相邻节点之间的 n 段曲线
     */
    private List<Curve> createSegments(List<Integer> points) {
        // Uses the Thomas algorithm. as holds the reciprocal of each reduced diagonal, r the
        // forward-swept right-hand side, and cs the solved slope at each node. It expects at least
        // two points. Example: for points 0 and 3, as = {0.5, 2/3}, r = {4.5, 3}, cs = {3, 3},
        // which gives the straight segment 3u.
        int n = points.size() - 1;
        float[] as = new float[n + 1];
        float[] cs = new float[n + 1];

        float[] r = new float[n + 1];
        as[0] = 0.5f;
        for (int i = 1; i < n; i++) {
            as[i] = 1.0f / (4.0f - as[i - 1]);
        }

        as[n] = 1.0f / (2.0f - as[n - 1]);
        r[0] = 3 * (points.get(1) - points.get(0)) * as[0];
        //向前扫描
        for (int i = 1; i < n; i++) {
            r[i] = 3 * (points.get(i + 1) - points.get(i - 1)) - r[i - 1];
            r[i] = r[i] * as[i];
        }
        r[n] = 3 * (points.get(n) - points.get(n - 1)) - r[n - 1];
        r[n] = r[n] * as[n];
        cs[n] = r[n];

        //向后扫描
        for (int i = n - 1; i >= 0; i--) {
            // Back substitution from the last slope down to the first.
            cs[i] = r[i] - as[i] * cs[i + 1];
        }
        List<Curve> segments = new LinkedList<>();

        for (int i = 0; i < n; i++) {
            // Hermite form: offset is the node value, linear is its slope, and the other two
            // coefficients make the segment end at the next node with the next slope.
            segments.add(new Curve(points.get(i), cs[i],
                    3 * (points.get(i + 1) - points.get(i)) - 2 * cs[i] - cs[i + 1],
                    2 * (points.get(i) - points.get(i + 1)) + (cs[i]) + (cs[i + 1])));
        }
        return segments;
    }

    public void setValues(int[] values) {
        // Reads only the first 24 input entries, so the input must hold at least that many.
        this.values = new int[25];

        for (int i = 0; i < 24; i++) this.values[i] = values[i];
        this.values[24] = this.values[0];

        maxValue = this.values[0];
        // The first window is hours 0 and 1. Because of the strict comparison below, the earliest
        // window wins a tie. Example: hour 7 = 30 and hour 8 = 40 sum to 70 at i = 8, so peakHour
        // is 8.
        int maxSum = this.values[0] + this.values[1];
        peakHour = 1;

        for (int i = 0; i < 24 + 1; ++i) {
            if (maxValue < this.values[i]) maxValue = this.values[i];
            if (2 <= i && i <= 24) {
                if ((this.values[i] + this.values[i - 1]) > maxSum) {
                    maxSum = this.values[i] + this.values[i - 1];
                    peakHour = i;
                }
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int padding = DisplayUtils.dipToPx(getContext(), 20);
        final int w = getWidth();
        final int measuredHeight = getMeasuredHeight();
        final int topPadding = DisplayUtils.dipToPx(getContext(), 20);
        final int lowerPadding = DisplayUtils.dipToPx(getContext(), 20);
        final int h = measuredHeight - topPadding - lowerPadding;

        // Dividing by 24 puts index 24 on the right edge.
        final float xMultiplier = w * 1.0f / 24f;
        // With 20 px paddings and a 200 px height, h is 160 and baseY is 160. The maximum is then
        // drawn at y = 40, and zero is drawn at baseY.
        final float yMultiplier = maxValue == 0 ? 0 : 1.0f * (h - padding * 2) / maxValue;
        final float baseY = topPadding + h - padding;

        if (maxValue != 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__808c9d));
            // The label spans peakHour-1 to peakHour+1, and 25 wraps to 1. For example, peakHour 8
            // shows 7 to 9.
            canvas.drawText(
                    String.format(getResources().getString(AppResources.StringRes.personal__experience_view__preference_reading_time), peakHour - 1 < 0 ? 23 : peakHour - 1, peakHour + 1 <= 24 ? peakHour + 1 : 1),
                    w / 2,
                    topPadding,
                    textPaint
            );
        }

        xPoints.clear();
        yPoints.clear();

        for (int i = 0; i <= 24; i++) {
            xPoints.add((int) (i * xMultiplier));
            yPoints.add((int) (baseY - (values[i] * yMultiplier)));
        }

        // Both coordinates are splined against the node index, so each segment covers one hour.
        final List<Curve> xSegments = createSegments(xPoints);
        final List<Curve> ySegments = createSegments(yPoints);

        strokePaint.setStrokeWidth(DisplayUtils.dp2px(getContext(), 4));
        strokePaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__92c182));

        //重置曲线数据
        curvePath.reset();

        curvePath.moveTo(xSegments.get(0).evaluate(0), ySegments.get(0).evaluate(0));

        for (int i = 0; i < xSegments.size(); i++) {
            //每个段的点；
            for (int j = 1; j <= 36; j++) {
                float u = j * 1.0f / 36;
                curvePath.lineTo(xSegments.get(i).evaluate(u), ySegments.get(i).evaluate(u));
            }
        }
        // The stroke is drawn before the path is extended, because the fill below reuses curvePath
        // and closes it down to the axis.
        canvas.drawPath(curvePath, strokePaint);

        fillPaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__daf1d4));
        curvePath.lineTo(w, baseY - (values[24] * yMultiplier));
        curvePath.lineTo(w, measuredHeight - lowerPadding);
        curvePath.lineTo(0, measuredHeight - lowerPadding);
        curvePath.close();
        canvas.drawPath(curvePath, fillPaint);

        if (maxValue != 0) {
            strokePaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__ffffff));
            strokePaint.setStrokeWidth(DisplayUtils.dp2px(getContext(), 2));
            fillPaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__92c182));
            // Each marker is a 4 dp white ring with a 3 dp green dot on top.
            for (int i = 6; i < 24; i += 6) {
                canvas.drawCircle(i * xMultiplier, baseY - values[i] * yMultiplier, DisplayUtils.dp2px(getContext(), 4), strokePaint);
                canvas.drawCircle(i * xMultiplier, baseY - values[i] * yMultiplier, DisplayUtils.dp2px(getContext(), 3), fillPaint);
            }
        }

        strokePaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__92c182));
        strokePaint.setStrokeWidth(1);
        // One-pixel axis line along the bottom of the plot area.
        canvas.drawLine(0, measuredHeight - lowerPadding, w, measuredHeight - lowerPadding, strokePaint);

        textPaint.setColor(getResources().getColor(AppResources.ColorRes.general__shared__aab2bc));
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Label baselines sit at the view's bottom edge.
        canvas.drawText(String.format(getResources().getString(AppResources.StringRes.personal__experience_view__time_formatter), 0), 0, measuredHeight, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(getResources().getString(AppResources.StringRes.personal__experience_view__time_formatter), 24), w, measuredHeight, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 6; i < 24; i += 6) {
            // Integer division: for w = 300, hour 6 is centred at x = 75.
            canvas.drawText(String.format(getResources().getString(AppResources.StringRes.personal__experience_view__time_formatter), i), w * i / 24, measuredHeight, textPaint);
        }
    }

    // 曲线段：f(u) = ax + bx*u + cx*u^2 + dx*u^3，u 从 0 到 1
    class Curve {

        private final float offset;

        private final float linear;

        private final float quadratic;

        private final float cubic;

        public Curve(float ax, float bx, float cx, float dx) {
            this.offset = ax;
            this.linear = bx;
            this.quadratic = cx;
            this.cubic = dx;
        }

        public float evaluate(float u) {
            // Horner's method evaluates the cubic with three multiplications.
            return ((cubic * u + quadratic) * u + linear) * u + offset;
        }
    }
}
