/*
 * Draws a rectangle filled with one color whose four corners each take their own radius, plus an
 * optional border kept inside the bounds. Callers configure it with chained setters and the host
 * then draws it: draw builds the fill path from the current radii, strokes the top and bottom
 * edges together with all four corner arcs, and finally strokes the left and right edges. The
 * circle flags make draw replace a side's radii with half the height, giving a round end. Radii
 * and widths are used directly as canvas units.
 */
package com.veltevio.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.veltevio.sdk.util.DisplayUtil;

public class CommonDrawable extends Drawable {
    private static final String TAG = "CommonDrawable";
    private Paint mPaint;
    private Paint mStrokePaint;
    private int mTopLeftRadius;
    private int mTopRightRadius;
    private int mBottomLeftRadius;
    private int mBottomRightRadius;
    private int mColor;
    private int mStrokeColor;
    /**
     * Width for the top and bottom edges and all corner arcs; a left or right edge with a rounded
     * corner uses it too.
     */
    private float mTopBottomStrokeWidth;
    /**
     * Width for a left or right edge, used only when both of that side's corners are square.
     */
    private float mLeftRightStrokeWidth;
    // 边框与图形的间隔
    private int mStrokeGap;
    private boolean mIsLeftCircle;
    private boolean mIsRightCircle;

    /**
     * 通过代码进行构造
     *
     */
    public CommonDrawable(Context context) {
        setDefault(context);
        initPaint();
    }

    /**
     * 设置一些默认属性
     *
     */
    private void setDefault(Context context) {
        // Both colors start at 0, which is fully transparent in Android's ARGB ints, so nothing
        // visible is painted until a color is set.
        int defaultValue = DisplayUtil.dip2px(context, 0.0F);
        mTopLeftRadius = defaultValue;
        mTopRightRadius = defaultValue;
        mBottomLeftRadius = defaultValue;
        mBottomRightRadius = defaultValue;
        mColor = 0;
        mStrokeColor = 0;
        mTopBottomStrokeWidth = DisplayUtil.dip2px(context, 0.0F);
        mLeftRightStrokeWidth = mTopBottomStrokeWidth;
        mStrokeGap = DisplayUtil.dip2px(context, 0.0F);
    }

