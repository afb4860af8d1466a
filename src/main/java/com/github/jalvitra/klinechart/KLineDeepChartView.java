/*
 * Draws a two-sided depth chart: the left series (buy, green) fills the left half and the right
 * series (sell, red) fills the right half, each as a smoothed line over a half-transparent fill
 * down to the plot bottom, with a grid and axis labels. setLeftData and setRightData recompute the
 * shared maxValue, which getY uses to turn values into heights. mMainRect is built in
 * onSizeChanged, and the draw steps use it. A long press stores the finger's x in pressX, and
 * onDraw then marks the point under it. Moving the finger moves the mark, and lifting the finger,
 * a cancel or a second finger clears it.
 */
package com.github.jalvitra.klinechart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

public class KLineDeepChartView extends View implements GestureDetector.OnGestureListener {

    /**
     * Set by onLongPress and cleared on ACTION_UP, ACTION_CANCEL or when more than one pointer is
     * down; drawLongPressView draws only while it is true.
     */
    protected boolean isLongPress = false;

    /**
     * Fed every event from onTouchEvent; of its callbacks only onLongPress changes state.
     */
    protected GestureDetectorCompat mDetector;

    /**
     * Whole-view rectangle, rebuilt on each size change and null before the first one.
     */
    private Rect mMainRect;

    private int mGridRows = 5;// 横网格数
    private int mGridColumns = 5;// 竖网格数

    /**
     * Pixels kept at the bottom for the X labels; the plot runs from y = 0 to mHeight - mPBottom.
     */
    private int mPBottom = 40;// 底部距离
    private int mWidth = 0 ;
    private int mHeight = 0 ;

    /**
     * Largest value on each side; both start at 0, so an empty or all-negative side counts as 0.
     */
    private float maxLeftValue = 0 ;
    private float maxRightValue = 0 ;
    /**
     * Top of the Y scale: getY maps it to y = 0 and maps 0 to the plot bottom.
     */
    private float maxValue = 0 ;

    /**
     * Finger x in view pixels from the last long press or move, read by getIndex and
     * drawLongPressView.
     */
    private float pressX = 0 ;

    private Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected Paint paint;

    /**
     * setLeftData and setRightData replace these with the caller's list objects.
     */
    private List<KLineDeepEntity> leftData = new ArrayList<>() ;
    private List<KLineDeepEntity> rightData = new ArrayList<>() ;

    /**
     * Passing null attrs means no XML values, so initAttrs falls back to the theme or the default
     * color resources.
     */
    public KLineDeepChartView(Context context) {
        super(context);
        initAttrs(null);
        init();
    }
    private void init() {
        // Without this, onDraw may never be called for this view.
        setWillNotDraw(false);
        mDetector = new GestureDetectorCompat(getContext(), this);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mWidth = w ;
        this.mHeight = h ;
        initRect() ;
    }

    private void initRect(){
        mMainRect = new Rect(0 , 0 , mWidth , mHeight) ;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackgroundColor(canvas) ;
        drawGrid(canvas);
        drawKLine(canvas,"left");
        drawKLine(canvas,"right");
        drawTitle(canvas) ;
        drawXLine(canvas) ;
        drawYLine(canvas) ;
        drawLongPressView(canvas) ;
    }

    /**
     * 绘制背景色
     * @param canvas
     */
    private void drawBackgroundColor(Canvas canvas){
        canvas.drawRect(mMainRect , mBackgroundPaint);
    }

    /**
     * 绘制网格
     * @param canvas
     */
    private void drawGrid(Canvas canvas){
        // 横网格 = 5
        float columnSpace = mWidth / mGridColumns;
        // mWidth / mGridColumns is integer division. Row lines split the plot height into
        // mGridRows - 1 steps from the plot bottom to the top, on the heights of the Y labels.
        float rowSpace = (mHeight - mPBottom) / (mGridRows - 1f);
        // Example: mHeight 440, mPBottom 40 gives rowSpace 100 and lines at y 400, 300, 200, 100,
        // 0.
        for (int i = 0 ; i < mGridRows ; i ++) {
            float y = mMainRect.bottom - rowSpace * i - mPBottom ;
            canvas.drawLine(0, y, mWidth, y, mGridPaint);
        }
        // Only interior lines, from i = 1, so five columns give four lines, each stopping at the
        // plot bottom.
        for (int i = 1; i < mGridColumns; i++) {
            float x = columnSpace * i;
            canvas.drawLine(x, mMainRect.top, x, mMainRect.bottom - mPBottom , mGridPaint);
        }
    }

