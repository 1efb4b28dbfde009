// Stand-in for XCL-Charts (org.xclcharts, a modified fork), which no registry serves: a box of text
// lines shown beside a point of the chart. Lines are added one by one and shown once: the next
// render of the chart draws them and then clears them.
package org.xclcharts.renderer.info;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ToolTip {
    private static final float PADDING = 8;
    private static final float GAP = 12;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> texts = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private Paint.Align align = Paint.Align.LEFT;
    private float x;
    private float y;
    private float top;

    public ToolTip() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.DKGRAY);
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public Paint getBorderPaint() {
        return borderPaint;
    }

    /**
     * The point the box belongs to. The box goes above the point, or below it when it would reach
     * above top.
     */
    public void setCurrentXY(float x, float y, float top) {
        this.x = x;
        this.y = y;
        this.top = top;
    }

    /** Alignment of the text lines inside the box. */
    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    public synchronized void addToolTip(String text, Paint paint) {
        texts.add(text);
        paints.add(paint);
    }

    /** Draws the box and its lines, if any, then forgets the lines. */
    public synchronized void renderInfo(Canvas canvas) {
        if (texts.isEmpty()) {
            return;
        }
        float textWidth = 0;
        float textHeight = 0;
        for (int i = 0; i < texts.size(); i++) {
            textWidth = Math.max(textWidth, paints.get(i).measureText(texts.get(i)));
            textHeight += paints.get(i).getFontSpacing();
        }
        float boxWidth = textWidth + 2 * PADDING;
        float boxHeight = textHeight + 2 * PADDING;
        float boxTop = y - GAP - boxHeight;
        if (boxTop < top) {
            boxTop = y + GAP;
        }
        RectF box = new RectF(x - boxWidth / 2, boxTop, x + boxWidth / 2, boxTop + boxHeight);
        canvas.drawRect(box, backgroundPaint);
        canvas.drawRect(box, borderPaint);

        float textX = align == Paint.Align.LEFT ? box.left + PADDING
                : align == Paint.Align.RIGHT ? box.right - PADDING : box.centerX();
        float lineTop = box.top + PADDING;
        for (int i = 0; i < texts.size(); i++) {
            Paint paint = paints.get(i);
            lineTop += paint.getFontSpacing();
            paint.setTextAlign(align);
            canvas.drawText(texts.get(i), textX, lineTop - paint.descent(), paint);
        }
        texts.clear();
        paints.clear();
    }
}