    /**
     * New Paint objects replace the old ones and drop any alpha or color filter applied before, so
     * call setAlpha and setColorFilter after setColor or setStrokeColor.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setColor(mStrokeColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Translating to the bounds origin lets every path use coordinates from 0,0 to
        // width,height; restoreToCount undoes it so the caller's canvas is left as it was.
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // 获取图形的宽高
        int width = bounds.width();
        int height = bounds.height();

        // The flags write into the radius fields, so those stay at half the height even after a
        // flag is cleared, until a setter changes them. Integer division rounds down: height 41
        // gives radius 20.
        if (mIsLeftCircle) {
            mTopLeftRadius = mBottomLeftRadius = height / 2;
        }
        if (mIsRightCircle) {
            mTopRightRadius = mBottomRightRadius = height / 2;
        }

        // The fill runs counterclockwise from the top edge. Android arc angles grow clockwise from
        // the positive x axis, so each -90 sweep turns one corner; for example, -90 to -180 goes
        // from the top of the top-left oval to its left. A zero radius skips the arc and the lines
        // meet square. Radii are not clamped, so keep each at most half the width and height.
        Path path = new Path();
        // 左上角
        path.moveTo(mTopLeftRadius, 0);
        if (mTopLeftRadius != 0) {
            path.arcTo(new RectF(0, 0, mTopLeftRadius * 2, mTopLeftRadius * 2), -90, -90, false);
        }

        // 从左上角到左下角
        path.lineTo(0, height - mBottomLeftRadius);

        // 左下角
        if (mBottomLeftRadius != 0) {
            path.arcTo(new RectF(0, height - mBottomLeftRadius * 2, mBottomLeftRadius * 2, height), -180, -90, false);
        }

        // 从左下角到右下角
        path.lineTo(width - mBottomRightRadius, height);

        // 右下角
        if (mBottomRightRadius != 0) {
            path.arcTo(new RectF(width - mBottomRightRadius * 2, height - mBottomRightRadius * 2, width, height), -270, -90, false);
        }

        // 从右下角到右上角
        path.lineTo(width, mTopRightRadius);

        // 右上角
        if (mTopRightRadius != 0) {
            path.arcTo(new RectF(width - mTopRightRadius * 2, 0, width, mTopRightRadius * 2), -360, -90, false);
        }

        // 从右上角到左上角
        path.lineTo(mTopLeftRadius, 0);

        canvas.drawPath(path, mPaint);

        // 画描边
        // 画上下描边
        float topBottomStrokeHalfWidth = mTopBottomStrokeWidth / 2;
        float leftRightStrokeHalfWidth = mLeftRightStrokeWidth / 2;
        // Each corner oval is the fill's oval moved in by the half width, and every arc starts
        // exactly where the previous move or line ended, so starting a new contour there leaves no
        // gap.
        if (mTopBottomStrokeWidth != 0) {
            mStrokePaint.setStrokeWidth(mTopBottomStrokeWidth);

            // 画上描边
            Path pathTopStroke = new Path();
            pathTopStroke.moveTo(topBottomStrokeHalfWidth, topBottomStrokeHalfWidth + mTopLeftRadius);
            if (mTopLeftRadius != 0) {
                pathTopStroke.arcTo(new RectF(topBottomStrokeHalfWidth, topBottomStrokeHalfWidth, mTopLeftRadius * 2
                        + topBottomStrokeHalfWidth, mTopLeftRadius * 2 + topBottomStrokeHalfWidth), -180, 90, true);
            }
            pathTopStroke.lineTo(width - mTopRightRadius - topBottomStrokeHalfWidth, topBottomStrokeHalfWidth);
            if (mTopRightRadius != 0) {
                pathTopStroke.arcTo(new RectF(width - mTopRightRadius * 2 - topBottomStrokeHalfWidth,
                        topBottomStrokeHalfWidth, width - topBottomStrokeHalfWidth, mTopRightRadius * 2
                        + topBottomStrokeHalfWidth), -90, 90, true);
            }
            canvas.drawPath(pathTopStroke, mStrokePaint);

            // 画下描边
            Path pathBottomStroke = new Path();
            pathBottomStroke.moveTo(width - topBottomStrokeHalfWidth, height - mBottomRightRadius
                    - topBottomStrokeHalfWidth);
            if (mBottomRightRadius != 0) {
                pathBottomStroke.arcTo(
                        new RectF(width - mBottomRightRadius * 2 - topBottomStrokeHalfWidth, height - mBottomRightRadius
                                * 2 - topBottomStrokeHalfWidth, width - topBottomStrokeHalfWidth, height
                                - topBottomStrokeHalfWidth), 0, 90, true);
            }
            pathBottomStroke.lineTo(mBottomLeftRadius + topBottomStrokeHalfWidth, height - topBottomStrokeHalfWidth);
            if (mBottomLeftRadius != 0) {
                pathBottomStroke.arcTo(
                        new RectF(topBottomStrokeHalfWidth, height - mBottomLeftRadius * 2 - topBottomStrokeHalfWidth,
                                mBottomLeftRadius * 2 + topBottomStrokeHalfWidth, height - topBottomStrokeHalfWidth), 90,
                        90, true);
            }
            canvas.drawPath(pathBottomStroke, mStrokePaint);
        }

        // Side lines run from y = top radius to height minus bottom radius. For example, with
        // left-right width 6, top-bottom width 2 and a square left side, the line sits at x=3 with
        // width 6; give that side radius 10 and it moves to x=1 with width 2, matching its arcs.
        if (mLeftRightStrokeWidth != 0) {
            // 没有圆角时使用左右描边宽度，否则使用上下描边宽度
            boolean isLeftStrokeWidthFull = (mBottomLeftRadius == 0 && mTopLeftRadius == 0);
            boolean isRightStrokeWidthFull = (mBottomRightRadius == 0 && mTopRightRadius == 0);

            // 画左边描边
            Path pathLeftStroke = new Path();
            pathLeftStroke.moveTo(isLeftStrokeWidthFull ? leftRightStrokeHalfWidth : topBottomStrokeHalfWidth,
                    mTopLeftRadius);
            pathLeftStroke.lineTo(isLeftStrokeWidthFull ? leftRightStrokeHalfWidth : topBottomStrokeHalfWidth, height
                    - mBottomLeftRadius);
            // One paint serves all border lines, so its width is set right before each drawPath.
            mStrokePaint.setStrokeWidth(isLeftStrokeWidthFull ? mLeftRightStrokeWidth : mTopBottomStrokeWidth);
            canvas.drawPath(pathLeftStroke, mStrokePaint);

            // 画右边描边
            Path pathRightStroke = new Path();
            pathRightStroke.moveTo(
                    width - (isRightStrokeWidthFull ? leftRightStrokeHalfWidth : topBottomStrokeHalfWidth),
                    mTopRightRadius);
            pathRightStroke.lineTo(
                    width - (isRightStrokeWidthFull ? leftRightStrokeHalfWidth : topBottomStrokeHalfWidth), height
                            - mBottomRightRadius);
            mStrokePaint.setStrokeWidth(isRightStrokeWidthFull ? mLeftRightStrokeWidth : mTopBottomStrokeWidth);
            canvas.drawPath(pathRightStroke, mStrokePaint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getOpacity() {
        // Always translucent, since rounded corners and a transparent default color leave
        // uncovered pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach only the fill paint, never the border.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    /**
     * 设置顶部左侧角的弧度
     *
     */
    public CommonDrawable setTopLeftRadius(int topLeftRadius) {
        // Radius setters only store the value and return this for chaining. Nothing invalidates
        // the drawable, so the change appears at the next draw, and a set circle flag on that side
        // overrides it.
        mTopLeftRadius = topLeftRadius;
        return this;
    }