    /**
     * 画身的头部 买和卖的区域块
     * @param canvas
     */
    private void drawTitle(Canvas canvas){
        // 买颜色为绿色
        Rect mainRect = new Rect(mWidth / 2 - 80 , 10 , mWidth / 2 - 60 , 30 ) ;

        Paint p = new Paint() ;
        p.setTextSize(20) ;
        p.setColor(getResources().getColor(R.color.chart_green)) ;
        canvas.drawRect(mainRect , p);

        canvas.drawText("买" , mWidth / 2 - 50 , 28 , p) ;

        // Reuses the rect so the red square keeps the green one's top and bottom.
        mainRect.left = mWidth / 2 + 10 ;
        mainRect.right = mWidth / 2 + 30 ;
        p.setColor(getResources().getColor(R.color.chart_red)) ;
        canvas.drawRect(mainRect , p);

        canvas.drawText("卖" , mWidth / 2 + 40 , 28 , p) ;

    }

    private void drawXLine(Canvas canvas){
        Paint p = new Paint() ;
        p.setTextSize(20) ;
        p.setColor(getResources().getColor(R.color.chart_text)) ;

        // Left labels use the first and last left entries, the last sitting at the centre where
        // the halves meet; an empty side leaves its labels blank.
        String start = "" ;
        String middle = "" ;
        String end = "" ;
        if (!leftData.isEmpty()) {
            start =  leftData.get(0).getNum().toString() ;
            middle = leftData.get(leftData.size() - 1).getNum().toString() ;
        }

        if (!rightData.isEmpty()) {
            end = rightData.get(rightData.size() - 1).getNum().toString() ;
        }

        // Left-aligned at 0, centred by measured width, and right-aligned at mWidth, all on a
        // baseline inside the bottom band.
        canvas.drawText(start , 0 , mHeight - 10 , p) ;
        float w = p.measureText(middle);
        canvas.drawText(middle , (mWidth - w) / 2 , mHeight - 10 , p) ;
        w = p.measureText(end);
        canvas.drawText(end , mWidth - w , mHeight - 10 , p) ;
    }

    private void drawYLine(Canvas canvas){
        Paint p = new Paint() ;
        p.setTextSize(20) ;
        p.setColor(getResources().getColor(R.color.chart_text)) ;

        // Each label is right-aligned and its baseline falls 20 px below its grid line; zero gets
        // no label. Example: maxValue 100, plot height 400 puts "75.0" at y 120.
        String value = String.valueOf(maxValue);
        float measureText = p.measureText(value);
        canvas.drawText(value, mWidth - measureText, 20, p);

        String value1 = String.valueOf(maxValue * 0.75);
        float measureText1 = p.measureText(value1);
        canvas.drawText(value1, mWidth - measureText1, 20 +(mHeight - mPBottom) * 0.25f, p);

        String value2 = String.valueOf(maxValue * 0.5);
        float measureText2 = p.measureText(value2);
        canvas.drawText(value2, mWidth - measureText2, 20 +(mHeight - mPBottom) * 0.5f, p);

        String value3 = String.valueOf(maxValue * 0.25);
        float measureText3 = p.measureText(value3);
        canvas.drawText(value3, mWidth - measureText3, 20 + (mHeight - mPBottom) * 0.75f, p);

    }

