/*
 * A custom view that draws a five-segment black and white map scale bar, centred horizontally,
 * with a metres or kilometres label under it. The bar's pixel length comes from the map's current
 * projection: the on-screen width of the visible region's near edge and a percentage chosen from
 * its ground distance. The constructor and refresh both recompute that length from the map, and
 * onDraw only reads the cached values.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import fr.elnobex.naturapass.common.Logger;

public class ScaleBarView extends View {
	
	private GoogleMap map;
	
    private Paint paint;
    private float strokeSize;
    private Paint mTextPaint;
    private Paint mTextPaintOutline;
    /**
     * screenWidth is set as a side effect of getWidthInPx; widthinPx is the bar length in pixels
     * and subWidth one fifth of it.
     */
    private float screenWidth, widthinPx, subWidth;
    /**
     * Display density, used to scale the stroke, text size and text offset.
     */
    private float scale;
    private float radius;
    
    public ScaleBarView(Context context, float radius, GoogleMap map) {
        super(context);
        scale = context.getResources().getDisplayMetrics().density;
        strokeSize = 15 * scale;
        
        this.radius = radius;
        this.map = map;
        // map must already be assigned because getWidthInPx reads its projection.
        this.widthinPx = getWidthInPx();
        this.subWidth = this.widthinPx/5;
        Logger.d("Width", "widthinPx="+widthinPx+", radius="+radius);
    }
    
    /**
     * Pixel distance between the near-left and near-right corners, halved, then shrunk by a
     * percentage chosen from half their ground distance. Example: corners 1080 px apart and 10 km
     * apart give half-distance 5000 m, which takes the 50% branch, so the result is round(1080 ×
     * 50 / 100 / 2) = 270.
     */
    public float getWidthInPx() {
    	VisibleRegion vr = map.getProjection().getVisibleRegion();
    	LatLng left = vr.nearLeft;
    	LatLng right = vr.nearRight;
    	Point Pleft = map.getProjection().toScreenLocation(left);
    	Point Pright = map.getProjection().toScreenLocation(right);
    	screenWidth = ((float) Math.sqrt(Math.pow(Pleft.x-Pright.x,2)+Math.pow(Pleft.y-Pright.y,2)));
    	
    	double distancebetween2LatLng = SphericalUtil.computeDistanceBetween(vr.nearLeft, vr.nearRight)/2;
    	
    	if(distancebetween2LatLng > 10000){
    		return (Math.round(screenWidth * 40 / 100 / 2));
    	}else if(distancebetween2LatLng>1000){
    		return (Math.round(screenWidth * 50 / 100 / 2));
    	}else{
    		return (Math.round(screenWidth * 65 / 100 / 2));
    	}
    	
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	// Centres the bar: with screenWidth 1080 and widthinPx 270, the offset is 405 and the five
    	// 54 px segments run from 405 to 675.
    	float offsetX = (screenWidth - widthinPx) / 2;
    	float startX = offsetX;
    	float finishX = startX + subWidth;
    	paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeSize);
        // Lines are drawn at y = 0 with the thick stroke; each following pair of steps moves one
        // segment right and alternates the colour.
        canvas.drawLine(startX, 0, finishX, 0,paint);
        
        startX = startX + subWidth;
        finishX = finishX + subWidth;
        paint.setColor(Color.WHITE);
        canvas.drawLine(startX, 0, finishX, 0,paint);
        
        startX = startX + subWidth;
        finishX = finishX + subWidth;
        paint.setColor(Color.BLACK);
        canvas.drawLine(startX, 0, finishX, 0,paint);
        
        startX = startX + subWidth;
        finishX = finishX + subWidth;
        paint.setColor(Color.WHITE);
        canvas.drawLine(startX, 0, finishX, 0,paint);
        
        startX = startX + subWidth;
        finishX = finishX + subWidth;
        paint.setColor(Color.BLACK);
        canvas.drawLine(startX, 0, finishX, 0,paint);
        
        int textSize = (int) (scale * 14);
        mTextPaint = new Paint();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        
        mTextPaintOutline = new Paint();
        mTextPaintOutline.setAntiAlias(true);
        mTextPaintOutline.setTextSize(textSize);
        mTextPaintOutline.setColor(Color.BLACK);
        mTextPaintOutline.setStyle(Paint.Style.STROKE);
        mTextPaintOutline.setStrokeWidth(4f);
        
        // This local shadows the density field, so density is read below as this.scale.
        String scale;
        // Math.floor returns a double, so radius 2500 gives " 2.0 km" and radius 800 gives " 800.0
        // m"; exactly 1000 falls into the metres branch.
        if(radius > 1000){
            scale = " "+Math.floor(radius/1000)+" km";
        }else{
        	scale = " "+Math.floor(radius)+" m";
        }
        

        // Text baseline sits one stroke width plus 10 dp below the top of the view.
        float textHeight = strokeSize + 10 * this.scale;
        
        // The black outline is drawn first and the white fill over it at the same centred
        // position, so the label stays readable on light and dark map tiles.
        float textWidth = mTextPaintOutline.measureText(scale);
        canvas.drawText(scale, offsetX + (widthinPx - textWidth) / 2, textHeight, mTextPaintOutline);
        
        textWidth = mTextPaint.measureText(scale);
        canvas.drawText(scale, offsetX + (widthinPx - textWidth) / 2, textHeight, mTextPaint);
    }

	public float getRadius() {
		return radius;
	}

	/**
	 * Both cached widths must be recomputed before invalidate, since onDraw uses them and does not
	 * query the map itself.
	 */
	public void refresh(float radius, GoogleMap map) {
		this.map = map;
		this.radius = radius;
		this.widthinPx = getWidthInPx();
	    this.subWidth = this.widthinPx/5;
	    
		invalidate();
	}
}
