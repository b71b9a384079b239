/*
 * Draws a bar gauge shaped like a bent line: a diagonal run from the lower left up to a bend a
 * quarter of the way across, then a horizontal run to the right edge. The bar fills in proportion
 * to either an RPM or a speed value, and the other value can be shown as a large number.
 * Attributes read in the constructor set the labels, number formats, maximums and colour
 * thresholds; callers then push values through setLinearRpmTarget and setLinearSpeedTarget, which
 * only store them and request a redraw. Each onDraw scales the canvas so one unit equals the view
 * height, rebuilds the outline paths for the current aspect ratio and draws eleven scale labels.
 * Once a value has been set, it also strokes the fill and paints the background colour over
 * everything outside the outline. All geometry and text sizes are therefore fractions of the view
 * height, and maxRatio (width over height) is the x coordinate of the right edge.
 */
package com.calmevex.tuneboss.speedboss;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

/**
 * Construction order matters: attributes are read before the paints exist, and onMeasure and
 * onDraw assume init has already created the sweep paints they resize.
 */
public class LinearGaugePanel extends View {

    private static final String TAG =  "LinearGaugePanel"; // logging tag

    //Render area
    private Bitmap background;
    private float skt;
    private float skt2;
    private Path mPathBackground= new Path();

    //linear gauge setting
    private Boolean isDualMode =false;
    /**
     * When true the bar shows RPM and the large number shows speed; when false the roles swap.
     * changeDisplayPosition toggles it.
     */
    private Boolean isRpmOnScale = false;
    /**
     * Width divided by height, recomputed in onMeasure and onDraw; after the canvas is scaled by
     * the height this is the x coordinate of the right edge, e.g. 4.0 for a 1000×250 view.
     */
    private float maxRatio=0;
    private Paint textRpmPaint;
    private Paint textSpeedPaint;
    private Paint line1Paint;
    private Paint line2Paint;
    private Paint line3Paint;
    /**
     * Outline of the bar with an inverse fill type, so clipping to it selects everything outside
     * the bar; rebuilt every frame by setupArcCurveParams.
     */
    private Path mPath = new Path();
    /**
     * Small quadrilateral that fills the inner corner of the bend once the value passes the
     * diagonal run.
     */
    private Path mWedgePath = new Path();

    /**
     * Used both for the full-view fill and for the mask painted outside the bar outline, so the
     * mask blends into the background.
     */
    private int canvasColor;
    // fonts
    private Paint lineTextRpmValPaint;
    private Paint lineTextRpmLabelPaint;
    private Paint lineLGScaleLabelPaint;
    private Paint lineTextSpeedValPaint;
    private Paint lineTextSpeedLabelPaint;
    private Typeface rpmValFont;

    private Paint transparentPaint;
    private Paint mTransparentPaint;
    private Paint mSemiBlackPaint;
    private Paint lgBackgroundPaint;
    private Paint mRpmSweepAnglePaint;
    private Paint mRpmSweepAnglePaint2;
    private Paint mRpmSweepAnglePaint3;
    private Paint mRpmCornerFill;
    private Paint mSpeedSweepAnglePaint;
    private Paint mRpmSweepAnglePaintCornerFill;
    private Paint mSpeedCornerFill;
    private Paint mSpeedSweepAnglePaintCornerFill;

    private RectF lgRectOut;
    private RectF lgRectIn;

    /**
     * Bar height in scaled units; 1.0 is the full view height, and the bottom of the diagonal run
     * sits at this y.
     */
    private float lgHeight = 0;
    private float lgLineThickness = 0;
    /**
     * The bend sits at width/bendLengthRatio, so with 4 the diagonal covers the first quarter of
     * the width; the fill paints' stroke width is also maxRatio divided by this.
     */
    private int bendLengthRatio =4;
    private float lgBendPointOutsideX =0;
    private float lgBendPointOutsideY =0;
    private float lgBendPointInsideX =0;
    private float lgBendPointInsideY =0;
    private float lgStartPointOutsideX =0;
    private float lgStartPointOutsideY =0;
    private float lgStartPointInsideX =0;
    private float lgStartPointInsideY =0;
    private float lgEndPointOutsideX =0;
    private float lgEndPointOutsideY =0;
    private float lgEndPointInsideX =0;
    private float lgEndPointInsideY =0;
    /**
     * Set to 0.1 in initLineGraphDrawingTools, so the band between the outer and inner outline is
     * a tenth of the view height tall.
     */
    private float lgCurveArcThicknessV =0;//components with "V" - use with vertical line
    /**
     * Horizontal inset of the inner outline at the start and bend points, 0.03 with the values set
     * in initLineGraphDrawingTools.
     */
    private float lgCurveArcThickness45=0;
    private float lgBendPointDelta=0;
    private float lgBendPointDelta2H=0;
    private float lgBendPointDelta2V=0;

    //Linear scale data labels
    private String lgRpmDataLabel ="";
    /**
     * Fractions of the maximum where the RPM fill changes from the first to the second and from
     * the second to the third colour.
     */
    private float lgRpmDataSect1;
    private float lgRpmDataSect2;
    /**
     * Maximum RPM value; the scale labels step by a tenth of it.
     */
    private int maxRpmDataVal=15;
    private String lgRpmValFormat= "%.0f";
    private String lgSpeedDataLabel ="";
    private float lgSpeedDataSect1;
    private float lgSpeedDataSect2;
    private int maxSpeedDataVal=200;
    private String lgSpeedValFormat= "%.0f";

    /**
     * Derived in onDraw for the arc-based drawing in drawRpmLineNonAnim; the segment angles are
     * the RPM threshold fractions applied to the maximum sweep.
     */
    private float sweepAngleMax=0;
    private float sweepAngleSegment1=0;
    private float sweepAngleSegment2=0;
    private double deltaAngleSine=0d;
    private double deltaAngle=0d;
    private double angleRatio=0d;

    private int totalLGScaleNotchesRpm=10;
    private int minLGInnerScaleValRpm = 0;
    /**
     * The initializer divides two ints, so 15/10 gives 1; readAttrs recomputes the step with
     * double division to get 1.5.
     */
    private double valLGScalePerNotchRpm=maxRpmDataVal/totalLGScaleNotchesRpm;
    private int totalLGScaleNotchesSpeed=10;
    private int minLGInnerScaleValSpeed = 0;
    private double valLGScalePerNotchSpeed = maxSpeedDataVal/totalLGScaleNotchesSpeed;
    private float lgStartAngleOffset = 0; //in degrees
    /**
     * Both start at 0 because sweepAngleMax is still 0 here; onDraw replaces them each frame.
     */
    private float lgDegPerScaleNotchRpm = (sweepAngleMax - lgStartAngleOffset)/totalLGScaleNotchesRpm;
    private float lgDegPerScaleNotchSpeed = (sweepAngleMax - lgStartAngleOffset)/totalLGScaleNotchesSpeed;