    /**
     * 设置顶部右侧角的弧度
     *
     */
    public CommonDrawable setTopRightRadius(int topRightRadius) {
        mTopRightRadius = topRightRadius;
        return this;
    }

    /**
     * 设置底部左侧角的弧度
     *
     */
    public CommonDrawable setBottomLeftRadius(int bottomLeftRadius) {
        mBottomLeftRadius = bottomLeftRadius;
        return this;
    }

    /**
     * 设置底部右侧角的弧度
     *
     */
    public CommonDrawable setBottomRightRadius(int bottomRightRadius) {
        mBottomRightRadius = bottomRightRadius;
        return this;
    }

    /**
     * 设置圆角内部的颜色
     *
     */
    public CommonDrawable setColor(int color) {
        mColor = color;
        initPaint();
        return this;
    }

    /**
     * 设置边框的颜色
     *
     */
    public CommonDrawable setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        initPaint();
        return this;
    }

    /*
     * 设置左右侧描边的宽度
     */
    public CommonDrawable setLeftRightStrokeWidth(float strokeWidth) {
        // setStrokeWidth overwrites this too, so call this after it.
        mLeftRightStrokeWidth = strokeWidth;
        return this;
    }

    public CommonDrawable setStrokeGap(int strokeGap) {
        mStrokeGap = strokeGap;
        return this;
    }

    /**
     * 统一设置描边的宽度
     *
     */
    public CommonDrawable setStrokeWidth(float strokeWidth) {
        // A width of 0 makes draw skip that pair of border lines entirely.
        mTopBottomStrokeWidth = strokeWidth;
        mLeftRightStrokeWidth = strokeWidth;
        return this;
    }

    /**
     * 统一设置四个角的弧度
     *
     */
    public CommonDrawable setRadius(int radius) {
        mTopLeftRadius = radius;
        mTopRightRadius = radius;
        mBottomLeftRadius = radius;
        mBottomRightRadius = radius;
        return this;
    }

    public CommonDrawable setIsLeftCircle(boolean isLeftCircle) {
        mIsLeftCircle = isLeftCircle;
        return this;
    }

    public CommonDrawable setIsRightCircle(boolean isRightCircle) {
        mIsRightCircle = isRightCircle;
        return this;
    }
}