    private void drawLongPressView(Canvas canvas){
        if (isLongPress) {
            int x = 0 ;
            Paint p = new Paint() ;
            p.setTextSize(20) ;
            p.setColor(getResources().getColor(R.color.chart_text)) ;

            String str = "" ;
            // The pressed side depends on whether pressX lies left of the centre.
            int i = getIndex();
            // 按下位置可能超出数据范围，限制下标
            List<KLineDeepEntity> pressed = pressX < mWidth / 2 ? leftData : rightData ;
            if (pressed.isEmpty()) {
                return ;
            }
            // getIndex can return size when pressX is at the right edge, or a negative
            // value when the finger moves off the left side.
            i = Math.max(0, Math.min(i, pressed.size() - 1)) ;
            if(pressX < mWidth / 2 ){
                str = leftData.get(i).getNum().toString();
                // Same x that drawKLine gives point i. Example: 10 entries, width 1000, i = 3
                // gives x 150.
                x = (int) Math.floor((1.0f * i) / leftData.size() * mWidth / 2f);
            }else{
                str = rightData.get(i).getNum().toString();
                x = (int) Math.floor((1.0f * i) / rightData.size() * mWidth    / 2f + mWidth/2);
            }


            canvas.drawText(str , x , mHeight-10 , p) ;
            //画Y轴
            float Y ;
            if(pressX < mWidth / 2 ){
                Y = leftData.get(i).getValue() ;
            }else {
                Y = rightData.get(i).getValue() ;
            }
            String s = String.valueOf(Y) ;
            float v = p.measureText(s);

            // The text baseline sits at the point's height, so the value label rests just above
            // that level at the right edge.
            canvas.drawText(s , mWidth - v , getY(Y) , p) ;

            if (pressX < mWidth / 2 ) {
                p.setColor(getResources().getColor(R.color.chart_green)) ;
            } else {
                p.setColor(getResources().getColor(R.color.chart_red)) ;
            }

            // An 8 px filled dot, then the same paint turned into a 2 px ring of radius 16, both
            // in the side's color.
            canvas.drawCircle(x , getY(Y) , 8f , p) ;
            p.setStyle(Paint.Style.STROKE) ;
            p.setStrokeWidth(2f) ;
            canvas.drawCircle(x , getY(Y) , 16f , p) ;

        }
    }

    /**
     * One Path collects every segment's curve and is stroked once after the loop, so the line lies
     * above all the per-segment fills; fewer than two entries leave it empty.
     */
    private void drawKLine(Canvas canvas , String type) {
        List<KLineDeepEntity> list = leftData ;
        Paint p = new Paint() ;
        Path path = new Path() ;
        p.setStyle(Paint.Style.STROKE) ;
        p.setStrokeWidth(getResources().getDimension(R.dimen.chart_line_width)) ;
        if(type == "right"){
            list = rightData ;
            p.setColor(getResources().getColor(R.color.chart_red)) ;
        }else{
            p.setColor(getResources().getColor(R.color.chart_green)) ;
        }
        for(int i = 1 ; i < list.size() ; i ++){
            drawLineItem(canvas  , list.get(i - 1).getValue() , list.get(i).getValue() , i , list.size() , type ,  p , path) ;
        }
        canvas.drawPath(path , p) ;
    }

    /**
     * 绘制折线 根据数量确定xy轴
     * @param canvas
     * @param start
     * @param end
     * @param index
     * @param total
     * @param type
     */
    private void drawLineItem(Canvas canvas , float start , float end , float index , int total , String type , Paint p , Path path){
        float x1 ;
        float y1 ;
        float x2 ;
        float y2 ;
        float startX = 0 ;
        Path fillPath = new Path() ;
        Paint fillPaint = new Paint() ;
        if(type == "right"){
            startX = mWidth / 2 ;
        }
        x1 = (float) Math.floor((index - 1F) / total * mWidth / 2f + startX);
        x2 = (float) Math.floor((index) / total * mWidth / 2f + startX) ;

        y1 = getY(start) ;
        y2 = getY(end) ;

        float controlX = (x1 + x2) / 2;
        path.moveTo(x1,y1) ;
        path.cubicTo(controlX ,y1 , controlX , y2 , x2 , y2);

        fillPath.moveTo(x1,y1) ;
        fillPath.cubicTo(controlX ,y1 , controlX , y2 , x2 , y2);
        // Drops to the plot bottom and back; FILL closes the shape, and alpha 128 keeps it half
        // transparent.
        fillPath.lineTo(x2 , mHeight - mPBottom) ;
        fillPath.lineTo(x1 , mHeight - mPBottom) ;

        fillPaint.setColor(p.getColor()) ;
        fillPaint.setAlpha(128);
        fillPaint.setStyle(Paint.Style.FILL) ;
        canvas.drawPath(fillPath , fillPaint) ;


    }
    /**
     * Linear map: maxValue goes to 0 and 0 to the plot bottom. Example: maxValue 200, plot height
     * 400, value 50 gives 300. With maxValue 0 every point lands at the top.
     */
    public float getY(float value){
        if (maxValue == 0){
            return  0 ;
        }else{
            return ((maxValue - value) / maxValue) * (mHeight - mPBottom);
        }
    }