    private float bigTick = 0.01f;
    private float midTick = 0.007f;
    private float smallTick = 0.004f;



    private float sGap = 0.275f;
    private int rValue = 0;
    private double sValue = 0;
    private float sTextMoveY = 0.05f;

    private int l_minOuterScaleVal= 0;
    private int l_maxOuterScaleVal= 100;

    private boolean l_handRpmInitialized=false;

    // handler for linear gauge display

    private boolean l_handRpmNonAnimInitialized=false;
    /**
     * Latest value passed to setLinearRpmTarget, drawn as is with no easing.
     */
    private float l_handRpmNonAnimPosition=0;
    private boolean l_handSpeedNonAnimInitialized=false;
    private float l_handSpeedNonAnimPosition=0;

    public LinearGaugePanel(Context context) {
        this(context, null);
    }

    public LinearGaugePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each constructor ends here. Attributes are read first, so the label, format and maximum
     * fields hold their final values before the paints are built.
     */
    public LinearGaugePanel(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(context, attrs, defStyle);
        init(context, null);

    }

    /**
     * Reads the custom attributes and derives the per-label steps; drawing reads every field set
     * here, so this must finish before the first frame.
     */
    private void readAttrs(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LinearGaugePanel, defStyle, 0);

        // These raw indices must match each attribute's position in the
        // R.styleable.LinearGaugePanel array. An unset label, format or maximum keeps the field's
        // default.
        if (a.hasValue(0)) lgRpmDataLabel=a.getString(0);
        // Threshold fractions default to 0.1 and 0.2; with a max of 15 the colour changes at 1.5
        // and 3.0.
        lgRpmDataSect1=a.getFloat(2,0.1f);
        lgRpmDataSect2=a.getFloat(4,0.2f);
        maxRpmDataVal =a.getInt(8,maxRpmDataVal);
        if (a.hasValue(10)) lgRpmValFormat=a.getString(10);
        // For the default max of 15 this gives 1.5, so the labels read 0, 1.5, …, 15.
        valLGScalePerNotchRpm=(double)maxRpmDataVal/totalLGScaleNotchesRpm;

        if (a.hasValue(1)) lgSpeedDataLabel=a.getString(1);
        lgSpeedDataSect1=a.getFloat(3,0.1f);
        lgSpeedDataSect2=a.getFloat(5,0.2f);
        maxSpeedDataVal =a.getInt(9,maxSpeedDataVal);
        if (a.hasValue(11)) lgSpeedValFormat=a.getString(11);
        // Double division like the RPM step above: a max of 255 gives a step of 25.5, so the last
        // of the 11 labels reads 255.
        valLGScalePerNotchSpeed=(double)maxSpeedDataVal/totalLGScaleNotchesSpeed;

        // Raw index 7 is dual mode and index 6 selects RPM on the bar; both are off when absent.
        isDualMode=a.getBoolean(7,false);
        isRpmOnScale=a.getBoolean(6,false);

       // Returns the TypedArray to the system for reuse, so it must not be read after this call.
       a.recycle();
    }

    /**
     * Takes the offered size under AT_MOST or EXACTLY and falls back to 250 px on an unconstrained
     * axis, so a parent that sets no limits gets a 250×250 view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = chooseDimension(widthMode, widthSize);
        int height = chooseDimension(heightMode, heightSize);

        int minOverall = Math.min(width, height);
        setMeasuredDimension(width, height);

        // getWidth and getHeight still hold the size from the last layout, not the size just
        // measured; onDraw recomputes the ratio and stroke widths from the current size before
        // drawing.
        maxRatio = (float)getWidth()/(float)getHeight();
        // The stroke is a quarter of the width in height units, e.g. 1.0 for a 4:1 view, far
        // thicker than the 0.1 band; the mask trims it to the outline.
        mSpeedSweepAnglePaint.setStrokeWidth(maxRatio/bendLengthRatio);
        mRpmSweepAnglePaint.setStrokeWidth(maxRatio/bendLengthRatio);
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    /**
     * Size in pixels used for any axis the parent leaves unspecified.
     */
    private int getPreferredSize() {
        return 250;
    }
    /**
     * Order matters: the geometry is derived from the current aspect ratio and the paths are
     * rebuilt before the canvas is scaled and anything is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        float scale = (float) getHeight();
        float scaleY = (float) getHeight();

        maxRatio = (float)getWidth()/(float)getHeight();
        mSpeedSweepAnglePaint.setStrokeWidth(maxRatio/bendLengthRatio);
        mRpmSweepAnglePaint.setStrokeWidth(maxRatio/bendLengthRatio);
        // angleRatio is half the width over the bar height; for a 4:1 view atan(2) is about 63.4°,
        // so sweepAngleMax is about 153.4°.
        angleRatio = maxRatio/2/lgHeight;
        deltaAngleSine = Math.atan(angleRatio);
        deltaAngle =Math.toDegrees(deltaAngleSine);

        sweepAngleMax=(float)(90+deltaAngle); //in degrees
        sweepAngleSegment1=lgRpmDataSect1*sweepAngleMax;
        sweepAngleSegment2=lgRpmDataSect2*sweepAngleMax;

        // Degrees per notch, e.g. about 15.3° for ten notches at that sweep; read only by the
        // angle-based layout in drawLinearGaugeScale.
        lgDegPerScaleNotchRpm = sweepAngleMax/totalLGScaleNotchesRpm;
        lgDegPerScaleNotchSpeed = sweepAngleMax/totalLGScaleNotchesSpeed;

        // Rebuilds the outline, background and wedge paths; it runs before drawing because all
        // three depend on maxRatio.
        setupArcCurveParams(maxRatio,lgHeight);
        canvas.save();
        // After this, one unit equals the view height on both axes, so a 1000×250 view spans x
        // 0..4 and y 0..1.
        canvas.scale(scale, scaleY);    // Scaling the canvas to the required size
        // Draw background
        canvas.drawColor(canvasColor);
        // The empty bar: the outline filled with the faint grey background paint, over which the
        // fill is drawn.
        canvas.drawPath(mPathBackground, lgBackgroundPaint);
        // Labels are drawn here and, once a value has been set, again inside drawRpmLineNonAnim2
        // after its mask has painted over this first pass.
        drawLinearGaugeScale2(canvas);
        drawRpmLineNonAnim2(canvas);
        canvas.restore();        // Undo all coordinate changes
    }

    private void drawDigitalDisplays(Canvas canvas) {
    }

    /**
     * Builds an ARGB_8888 bitmap at the view's pixel size filled with canvasColor; the old bitmap
     * is recycled first so its pixel memory is freed before the new one is allocated.
     */
    private void regenerateBackground() {
        // free the old bitmap
        if (background != null) {
            background.recycle();
        }

        background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(background);
        float scale = (float) getHeight();
        backgroundCanvas.scale(scale, scale);

        // Draw background
        backgroundCanvas.drawColor(canvasColor);
    }

    private void drawBackground(Canvas canvas) {
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }
    /**
     * Paint setup runs once per instance; the drawing methods use the paints created here without
     * checking for null.
     */
    private void init(Context context, AttributeSet attrs) {
        // Draws through a software layer rather than hardware acceleration, so the inverse path
        // clipping and PorterDuff paint modes used here run on the software renderer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initDrawingTools(context);
        initLineGraphDrawingTools(context);

    }

    /**
     * All widths, dash lengths and text sizes here are in view-height units because onDraw scales
     * the canvas by the height; a text size of 0.07 is 7% of the height.
     */
    private void initLineGraphDrawingTools(Context context){
        lgHeight = 1.0f;
        lgLineThickness = 1.0f;

        // Band thickness 0.1 and corner inset 0.03; the bend deltas work out to 0.15, 0.05 and
        // 0.025.
        lgCurveArcThicknessV = lgHeight*0.1f;
        lgCurveArcThickness45 = lgCurveArcThicknessV*0.3f;
        lgBendPointDelta=lgHeight*0.15f;
        lgBendPointDelta2H=lgBendPointDelta/3f;
        lgBendPointDelta2V=lgBendPointDelta2H/2;

        line1Paint = new Paint();
        line1Paint.setAntiAlias(true);
        line1Paint.setDither(true);
        line1Paint.setColor(Color.argb(255,0, 255, 0));
        line1Paint.setStrokeWidth(lgLineThickness);
        // Dash and gap of 0.05 units each.
        line1Paint.setPathEffect(new DashPathEffect(new float[]{50.0f * 0.001f, 50.0f * 0.001f}, 0));
        line1Paint.setStyle(Paint.Style.STROKE);

        line2Paint = new Paint();
        line2Paint.setAntiAlias(true);
        line2Paint.setDither(true);
        line2Paint.setColor(Color.argb(255,255, 255, 0));
        line2Paint.setStrokeWidth(lgLineThickness);
        line2Paint.setPathEffect(new DashPathEffect(new float[]{50.0f * 0.001f, 50.0f * 0.001f}, 0));
        line2Paint.setStyle(Paint.Style.STROKE);

        line3Paint = new Paint();
        line3Paint.setAntiAlias(true);
        line3Paint.setDither(true);
        line3Paint.setColor(Color.argb(255,255, 0, 0));
        line3Paint.setStrokeWidth(lgLineThickness);
        line3Paint.setPathEffect(new DashPathEffect(new float[]{50.0f * 0.001f, 50.0f * 0.001f}, 0));
        line3Paint.setStyle(Paint.Style.STROKE);

        transparentPaint=new Paint();
        // CLEAR mode turns whatever this paint covers into transparent pixels.
        transparentPaint.setColor(Color.argb(0x0,0x0,0x0,0x0));
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mTransparentPaint=new Paint();
        // Colour 0 is fully transparent black.
        mTransparentPaint.setColor(0);
        mTransparentPaint.setStrokeWidth(10);
        mSemiBlackPaint=new Paint();
        mSemiBlackPaint.setColor(0);
        mSemiBlackPaint.setStrokeWidth(10);

        lgBackgroundPaint=new Paint();
        // Grey at alpha 51 of 255, about 20% opacity, so the empty part of the bar shows faintly.
        lgBackgroundPaint.setColor(Color.argb(51,93,93,93));
        lgBackgroundPaint.setStyle(Paint.Style.FILL);

        mRpmSweepAnglePaint= new Paint();
        mRpmSweepAnglePaint.setAntiAlias(true);
        mRpmSweepAnglePaint.setDither(true);
        mRpmSweepAnglePaint.setColor(Color.argb(255,0,255,0));
        // Dashes and gaps of 0.01 units give the fill its segmented look.
        mRpmSweepAnglePaint.setPathEffect(new DashPathEffect(new float[]{lgLineThickness*0.01f, lgLineThickness*0.01f}, 0));
        mRpmSweepAnglePaint.setStyle(Paint.Style.STROKE);

        mRpmSweepAnglePaintCornerFill= new Paint();
        mRpmSweepAnglePaintCornerFill.setAntiAlias(true);
        mRpmSweepAnglePaintCornerFill.setDither(true);
        // This sets the RPM bar paint, not the corner-fill paint; onMeasure and onDraw later
        // replace the width with maxRatio/bendLengthRatio.
        mRpmSweepAnglePaint.setStrokeWidth(lgCurveArcThicknessV);
        mRpmSweepAnglePaintCornerFill.setColor(Color.argb(255,0,255,0));
        mRpmSweepAnglePaintCornerFill.setStyle(Paint.Style.FILL_AND_STROKE);

        mRpmCornerFill= new Paint();
        mRpmCornerFill.setAntiAlias(true);
        mRpmCornerFill.setDither(true);
        mRpmCornerFill.setColor(Color.argb(255,0,255,0));
        mRpmCornerFill.setStyle(Paint.Style.FILL_AND_STROKE);

        mRpmSweepAnglePaint2= new Paint();
        mRpmSweepAnglePaint2.setAntiAlias(true);
        mRpmSweepAnglePaint2.setDither(true);
        mRpmSweepAnglePaint2.setColor(Color.argb(255,255,255,0));
        // A width of 3.0 reaches far past the 0.1 band; the mask keeps only the part inside the
        // outline.
        mRpmSweepAnglePaint2.setStrokeWidth(lgLineThickness*3.0f);
        mRpmSweepAnglePaint2.setPathEffect(new DashPathEffect(new float[]{lgLineThickness*0.01f, lgLineThickness*0.01f}, 0));
        mRpmSweepAnglePaint2.setStyle(Paint.Style.STROKE);

        mRpmSweepAnglePaint3= new Paint();
        mRpmSweepAnglePaint3.setAntiAlias(true);
        mRpmSweepAnglePaint3.setDither(true);
        mRpmSweepAnglePaint3.setColor(Color.argb(255,255,0,0));
        mRpmSweepAnglePaint3.setStrokeWidth(lgLineThickness*3.0f);
        mRpmSweepAnglePaint3.setPathEffect(new DashPathEffect(new float[]{lgLineThickness*0.01f, lgLineThickness*0.01f}, 0));
        mRpmSweepAnglePaint3.setStyle(Paint.Style.STROKE);

        mSpeedSweepAnglePaint= new Paint();
        mSpeedSweepAnglePaint.setAntiAlias(true);
        mSpeedSweepAnglePaint.setDither(true);
        mSpeedSweepAnglePaint.setColor(Color.argb(255,0,255,255));
        mSpeedSweepAnglePaint.setPathEffect(new DashPathEffect(new float[]{lgLineThickness*0.01f, lgLineThickness*0.01f}, 0));
        mSpeedSweepAnglePaint.setStyle(Paint.Style.STROKE);

        mSpeedSweepAnglePaintCornerFill= new Paint();
        mSpeedSweepAnglePaintCornerFill.setAntiAlias(true);
        mSpeedSweepAnglePaintCornerFill.setDither(true);
        mSpeedSweepAnglePaintCornerFill.setColor(Color.argb(255,0,255,255));
        mSpeedSweepAnglePaintCornerFill.setStyle(Paint.Style.FILL_AND_STROKE);

        mSpeedCornerFill= new Paint();
        mSpeedCornerFill.setAntiAlias(true);
        mSpeedCornerFill.setDither(true);
        mSpeedCornerFill.setColor(Color.argb(255,0,255,255));
        mSpeedCornerFill.setStyle(Paint.Style.FILL_AND_STROKE);

        // Loaded synchronously from font resources: the bold face is used for the large values,
        // the condensed face for labels.
        Typeface tbold = ResourcesCompat.getFont(getContext(), R.font.square_721_bold_extended_bt);
        Typeface tcond = ResourcesCompat.getFont(getContext(), R.font.square_721_condensed_bt);
        // Opaque black until setDisplayColor changes it.
        canvasColor = 0xFF000000;
        lineTextRpmValPaint = new Paint();
        lineTextRpmValPaint.setTypeface(tbold);
        lineTextRpmValPaint.setAntiAlias(true);
        // 0.85 of the view height for the large value; drawTextOnCanvasWithMagnifier halves it on
        // narrow views.
        lineTextRpmValPaint.setTextSize(0.85f);
        lineTextRpmValPaint.setColor(Color.WHITE);
        // Right alignment makes the x passed in the right edge of the number, so longer values
        // grow leftward.
        lineTextRpmValPaint.setTextAlign(Paint.Align.RIGHT);

        lineTextRpmLabelPaint = new Paint();
        lineTextRpmLabelPaint.setTypeface(tcond);
        lineTextRpmLabelPaint.setAntiAlias(true);
        lineTextRpmLabelPaint.setTextSize(0.125f);
        lineTextRpmLabelPaint.setColor(Color.WHITE);

        lineTextSpeedValPaint = new Paint();
        lineTextSpeedValPaint.setTypeface(tbold);
        lineTextSpeedValPaint.setAntiAlias(true);
        lineTextSpeedValPaint.setTextSize(0.85f);
        lineTextSpeedValPaint.setColor(Color.WHITE);
        lineTextSpeedValPaint.setTextAlign(Paint.Align.RIGHT);

        lineTextSpeedLabelPaint = new Paint();
        lineTextSpeedLabelPaint.setTypeface(tcond);
        lineTextSpeedLabelPaint.setAntiAlias(true);
        lineTextSpeedLabelPaint.setTextSize(0.125f);
        lineTextSpeedLabelPaint.setColor(Color.WHITE);

        lineLGScaleLabelPaint = new Paint();
        lineLGScaleLabelPaint.setTypeface(tcond);
        lineLGScaleLabelPaint.setAntiAlias(true);
        lineLGScaleLabelPaint.setTextSize(0.07f);
        lineLGScaleLabelPaint.setColor(Color.WHITE);
    }


    /**
     * textSpeedPaint copies every setting from textRpmPaint, then shrinks its text to 0.03.
     */
    private void initDrawingTools(Context context){
        skt=1.0f;
        skt2 = skt/2.0f;

        textRpmPaint=new Paint();
        textRpmPaint.setAntiAlias(true);
        textRpmPaint.setTextSize(0.5f);
        textRpmPaint.setColor(Color.WHITE);
        textSpeedPaint = new Paint();
        textSpeedPaint.set(textRpmPaint);
        textSpeedPaint.setTextSize(0.03f);
    }

    /**
     * Called each frame with maxRatio and lgHeight. The outer edge runs from (0.11, height) to the
     * bend at (width/4 + 0.11, 0.11) and on to (width, 0.11); the inner edge sits 0.1 lower and
     * 0.03 further right. For a 4:1 view: outer (0.11,1)→(1.11,0.11)→(4,0.11), inner
     * (0.24,1)→(1.14,0.21)→(4,0.21).
     */
    private void setupArcCurveParams(float width, float height){
        lgRectOut = new RectF(0.0f,0.0f,((width /bendLengthRatio)*2.0f),(height*2.0f));
        lgRectIn = new RectF(lgCurveArcThicknessV,lgCurveArcThicknessV,((width/bendLengthRatio)*2.0f)-lgCurveArcThicknessV,(height*2.0f)-lgCurveArcThicknessV);

        lgStartPointOutsideX = 0.0f+0.11f;
        lgStartPointOutsideY = height;
        lgStartPointInsideX = (lgCurveArcThicknessV+0.11f)+lgCurveArcThickness45;
        lgStartPointInsideY = height;

        lgBendPointOutsideX = width/bendLengthRatio+0.11f;
        lgBendPointOutsideY = 0.11f;
        lgBendPointInsideX =width/bendLengthRatio+0.11f+lgCurveArcThickness45;
        lgBendPointInsideY = lgCurveArcThicknessV+0.11f;

        lgEndPointOutsideX = width;
        lgEndPointOutsideY = 0.11f;
        lgEndPointInsideX = width;
        lgEndPointInsideY = (lgCurveArcThicknessV+0.11f);

        // Paths are reset first because this runs every frame and moveTo/lineTo append to the
        // existing contours.
        mPath.reset();
        mPath.moveTo(lgStartPointOutsideX,lgStartPointOutsideY);
        mPath.lineTo(lgBendPointOutsideX,lgBendPointOutsideY);
        mPath.lineTo(lgEndPointOutsideX,lgEndPointOutsideY);
        mPath.lineTo(lgEndPointInsideX,lgEndPointInsideY);
        mPath.lineTo(lgBendPointInsideX,lgBendPointInsideY);
        mPath.lineTo(lgStartPointInsideX,lgStartPointInsideY);
        mPath.lineTo(lgStartPointOutsideX,lgStartPointOutsideY);
        // With INVERSE_EVEN_ODD the path covers everything outside the closed band, which the clip
        // in the draw methods relies on.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        // Same outline with the default fill type, filled grey in onDraw as the empty bar.
        mPathBackground.reset();
        mPathBackground.moveTo(lgStartPointOutsideX,lgStartPointOutsideY);
        mPathBackground.lineTo(lgBendPointOutsideX,lgBendPointOutsideY);
        mPathBackground.lineTo(lgEndPointOutsideX,lgEndPointOutsideY);
        mPathBackground.lineTo(lgEndPointInsideX,lgEndPointInsideY);
        mPathBackground.lineTo(lgBendPointInsideX,lgBendPointInsideY);
        mPathBackground.lineTo(lgStartPointInsideX,lgStartPointInsideY);
        mPathBackground.lineTo(lgStartPointOutsideX,lgStartPointOutsideY);

        // For a 4:1 view the wedge is (1.14,0.21)→(1.14,0.11)→(1.11,0.11)→(1.08,0.14), plugging
        // the inner corner where the diagonal and horizontal fill strokes meet.
        mWedgePath.reset();
        mWedgePath.moveTo(lgBendPointInsideX, lgBendPointInsideY);
        mWedgePath.lineTo(lgBendPointInsideX, lgBendPointOutsideY);
        mWedgePath.lineTo(lgBendPointOutsideX, lgBendPointOutsideY);
        mWedgePath.lineTo(lgBendPointOutsideX-lgCurveArcThickness45, lgBendPointOutsideY+lgCurveArcThickness45);
        mWedgePath.lineTo(lgBendPointInsideX, lgBendPointInsideY);
    }

    /**
     * Draws text on a canvas shrunk by 1000 with the paint's size and the coordinates multiplied
     * by 1000, so the paint works at a text size of e.g. 70 instead of 0.07 while on-screen
     * position and size match an unscaled call. The paint's size is changed only for this call and
     * restored afterwards, because the paints are shared between labels.
     */
    public static void drawTextOnCanvasWithMagnifier(Canvas canvas, String label, float x, float y, Paint paint, boolean isBold, boolean isSpeed){
        float ratio;
        float ratio2 = 1.0f;
        float originalFontSize=paint.getTextSize();
        float textFontSize;
        if (isBold==true) {
            // For the large value drawn at maxRatio·6/7 this test reduces to maxRatio < 2.5. On a
            // 2:1 view the 0.85 text drops to 0.425, x moves out by 10% and y shrinks to 0.8 of
            // its value.
            if ((7.0f*x)/6.0f < 2.50f){
                textFontSize = 0.5f*originalFontSize;
                ratio2 = 1.1f;
                ratio = 0.8f;
            } else {
                textFontSize = originalFontSize;
                ratio = 1.0f;
            }
            // The extra 0.8 shrink applies to bold text only, at any width.
            if (isSpeed==true) {
                textFontSize=textFontSize*0.8f;
            }
        } else {
            textFontSize = originalFontSize;
            ratio = 1.0f;
        }

        float textScale = 0.001f;
        canvas.save();
        canvas.scale(textScale,textScale);
        paint.setTextSize(textFontSize*1000.0f);
        // Coordinates are multiplied by 1000 to undo the canvas shrink.
        canvas.drawText(label, ratio2*x*1000.0f, ratio*y*1000.0f, paint);
        canvas.restore();
        paint.setTextSize(originalFontSize);
    }

    /**
     * Arc form of the fill: sweeps from 180° around an ellipse spanning the full width and twice
     * the bar height, then masks outside the bar and draws the angle-based scale.
     */
    private void drawRpmLineNonAnim(Canvas canvas){

        // Nothing is drawn until either setter has been called at least once; the
        // non-short-circuit | gives the same result as || here.
        if (l_handRpmNonAnimInitialized|l_handSpeedNonAnimInitialized) {
            canvas.save();
            float l_current_rpm_value=0f;
            if (isRpmOnScale) {
                // The value maps linearly to the sweep: with sweepAngleMax 153.4° and a max of 15,
                // a value of 7.5 gives about 76.7°.
                l_current_rpm_value = valueToAngleSweep(l_handRpmNonAnimPosition, maxRpmDataVal, 0.0f, sweepAngleMax);
                // Below the first threshold one green arc; below the second a green arc up to the
                // threshold angle, then yellow; above that, red after the second threshold.
                if (l_handRpmNonAnimPosition < lgRpmDataSect1*maxRpmDataVal){
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f, l_current_rpm_value, false, mRpmSweepAnglePaint);
                } else if (l_handRpmNonAnimPosition < lgRpmDataSect2*maxRpmDataVal) {
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f, sweepAngleSegment1, false, mRpmSweepAnglePaint);
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f + sweepAngleSegment1, l_current_rpm_value-sweepAngleSegment1, false, mRpmSweepAnglePaint2);
                } else {
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f, sweepAngleSegment1, false, mRpmSweepAnglePaint);
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f + sweepAngleSegment1, sweepAngleSegment2-sweepAngleSegment1, false, mRpmSweepAnglePaint2);
                    canvas.drawArc(new RectF(0.0f, 0.0f, maxRatio, lgHeight*2.0f), 180.0f + sweepAngleSegment2, l_current_rpm_value - sweepAngleSegment2, false, mRpmSweepAnglePaint3);
                }
            }else{
                l_current_rpm_value = valueToAngleSweep(l_handSpeedNonAnimPosition, maxSpeedDataVal, 0.0f, sweepAngleMax);
                canvas.drawArc(new RectF(0.0f,0.0f,maxRatio,lgHeight*2.0f),180.0f, l_current_rpm_value, false, mSpeedSweepAnglePaint);
            }
            // clipPath with the inverse outline leaves only the area outside the bar, so drawColor
            // hides the parts of the arcs that spill past the outline.
            canvas.drawPath(mPath, mTransparentPaint);
            canvas.drawPath(mPath, mSemiBlackPaint);
            canvas.clipPath(mPath);
            canvas.drawColor(canvasColor);
            canvas.restore();
            drawLinearGaugeScale(canvas);
        }

    }

    /**
     * Places the eleven labels by angle: each notch adds degPerScaleNotch, and the label position
     * comes from where a ray at that angle meets an ellipse of half-width maxRatio/2, or from
     * where a ray at half the angle meets a fixed sloped line.
     */
    private void drawLinearGaugeScale(Canvas canvas){
        String label1;
        String label2;
        String tsValueFormat = isRpmOnScale?lgSpeedValFormat:lgRpmValFormat;
        float tsValue = isRpmOnScale?l_handSpeedNonAnimPosition:l_handRpmNonAnimPosition;
        Paint tsLineText = isRpmOnScale?lineTextSpeedValPaint:lineTextRpmValPaint;
        label1 = isRpmOnScale?lgRpmDataLabel:lgSpeedDataLabel;
        label2 = isRpmOnScale?lgSpeedDataLabel:lgRpmDataLabel;
        Paint tsLineText2 = isRpmOnScale?lineTextRpmLabelPaint:lineTextSpeedLabelPaint;


        int totalScaleNotches = isRpmOnScale?totalLGScaleNotchesRpm:totalLGScaleNotchesSpeed;
        int minInnerScaleVal = isRpmOnScale? minLGInnerScaleValRpm : minLGInnerScaleValSpeed;
        double valScalePerNotch = isRpmOnScale? valLGScalePerNotchRpm: valLGScalePerNotchSpeed;
        float degPerScaleNotch = isRpmOnScale? lgDegPerScaleNotchRpm: lgDegPerScaleNotchSpeed;

        drawTextOnCanvasWithMagnifier(canvas,label1,0.0f,0.1f,tsLineText2,false,false);
        if (isDualMode){
            drawTextOnCanvasWithMagnifier(canvas, String.format(tsValueFormat, tsValue), maxRatio/4.0f, lgHeight,tsLineText,true,!isRpmOnScale);
            drawTextOnCanvasWithMagnifier(canvas,label2, maxRatio/8.0f,lgHeight,tsLineText2,false,false);
        }else{
            drawTextOnCanvasWithMagnifier(canvas, String.format(lgSpeedValFormat, l_handSpeedNonAnimPosition), maxRatio*6.0f/7.0f, lgHeight,lineTextSpeedValPaint,true,false);
        }
        canvas.save();

        float currentAngle = 0.0f;
        float halfWidth = maxRatio/2.0f;
        float halfHeight=lgHeight;
        // For a 4:1 view slope is -0.866, B is 1.732 and valStartAngle is about 40.9°.
        float slope = (float)(-2*Math.sqrt(0.75)*lgHeight/(maxRatio/2.0f));
        float slopeN = -1*slope;
        float B = slopeN*(maxRatio/2.0f);
        float valStartAngle = (float)Math.toDegrees(Math.atan(slopeN));
        sValue=minInnerScaleVal;
        float tValueX = 0.0f;
        float tValueY = 0.0f;

        for (int i=0;i<=totalScaleNotches;i++){
            // xOffset works out to halfWidth·|cos(angle)|, and tempYValue is the ellipse's y for
            // that angle.
            float tempTan = (float)Math.tan(Math.toRadians(currentAngle));
            float tempSquaredSum = (float)Math.pow(tempTan,2)+1;
            float xOffset = (float)(halfWidth/Math.sqrt(tempSquaredSum));
            float yOffset = tempTan*xOffset;
            float tempYValue=halfHeight-(yOffset*halfHeight/halfWidth);

            // Intersection of the ray y = tan(angle/2)·x with the line y = slope·x + B.
            float xOffset2 = B/((float)Math.tan(Math.toRadians(currentAngle/2.0f))-slope);
            float yOffset2 = (float)Math.tan(Math.toRadians(currentAngle/2.0f))*xOffset2;

            // At angle 0, xOffset2 = B/slopeN = maxRatio/2, so the first label lands at (0,
            // lgHeight), the bottom-left start of the bar.
            if ((tempYValue<0.1f)){
                tValueX = halfWidth - xOffset;
                tValueY = 0.095f;
            }else if (tempYValue>lgHeight) {
                tValueX = halfWidth + (xOffset);
                tValueY = 0.095f;
            }else{
                if (currentAngle<valStartAngle){
                    tValueX = halfWidth - xOffset2;
                    tValueY = lgHeight-yOffset2;
                }else {
                    tValueX = (tempYValue-B)/slope-maxRatio/4.0f+0.1f;
                    tValueY = tempYValue;
                }
            }
            // Labels come from Double.toString, so they read 0.0, 20.0 and so on.
            drawTextOnCanvasWithMagnifier(canvas, Double.toString(sValue),tValueX,tValueY,lineLGScaleLabelPaint,false, false);
            textSpeedPaint.setTextAlign(Paint.Align.CENTER);
            sValue += valScalePerNotch;
            currentAngle=currentAngle+degPerScaleNotch;
        }
        // sValue is a field shared by both scale methods and is reset after each pass.
        sValue=0;
        canvas.restore();
    }

    /**
     * Recolours all text paints and the background/mask colour; the fill and bar paints keep their
     * colours.
     */
    public void setDisplayColor(int textColor,int bgColor){

        lineTextRpmValPaint.setColor(textColor);
        lineTextRpmLabelPaint.setColor(textColor);
        lineTextSpeedValPaint.setColor(textColor);
        lineTextSpeedLabelPaint.setColor(textColor);
        lineLGScaleLabelPaint.setColor(textColor);
        textRpmPaint.setColor(textColor);
        canvasColor=bgColor;
        invalidate();
    }


    /**
     * Stores the value directly, with no easing, and marks RPM as set so drawing starts.
     */
    public void setLinearRpmTarget(float l_rpm) {
        l_handRpmNonAnimPosition=l_rpm;
        l_handRpmNonAnimInitialized=true;
        invalidate();
    }

    public void setLinearSpeedTarget(float l_speed) {
        l_handSpeedNonAnimPosition=l_speed;
        l_handSpeedNonAnimInitialized=true;
        invalidate();
    }
    public void setLinearBackground(String filebackground){
        invalidate();
    }
    /**
     * Swaps which value fills the bar and which one is shown as the large number.
     */
    public void changeDisplayPosition(){
        if (isRpmOnScale){
            isRpmOnScale=false;
        }else{
            isRpmOnScale=true;
        }
        invalidate();

    }
    /**
     * No invalidate here, so the new label appears at the next redraw.
     */
    public void changeSpeedTypeLabel(String new_s_type){
        lgSpeedDataLabel=new_s_type;
    }

    /**
     * Also takes effect only at the next redraw, since no invalidate is requested.
     */
    public void setDualMode(boolean mode) {
        isDualMode=mode;
    }


    /**
     * Linear map from a value to an angle: base_d + (tr - start_val)/range · sv_angle; with base
     * 180, range 100, sweep 150 and a value of 40 from 0 it gives 240.
     */
    private float degreeToAngle(float tr, float base_d, float range, float sv_angle, int start_val){
        float rv=0;
        rv=base_d + (((tr-start_val) / range)*sv_angle);
        return rv;
    }

    /**
     * Returns (range - start_val)/temp_range · tr, so start_val narrows the sweep instead of
     * offsetting it: range 150, start 0, temp_range 200 and tr 100 give 75.
     */
    private float valueToAngleSweep(float tr, float temp_range, float start_val, float range){
        float rv=0;
        rv=(range-start_val)/temp_range*tr;
        return rv;
    }

    /**
     * Proportional length: start_val - base_start is the full length and tr/temp_range the
     * fraction, e.g. a full length of 0.79 at half the range gives 0.395.
     */
    private float valueToLineLengthS1(float tr, float temp_range, float base_start, float start_val){
        float rv=0;
        rv=(start_val-base_start)/temp_range*tr;
        return rv;
    }


    /**
     * Same formula as valueToLineLengthS1; drawRpmLineNonAnim2 passes the horizontal run's start
     * as base_start and maxRatio as start_val, so the result is a length along that run.
     */
    private float valueToLineLengthS2(float tr, float temp_range, float base_start, float start_val){
        float rv=0;
        rv=(start_val-base_start)/temp_range*tr;
        return rv;
    }

    /**
     * The fill drawn each frame: the first 40% of the maximum fills the diagonal run and the
     * remaining 60% the horizontal run. Lines are stroked far thicker than the band, then the area
     * outside the outline is painted with the background so only the band shows.
     */
    private void drawRpmLineNonAnim2(Canvas canvas){

        if (l_handRpmNonAnimInitialized|l_handSpeedNonAnimInitialized) {
            canvas.save();
            float l_current_y=0f;
            if (isRpmOnScale) {
                // With the default RPM max of 15 the split between the runs is at 6.
                float temp_value_rpm=maxRpmDataVal*0.40f;
                if (l_handRpmNonAnimPosition < temp_value_rpm){
                    // Both coordinates scale with value/split, rising from (0, lgHeight) toward
                    // the bend at (maxRatio/4 + 0.11, 0.21).
                    l_current_y = valueToLineLengthS1(l_handRpmNonAnimPosition, temp_value_rpm, 0.0f, lgHeight-0.11f-0.1f);
                    float l_current_rpm_x = valueToLineLengthS1(l_handRpmNonAnimPosition, temp_value_rpm, 0.0f, maxRatio/bendLengthRatio+0.11f);
                    canvas.drawLine(0.0f, lgHeight, l_current_rpm_x, lgHeight-l_current_y, mRpmSweepAnglePaint);
                }else {
                    // Past the split the wedge fills the corner and the whole diagonal is drawn
                    // before the horizontal part.
                    canvas.drawPath(mWedgePath, mRpmCornerFill);
                    canvas.drawLine(0.0f, lgHeight, maxRatio / bendLengthRatio+0.05f, 0.11f, mRpmSweepAnglePaint);
                    // x_1 and x_2 place the two colour thresholds on the same run, using each
                    // threshold fraction times the maximum.
                    float l_current_rpm_x = valueToLineLengthS2(l_handRpmNonAnimPosition-temp_value_rpm, maxRpmDataVal-temp_value_rpm, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, maxRatio);
                    float l_current_rpm_x_1 = valueToLineLengthS2(lgRpmDataSect1*maxRpmDataVal-temp_value_rpm, maxRpmDataVal-temp_value_rpm, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, maxRatio);
                    float l_current_rpm_x_2 = valueToLineLengthS2(lgRpmDataSect2*maxRpmDataVal-temp_value_rpm, maxRpmDataVal-temp_value_rpm, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, maxRatio);
                    // Colour segments: green up to the first threshold, yellow to the second and
                    // red beyond, each starting where the previous one ends.
                    if (l_handRpmNonAnimPosition < lgRpmDataSect1*maxRpmDataVal) {
                        // The horizontal run is stroked at y = lgHeight/4 = 0.25; on a 4:1 view
                        // the 1.0-wide stroke spans y -0.25 to 0.75 and so covers the band from
                        // 0.11 to 0.21.
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x, lgHeight/4.0f, mRpmSweepAnglePaint);
                    }else if (l_handRpmNonAnimPosition < lgRpmDataSect2*maxRpmDataVal) {
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_1, lgHeight/4.0f, mRpmSweepAnglePaint);
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_1, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x, lgHeight/4.0f, mRpmSweepAnglePaint2);
                    } else {
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_1, lgHeight/4.0f, mRpmSweepAnglePaint);
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_1, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_2, lgHeight/4.0f, mRpmSweepAnglePaint2);
                        canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x_2, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_rpm_x, lgHeight/4.0f, mRpmSweepAnglePaint3);
                    }
                }
            }else{
                float temp_value_speed=maxSpeedDataVal*0.40f;
                if (l_handSpeedNonAnimPosition < temp_value_speed){
                    // For a speed max of 200 the split is at 80; a value of 40 on a 4:1 view gives
                    // y 0.395 and x 0.555, a line from (0,1) to (0.555,0.605).
                    l_current_y = valueToLineLengthS1(l_handSpeedNonAnimPosition, temp_value_speed, 0.0f, lgHeight-0.11f-0.1f);
                    float l_current_speed_x = valueToLineLengthS1(l_handSpeedNonAnimPosition, temp_value_speed, 0.0f, maxRatio/bendLengthRatio+0.11f);
                    canvas.drawLine(0.0f, lgHeight, l_current_speed_x, lgHeight-l_current_y, mSpeedSweepAnglePaint);
                }else {
                    canvas.drawPath(mWedgePath, mSpeedCornerFill);
                    canvas.drawLine(0.0f, lgHeight, maxRatio / bendLengthRatio+0.05f, 0.11f, mSpeedSweepAnglePaint);
                    // The run starts at maxRatio/4 + 0.14; on a 4:1 view with max 200, a speed of
                    // 140 gives (140-80)/120 of 2.86, about 1.43.
                    float l_current_speed_x = valueToLineLengthS2(l_handSpeedNonAnimPosition-temp_value_speed, maxSpeedDataVal-temp_value_speed, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, maxRatio);
                    canvas.drawLine(maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45, lgHeight/4.0f, maxRatio / bendLengthRatio+0.11f+lgCurveArcThickness45+l_current_speed_x, lgHeight/4.0f, mSpeedSweepAnglePaint);
                }
            }
            // The inverse outline clip leaves only the area outside the bar, and drawColor fills
            // it with the background, trimming the strokes to the band; this also covers the
            // labels drawn earlier in onDraw.
            canvas.drawPath(mPath, mTransparentPaint);
            canvas.drawPath(mPath, mSemiBlackPaint);
            canvas.clipPath(mPath);
            canvas.drawColor(canvasColor);
            canvas.restore();
            // Labels are drawn again after the mask so they stay visible.
            drawLinearGaugeScale2(canvas);
        }

    }

    /**
     * Draws the text: the bar's label at the top left, the values, and eleven scale labels along
     * the bent bar. Label i stands for i/10 of the maximum, so the first five (0–40%) sit on the
     * diagonal run and the rest on the horizontal one, matching the 40/60 split of the fill.
     */
    private void drawLinearGaugeScale2(Canvas canvas){
        String label1;
        String label2;
        // In each pair the first entry is for the value shown as a large number, the second for
        // the value on the bar.
        String tsValueFormat = isRpmOnScale?lgSpeedValFormat:lgRpmValFormat;
        String tsValueFormat2 = isRpmOnScale?lgRpmValFormat:lgSpeedValFormat;
        float tsValue = isRpmOnScale?l_handSpeedNonAnimPosition:l_handRpmNonAnimPosition;
        float tsValue2 = isRpmOnScale?l_handRpmNonAnimPosition:l_handSpeedNonAnimPosition;
        Paint tsLineText = isRpmOnScale?lineTextSpeedValPaint:lineTextRpmValPaint;
        label1 = isRpmOnScale?lgRpmDataLabel:lgSpeedDataLabel;
        label2 = isRpmOnScale?lgSpeedDataLabel:lgRpmDataLabel;
        Paint tsLineText2 = isRpmOnScale?lineTextRpmLabelPaint:lineTextSpeedLabelPaint;

        int totalScaleNotches = isRpmOnScale?totalLGScaleNotchesRpm:totalLGScaleNotchesSpeed;
        int minInnerScaleVal = isRpmOnScale? minLGInnerScaleValRpm : minLGInnerScaleValSpeed;
        double valScalePerNotch = isRpmOnScale? valLGScalePerNotchRpm: valLGScalePerNotchSpeed;

        // Label of the bar's value at the top-left corner.
        drawTextOnCanvasWithMagnifier(canvas,label1,0.0f,0.1f,tsLineText2,false,false);
        if (isDualMode){
            // Dual mode: the large number of the other value at the right, the bar's value small
            // under its label, and the other value's label at maxRatio/8 near the bottom.
            // Otherwise only the speed value is shown large, whichever value fills the bar.
            drawTextOnCanvasWithMagnifier(canvas, String.format(tsValueFormat, tsValue), maxRatio*6.0f/7.0f, lgHeight,tsLineText,true,!isRpmOnScale);
            drawTextOnCanvasWithMagnifier(canvas, String.format(tsValueFormat2, tsValue2), 0.0f, 0.25f, tsLineText2,false, false);
            drawTextOnCanvasWithMagnifier(canvas,label2, maxRatio/8.0f,lgHeight-0.1f,tsLineText2,false,false);
        }else{
            drawTextOnCanvasWithMagnifier(canvas, String.format(lgSpeedValFormat, l_handSpeedNonAnimPosition), maxRatio*6.0f/7.0f, lgHeight,lineTextSpeedValPaint,true,false);
        }
        canvas.save();
        sValue=minInnerScaleVal;
        float tValueX = 0.0f;
        float tValueY = 0.0f;

        for (int i=0;i<=totalScaleNotches;i++){

            float xOffset = 0.0f;
            float yOffset = 0.0f;

            // first five labels follow the slanted segment, the rest the horizontal one
            if (i<=4){
                // On a 4:1 view label i sits at x = 0.25·i and y = 1 - 0.2225·i, so label 4 is at
                // the bend (1, 0.11).
                xOffset = (maxRatio/(bendLengthRatio*4))*i;
                yOffset = lgHeight-((lgHeight-0.11f)/4.0f)*i;
                tValueX = xOffset;
                tValueY = yOffset;
            }else{
                // Six equal steps from the bend to the right edge: on a 4:1 view each is 0.5, so
                // label 10 lands at x = 4.
                xOffset = (maxRatio/bendLengthRatio)+((maxRatio-maxRatio/bendLengthRatio)/6.0f)*(i-4.0f);
                yOffset = 0.05f;
                tValueX = xOffset;
                tValueY = yOffset;
            }

            // The value is passed as a double, so the format must take a floating-point argument,
            // as the default %.0f does; with a max of 200 the labels read 0, 20, …, 200.
            drawTextOnCanvasWithMagnifier(canvas, String.format(tsValueFormat2, sValue),tValueX,tValueY,lineLGScaleLabelPaint,false, false);
            textSpeedPaint.setTextAlign(Paint.Align.CENTER);
            sValue += valScalePerNotch;
        }
        // Resets the shared field once the labels are drawn.
        sValue=0;
        canvas.restore();
    }




}