    /**
     * Fraction of pressX across its half, times that side's size, floored. Example: width 1000, 10
     * right entries, pressX 750 gives 5.
     */
    public int getIndex(){
        int index ;
        if(pressX >= mWidth / 2){
            index = (int) Math.floor((1.0f * (pressX - mWidth/2) / mWidth * 2) * rightData.size()) ;
        }else {
            index = (int) Math.floor((1.0f * pressX / mWidth * 2) * leftData.size()) ;
        }
        return index ;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundPaint.setColor(backgroundColor);
    }


    /**
     * 设置网格颜色
     *
     * @param color
     */
    public void setGridPaintColor(int color) {
        mGridPaint.setColor(color);
    }
    /********************长按事件****************************/

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // invalidate only schedules a draw, so setting the flag afterwards still reaches that
        // draw.
        setShowIndex(e.getX()) ;
        invalidate();
        isLongPress = true ;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Updates this view's own state first, then passes the event to the detector; returning true
     * keeps the rest of each gesture coming here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)  {
        // 获取多点触摸
        int pointerCount = event.getPointerCount();
        // 多点触摸时取消长按
        if (pointerCount > 1) {
           isLongPress = false ;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (isLongPress) {
                    // While long-pressing, pressX follows the finger so the mark tracks it.
                    setShowIndex(event.getX()) ;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                isLongPress = false;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // pointerCount still includes the lifting finger here, so the check above has
                // already cleared isLongPress.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (isLongPress) {
                    // 取消长按的效果
                    isLongPress = false ;
                }
                invalidate();
                break;
        }
        // 重点：交给手势识别器
       mDetector.onTouchEvent(event);
        return true;
    }

    private float getDimension(int id) {
        return getResources().getDimension(id);
    }

    private int getColor(int colorId) {
        return ContextCompat.getColor(getContext(), colorId);
    }

    /**
     * Reads the background and grid colors with default color resources as fallbacks; finally
     * recycles the TypedArray even if reading throws.
     */
    private void initAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KLineChartView);
        if (typedArray == null) {
            return;
        }
        try {
            mBackgroundPaint.setColor(typedArray.getColor(R.styleable.KLineChartView_kc_background_color, getColor(R.color.chart_background)));
            mGridPaint.setColor(typedArray.getColor(R.styleable.KLineChartView_kc_grid_line_color, getColor(R.color.chart_grid_line)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Scans the new list for its largest value, merges it with the right side's maximum and
     * redraws.
     */
    public void setLeftData(List<KLineDeepEntity> dataNew) {
        leftData = dataNew ;
        maxLeftValue = 0 ;
        for(int i = 0 ; i < leftData.size() ; i++ ){
            float f = leftData.get(i).getValue() ;
            if(f > maxLeftValue){
                maxLeftValue = f ;
            }
        }
        // maxValue is the larger of both sides' maximums.
        maxValue = Math.max(maxLeftValue, maxRightValue) ;


        invalidate();
    }

    public void setRightData(List<KLineDeepEntity> dataNew) {
        rightData = dataNew ;
        maxRightValue = 0 ;
        for(int i = 0 ; i < rightData.size() ; i++ ){
            float f = rightData.get(i).getValue() ;
            if(f > maxRightValue){
                maxRightValue = f ;
            }
        }
        // Same rule as in setLeftData.
        maxValue = Math.max(maxLeftValue, maxRightValue) ;

        invalidate();
    }

    public void  setMaxValue(float v){
        // Takes effect on the next draw. A later data setter replaces it.
        maxValue = v ;
    }
    public float getMaxValue(){
        return maxValue ;
    }
    /**
     * Doesn't redraw; onLongPress and the move handler invalidate around it.
     */
    public void setShowIndex(float x){
        pressX = x  ;
    }
}
